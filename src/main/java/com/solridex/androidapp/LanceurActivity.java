package com.solridex.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Premier ecran de l'appli : lit l'adresse du site dans Firebase, puis ouvre
 * {@link MainActivity}.
 */
public class LanceurActivity extends Activity {

  // Attente maximale de Firebase avant de continuer.
  private static final long ATTENTE_MAX_MS = 5000;

  /**
   * The timeout and the task listener both run on the main thread, so parti needs no
   * synchronisation.
   */
  private final Handler principal = new Handler(Looper.getMainLooper());
  private boolean parti = false;

  @Override
  protected void onCreate(Bundle etatPrecedent) {
    // L'ecran de demarrage reste affiche jusqu'au depart vers MainActivity.
    SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> !parti);

    super.onCreate(etatPrecedent);

    FirebaseRemoteConfig remoteConfig = AdresseDuSite.remoteConfig();
    if (remoteConfig == null) {
      continuer("Firebase absent");
      return;
    }

    // Whichever comes first, the timeout or the end of the Firebase task, starts MainActivity. The
    // later one is ignored.
    principal.postDelayed(() -> continuer("Firebase trop lent"), ATTENTE_MAX_MS);
    AdresseDuSite.lireEtGarder(this, remoteConfig)
        .addOnCompleteListener(tache -> continuer(
            tache.isSuccessful() && Boolean.TRUE.equals(tache.getResult())
                ? "adresse valable (Firebase, ou sa derniere configuration activee)"
                : "aucune adresse valable dans Firebase"));
  }

  /** Ouvre MainActivity une seule fois, avec le lien et le chemin recus. */
  private void continuer(String raison) {
    // Only the first call starts MainActivity.
    if (parti) {
      return;
    }
    parti = true;
    // This cancels the pending timeout once MainActivity is started.
    principal.removeCallbacksAndMessages(null);
    Log.i(AdresseDuSite.JOURNAL, "Lancement : " + raison);

    Intent  principaleActivite = new Intent(this, MainActivity.class);
    // The deep link and a non-empty "solridex.chemin" extra are passed on. An empty path is
    // dropped.
    if (getIntent() != null && getIntent().getData() != null) {
      principaleActivite.setData(getIntent().getData());
    }
    String destination = getIntent() == null ? null : getIntent().getStringExtra(NotificationsPoussees.EXTRA_CHEMIN);
    if (destination != null && destination.isEmpty() == false) {
      principaleActivite.putExtra(NotificationsPoussees.EXTRA_CHEMIN, destination);
    }
    startActivity(principaleActivite);
    finish();
    // Sans animation de transition.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onDestroy() {
    // This stops the timeout from firing after the activity is destroyed.
    principal.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
