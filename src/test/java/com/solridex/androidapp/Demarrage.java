package com.solridex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Démarre l'appli dans Robolectric, son hôte ici, comme le lanceur d'Android le ferait, et écrit
 * ce qu'elle a fait : ses lignes de journal et l'adresse ouverte dans la vue web. Hors des tests
 * (README : commande de démarrage) ; la source de Remote Config est la propriété
 * « solridex.remoteconfig ».
 */
public class Demarrage extends HoteAndroid {

  public static void main(String[] arguments) {
    System.exit(JUnitCore.runClasses(Demarrage.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void demarrer() throws InterruptedException {
    initialiserFirebase();

    Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(appli(), LanceurActivity.class.getName());
    Robolectric.buildActivity(LanceurActivity.class, lanceur).setup();
    // Le temps passe ici comme sur un téléphone, jusqu'au départ vers MainActivity.
    Intent suivante = null;
    while (suivante == null) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      suivante = shadowOf(appli()).getNextStartedActivity();
    }
    MainActivity principale = Robolectric.buildActivity(MainActivity.class, suivante).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    ShadowLog.getLogsForTag(AdresseDuSite.JOURNAL).forEach(ligne -> System.out.println(ligne.msg));
    System.out.println("Vue web : "
        + shadowOf(principale.getBridge().getWebView()).getLastLoadedUrl());
  }
}
