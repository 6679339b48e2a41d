package com.solridex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Démarre l'appli dans Robolectric, son hôte ici, comme le lanceur d'Android le ferait, et écrit
 * ce qu'elle a fait : ses lignes de journal et l'adresse ouverte dans la vue web. Hors des tests
 * (README : commande de démarrage) ; la source de Remote Config est la propriété
 * « solridex.remoteconfig ».
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

  public static void main(String[] arguments) {
    System.exit(JUnitCore.runClasses(Demarrage.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void demarrer() throws InterruptedException {
    // La part de l'hôte : Firebase initialisé au démarrage, une vue web installée et à jour.
    Robolectric.setupContentProvider(FirebaseInitProvider.class,
        "com.solridex.business.firebaseinitprovider");
    PackageInfo vueWeb = new PackageInfo();
    vueWeb.packageName = "com.google.android.webview";
    vueWeb.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(vueWeb);

    Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), LanceurActivity.class.getName());
    Robolectric.buildActivity(LanceurActivity.class, lanceur).setup();
    // Le temps passe ici comme sur un téléphone, jusqu'au départ vers MainActivity.
    Intent suivante = null;
    while (suivante == null) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      suivante = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    MainActivity principale = Robolectric.buildActivity(MainActivity.class, suivante).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    ShadowLog.getLogsForTag(AdresseDuSite.JOURNAL).forEach(ligne -> System.out.println(ligne.msg));
    System.out.println("Vue web : "
        + shadowOf(principale.getBridge().getWebView()).getLastLoadedUrl());
  }
}
