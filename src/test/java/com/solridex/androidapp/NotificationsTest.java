/*
 * Feeds data messages to ServiceMessagesPousses and checks the notifications it posts on the
 * "solridex-commandes" channel: how they are replaced and what they fall back to. Tapping a
 * notification goes through LanceurActivity and then MainActivity, which opens the message's path.
 * A MainActivity that is already open, declared singleTask, takes the path through onNewIntent
 * once, and a recreation does not apply it again.
 */
package com.solridex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Messages poussés et notification touchée. */
public class NotificationsTest extends HoteAndroid {

  private NotificationManager gestionnaire;

  @Before
  public void notificationsAutorisees() {
    // The POST_NOTIFICATIONS grant is given before each test, so the service is allowed to post.
    shadowOf(appli()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    gestionnaire = appli().getSystemService(NotificationManager.class);
  }

  private static void recevoir(String titre, String texte, String chemin, String cle) {
    // Uses a fresh service per message, built from data keys only: titre, texte, chemin and cle.
    Robolectric.setupService(ServiceMessagesPousses.class).onMessageReceived(
        new RemoteMessage.Builder("x").addData("titre", titre).addData("texte", texte)
            .addData("chemin", chemin).addData("cle", cle).build());
  }

  private static String url(MainActivity activite) {
    return shadowOf(activite.getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void unMessageDevientUneNotificationSurLeCanalDesCommandes() {
    recevoir("Nouvelle commande", "Commande 12 reçue", "/vendeur/commandes/12", "commande-12");
    // A single message gives a single notification. Its channel is created with the name
    // "Commandes" and the description from resources.
    List<Notification> affichees = shadowOf(gestionnaire).getAllNotifications();
    assertEquals(1, affichees.size());
    Notification notification = affichees.get(0);
    assertEquals("solridex-commandes", notification.getChannelId());
    assertEquals("Nouvelle commande", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Commande 12 reçue", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    NotificationChannel canal = gestionnaire.getNotificationChannel("solridex-commandes");
    assertEquals("Commandes", canal.getName().toString());
    assertEquals(appli().getString(R.string.canal_commandes_description), canal.getDescription());

    // Même clé : la notification est remplacée ; titre vide : le nom de l'appli ; texte vide : rien.
    recevoir(" ", "Commande 12 payée", "/vendeur/commandes/12", "commande-12");
    // A second message with the same key replaces the first, with a blank title falling back to
    // the app name. A blank text posts nothing, so the count stays at one.
    recevoir("Vide", " ", "/vendeur", "autre");
    affichees = shadowOf(gestionnaire).getAllNotifications();
    assertEquals(1, affichees.size());
    assertEquals("Solridex", affichees.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Commande 12 payée", affichees.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void laNotificationToucheeOuvreSonCheminParLeLanceur() throws Exception {
    // The stored address ends in a slash, and the opened address must still have only one slash
    // before the path.
    garderAdresse("https://boutique.exemple.fr/", "");
    recevoir("Nouvelle commande", "Commande 12 reçue", "/vendeur/commandes/12", "commande-12");
    // The notification's PendingIntent targets LanceurActivity, not MainActivity.
    shadowOf(gestionnaire).getAllNotifications().get(0).contentIntent.send();
    Intent lanceur = shadowOf(appli()).getNextStartedActivity();
    assertEquals(LanceurActivity.class.getName(), lanceur.getComponent().getClassName());

    // No Firebase app is set up here, so the launcher forwards at once to MainActivity. That
    // activity loads the stored site plus the message's path.
    Robolectric.buildActivity(LanceurActivity.class, lanceur).setup();
    Intent principale = shadowOf(appli()).getNextStartedActivity();
    MainActivity activite = Robolectric.buildActivity(MainActivity.class, principale).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://boutique.exemple.fr/vendeur/commandes/12", url(activite));
  }

  @Test
  public void uneActiviteOuverteRecoitLeCheminUneSeuleFois() throws Exception {
    ActivityInfo declaration = appli().getPackageManager().getActivityInfo(
        new ComponentName(appli(), MainActivity.class), 0);
    // The declared launch mode is singleTask, so a tap on a notification reaches the open activity
    // through onNewIntent.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, declaration.launchMode);

    garderAdresse("https://boutique.exemple.fr", "");
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    // A path without a leading slash is still joined to the site with exactly one slash.
    controleur.newIntent(new Intent().putExtra("solridex.chemin", "vendeur/avis"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://boutique.exemple.fr/vendeur/avis", url(controleur.get()));

    // After recreation the path is not applied again: the seller root loads and the intent no
    // longer carries the extra.
    controleur.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://boutique.exemple.fr/vendeur", url(controleur.get()));
    assertTrue(controleur.get().getIntent().getStringExtra("solridex.chemin") == null);
  }
}
