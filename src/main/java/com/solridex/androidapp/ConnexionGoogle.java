/*
 * Asks the phone's credential manager for a Sign in with Google credential tied to a client ID and
 * nonce, then reports either the Google ID token or an error code through a Rappel. demander
 * builds a Google sign-in option, wraps it in a credential request and starts the request
 * asynchronously, with callbacks run on the activity's main executor. onResult unwraps the token,
 * and onError turns the failure type into a short code. Each callback calls the Rappel exactly
 * once.
 */
package com.solridex.androidapp;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Connexion avec Google par le gestionnaire d'identifiants du telephone :
 * renvoie le jeton d'identite Google, ou un code d'erreur.
 */
final class ConnexionGoogle {

  private ConnexionGoogle() {}

  /**
   * Its methods run on the activity's main thread, because that is the executor given to the
   * credential manager.
   */
  interface Rappel {
    void jeton(String jeton);
    /** Code et message de l'echec. */
    void erreur(String code, String message);
  }

  /** Demande un jeton Google pour ce client, lie au nonce donne. */
  static void demander(Activity activite, String clientId, String nonce, Rappel rappel) {
    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
        .setNonce(nonce)
        .build();

    GetCredentialRequest demande = new GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build();

    // The CancellationSignal is made inline and never kept, so this code cannot cancel a request
    // once it has started.
    CredentialManager.create(activite).getCredentialAsync(
        activite,
        demande,
        new CancellationSignal(),
        ContextCompat.getMainExecutor(activite),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse reponse) {
            Credential credential = reponse.getCredential();
            // Only a CustomCredential of the Google ID token type is unwrapped. Any other
            // credential falls through to INATTENDU.
            if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
              try {
                GoogleIdTokenCredential identite = GoogleIdTokenCredential.createFrom(credential.getData());
                rappel.jeton(identite.getIdToken());
                // Returning here stops the INATTENDU error from also being sent after a token has
                // been delivered.
                return;
              } catch (Exception illisible) {
                // A token that cannot be parsed is logged, then reported as INATTENDU below.
                Log.w(AdresseDuSite.JOURNAL, "Jeton Google illisible.", illisible);
              }
            }
            rappel.erreur("INATTENDU", "Réponse inattendue du téléphone.");
          }

          @Override
          public void onError(GetCredentialException e) {
            Log.w(AdresseDuSite.JOURNAL, "Connexion Google refusée : " + e.getType());
            // A cancellation sends an empty message. The other cases pass the exception message
            // through String.valueOf, so a missing message arrives as "null".
            if (e instanceof GetCredentialCancellationException) {
              // L'utilisateur a annule.
              rappel.erreur("ANNULE", "");
            } else if (e instanceof NoCredentialException) {
              // Aucun compte Google utilisable sur le telephone.
              rappel.erreur("AUCUN_COMPTE", String.valueOf(e.getMessage()));
            } else {
              rappel.erreur("ECHEC", String.valueOf(e.getMessage()));
            }
          }
        });
  }
}
