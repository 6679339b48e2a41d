/*
 * Checks the "AppareilSolridex" JavaScript interface that MainActivity adds to the WebView. Every
 * getter and action depends on the WebView's current URL being on the site host, compared without
 * regard to case; on any other page, getters return empty values and actions do nothing. Google
 * sign-in goes through the platform credential service installed before each test. Its result or
 * error is sent back to the page as a "solridex:google" CustomEvent.
 */
package com.solridex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Le pont AppareilSolridex et la connexion Google native. */
public class PontTest extends HoteAndroid {

  /**
   * Rebuilt before each test from a freshly opened site.
   */
  private MainActivity activite;
  private WebView vue;
  private PontAppareil pont;

  @Before
  public void pageDuSite() {
    // Installed before the activity opens. This resets the answer to a token and the request count
    // to zero, and registers the service under CREDENTIAL_SERVICE.
    ServiceIdentifiants.installer();
    activite = ouvrirSite();
    vue = activite.getBridge().getWebView();
    pont = (PontAppareil) shadowOf(vue).getJavascriptInterface("AppareilSolridex");
  }

  private String evenement(String detail) {
    // The exact script the bridge is expected to evaluate, with detail inserted as a JavaScript
    // object literal.
    return "window.dispatchEvent(new CustomEvent('solridex:google',{detail:" + detail + "}));";
  }

  @Test
  public void lePontNeRepondQuALaPageDuSite() {
    // A mixed-case host still counts as the site.
    vue.loadUrl("https://BOUTIQUE.Exemple.fr/vendeur/commandes");
    // The token is empty until the messaging service receives one through onNewToken, which the
    // bridge then returns.
    assertEquals("", pont.jeton());
    Robolectric.setupService(ServiceMessagesPousses.class).onNewToken("jeton-fcm-1");
    assertEquals("jeton-fcm-1", pont.jeton());
    assertEquals("ANDROID", pont.plateforme());
    assertEquals("VENDEUR", pont.espace());
    assertTrue(pont.connexionGoogleDisponible());
    assertFalse(pont.notificationsAutorisees());

    // On a foreign host, the getters return empty strings or false. The permission request and the
    // sign-in request are both dropped, and the credential service sees no request.
    vue.loadUrl("https://ailleurs.exemple.com/vendeur");
    assertEquals("", pont.jeton());
    assertEquals("", pont.plateforme());
    assertEquals("", pont.espace());
    assertFalse(pont.connexionGoogleDisponible());
    pont.demanderPermission();
    pont.connexionGoogle("client-1", "nonce-1");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activite).getLastRequestedPermission());
    assertEquals(0, ServiceIdentifiants.demandesRecues());

    vue.loadUrl("https://boutique.exemple.fr/vendeur");
    pont.demanderPermission();
    shadowOf(Looper.getMainLooper()).idle();
    // Back on the site, the only permission requested is POST_NOTIFICATIONS, and once granted the
    // bridge reports it.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(appli()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(pont.notificationsAutorisees());
  }

  @Test
  public void laConnexionGoogleRendLeJetonOuLaRaisonALaPage() throws Exception {
    pont.connexionGoogle("client-1.apps.googleusercontent.com", "nonce-1");
    shadowOf(Looper.getMainLooper()).idle();
    // The answer carries the token the service built from this request's client id and nonce, so
    // the value proves both were passed along.
    assertEquals(evenement("{jeton:\"" + ServiceIdentifiants.jeton(
        "client-1.apps.googleusercontent.com", "nonce-1") + "\"}"),
        shadowOf(vue).getLastEvaluatedJavascript());

    ServiceIdentifiants.repondrePar(ServiceIdentifiants.Reponse.ANNULE);
    pont.connexionGoogle("client-1", "nonce-2");
    shadowOf(Looper.getMainLooper()).idle();
    // A cancellation is reported as ANNULE with an empty detail. For AUCUN_COMPTE only the error
    // code is checked, not the detail.
    assertEquals(evenement("{erreur:\"ANNULE\",detail:\"\"}"), shadowOf(vue).getLastEvaluatedJavascript());

    ServiceIdentifiants.repondrePar(ServiceIdentifiants.Reponse.AUCUN_COMPTE);
    pont.connexionGoogle("client-1", "nonce-3");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(vue).getLastEvaluatedJavascript().contains("{erreur:\"AUCUN_COMPTE\",detail:"));
    // Three requests counted: one per call, each reaching the service.
    assertEquals(3, ServiceIdentifiants.demandesRecues());
  }

  @Test
  public void laConnexionGoogleNeDemandeRienSansIdentifiantNiRepondAUneAutrePage() {
    // An empty client id or an empty nonce sends no request at all.
    pont.connexionGoogle("", "nonce-1");
    pont.connexionGoogle("client-1", "");
    assertEquals(0, ServiceIdentifiants.demandesRecues());

    // The request is sent, but the page leaves the site before the main-thread reply, so no script
    // is evaluated.
    pont.connexionGoogle("client-1", "nonce-1");
    vue.loadUrl("https://ailleurs.exemple.com/");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ServiceIdentifiants.demandesRecues());
    assertNull(shadowOf(vue).getLastEvaluatedJavascript());
  }
}
