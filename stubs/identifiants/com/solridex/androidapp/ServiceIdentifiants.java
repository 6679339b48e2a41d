/*
 * REMPLAÇANT (stubs/), pour les tests seulement, du service d'identifiants de la plateforme
 * (Context.CREDENTIAL_SERVICE), qui n'est pas reconstruit : ici il ne répond jamais. Les tests
 * l'installent comme part de l'hôte, jamais l'appli. À une demande de jeton Google, il répond par
 * un jeton fait de cette demande (identifiant client et nonce), non signé ; un test peut lui faire
 * répondre « annulé » ou « aucun compte ».
 */
package com.solridex.androidapp;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.Binder;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

final class ServiceIdentifiants {

  enum Reponse { JETON, ANNULE, AUCUN_COMPTE }

  private static Reponse reponse = Reponse.JETON;
  private static int demandes;

  private ServiceIdentifiants() {}

  /** Installe le service ; il répondra par un jeton. */
  static void installer() {
    reponse = Reponse.JETON;
    demandes = 0;
    Binder binder = new Binder();
    ICredentialManager service = (ICredentialManager) Proxy.newProxyInstance(
        ICredentialManager.class.getClassLoader(), new Class<?>[] {ICredentialManager.class},
        (proxy, methode, arguments) -> {
          if (methode.getName().equals("asBinder")) {
            return binder;
          }
          if (methode.getName().equals("executeGetCredential")) {
            demandes++;
            repondre((GetCredentialRequest) arguments[0], (IGetCredentialCallback) arguments[1]);
          }
          return null;
        });
    ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class, service);
  }

  static void repondrePar(Reponse prochaine) {
    reponse = prochaine;
  }

  static int demandesRecues() {
    return demandes;
  }

  private static void repondre(GetCredentialRequest demande, IGetCredentialCallback rappel)
      throws Exception {
    switch (reponse) {
      case ANNULE:
        rappel.onError("android.credentials.GetCredentialException.TYPE_USER_CANCELED",
            "Annulé par l'utilisateur.");
        return;
      case AUCUN_COMPTE:
        rappel.onError("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
            "Aucun compte Google sur le téléphone.");
        return;
      default:
        GetSignInWithGoogleOption option = GetSignInWithGoogleOption.createFrom(
            demande.getCredentialOptions().get(0).getCredentialRetrievalData());
        GoogleIdTokenCredential identite = new GoogleIdTokenCredential.Builder()
            .setId("vendeur@exemple.fr")
            .setIdToken(jeton(option.getServerClientId(), option.getNonce()))
            .build();
        rappel.onResponse(new GetCredentialResponse(
            new Credential(identite.getType(), identite.getData())));
    }
  }

  /** Un jeton d'identité de la forme attendue (en-tête.contenu.signature), non signé. */
  static String jeton(String idClient, String nonce) throws Exception {
    JSONObject contenu = new JSONObject().put("iss", "https://accounts.google.com")
        .put("aud", idClient).put("sub", "vendeur-de-test").put("nonce", nonce);
    return base64("{\"alg\":\"none\"}") + "." + base64(contenu.toString()) + "." + base64("non-signe");
  }

  private static String base64(String texte) {
    return Base64.encodeToString(texte.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
