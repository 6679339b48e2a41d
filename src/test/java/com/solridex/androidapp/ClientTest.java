/*
 * Drives the WebView client of the opened seller site by hand, with built requests and errors, and
 * checks three behaviours: the offline page, links leaving the seller area, and the Back button.
 * Each test first calls ouvrirSite, which stores the site address and one extra allowed host and
 * starts MainActivity. It then takes the ClientSansReseau that the shadow WebView reports as its
 * client.
 */
package com.solridex.androidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Page hors ligne, liens hors de l'espace vendeur, bouton Retour. */
public class ClientTest extends HoteAndroid {

  /**
   * Builds the smallest request the client needs: only the URL and the main-frame flag vary. The
   * method is always GET, with a gesture, no redirect and no headers.
   */
  private static WebResourceRequest requete(String url, boolean principale) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return principale; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * One shared network error, passed to onReceivedError; no test reads its code or description
   * back.
   */
  private static final WebResourceError HORS_LIGNE = new WebResourceError() {
    @Override public int getErrorCode() { return -2; }
    @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
  };

  @Test
  public void uneErreurDeLaPagePrincipaleMontreLaPageHorsLigne() throws Exception {
    WebView vue = ouvrirSite().getBridge().getWebView();
    ClientSansReseau client = (ClientSansReseau) shadowOf(vue).getWebViewClient();
    // The failed address carries a path and a query, so the error page must keep both in its
    // fragment.
    String echouee = "https://boutique.exemple.fr/vendeur/commandes?page=2";

    client.onReceivedError(vue, requete(echouee, true), HORS_LIGNE);
    // The expected error page is the local page with the failed address encoded by Uri.encode into
    // the fragment. For example '/', '?' and '=' become %2F, %3F and %3D, so the whole address
    // stays inside the fragment.
    String pageErreur = "https://localhost/erreur.html#" + Uri.encode(echouee);
    assertEquals(pageErreur, shadowOf(vue).getLastLoadedUrl());

    // Asking the client for the error page must serve the bundled asset public/erreur.html as
    // text/html, compared byte for byte.
    WebResourceResponse reponse = client.shouldInterceptRequest(vue, requete(pageErreur, true));
    assertEquals("text/html", reponse.getMimeType());
    try (InputStream servie = reponse.getData();
        InputStream fichier = vue.getContext().getAssets().open("public/erreur.html")) {
      assertArrayEquals(fichier.readAllBytes(), servie.readAllBytes());
    }

    // Ni un sous-cadre, ni la page d'erreur elle-même, ni un statut HTTP ne changent la page.
    client.onReceivedError(vue, requete("https://boutique.exemple.fr/cadre", false), HORS_LIGNE);
    // An error on the error page itself must not reload anything, nor must a sub-frame error or an
    // HTTP 500 on the main frame.
    client.onReceivedError(vue, requete(pageErreur, true), HORS_LIGNE);
    client.onReceivedHttpError(vue, requete("https://boutique.exemple.fr/vendeur/x", true),
        new WebResourceResponse("text/html", "utf-8", 500, "Erreur", null, null));
    assertEquals(pageErreur, shadowOf(vue).getLastLoadedUrl());
  }

  @Test
  public void lesPagesDuSiteHorsDeLEspaceSOuvrentDansLeNavigateur() {
    WebView vue = ouvrirSite().getBridge().getWebView();
    ClientSansReseau client = (ClientSansReseau) shadowOf(vue).getWebViewClient();

    // Both are sent out. "/vendeurs" only shares a prefix with "/vendeur", so the test expects a
    // match on the whole path segment. The upper-case host is the same site, but its root lies
    // outside the seller area.
    for (String dehors : new String[] {"https://boutique.exemple.fr/vendeurs", "https://BOUTIQUE.exemple.fr/"}) {
      assertTrue(client.shouldOverrideUrlLoading(vue, requete(dehors, true)));
      // getNextStartedActivity consumes one intent per call, so each iteration checks only the
      // intent its own URL started.
      Intent navigateur = shadowOf(appli()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
      assertTrue(navigateur.hasCategory(Intent.CATEGORY_BROWSABLE));
      assertEquals(dehors, navigateur.getDataString());
    }
    // These stay in the WebView: the seller root, a page below it, and any page on the extra host
    // stored by ouvrirSite.
    for (String dedans : new String[] {"https://boutique.exemple.fr/vendeur",
        "https://boutique.exemple.fr/vendeur/x", "https://paiement.exemple.fr/"}) {
      assertFalse(client.shouldOverrideUrlLoading(vue, requete(dedans, true)));
    }
    // Sub-frame loads are never diverted, even outside the seller area. The null check then proves
    // that none of the last four calls started an activity.
    assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://boutique.exemple.fr/", false)));
    assertNull(shadowOf(appli()).getNextStartedActivity());
  }

  @Test
  public void retourRevientEnArriereSinonPasseLaTacheEnArrierePlan() {
    MainActivity activite = ouvrirSite();
    ShadowWebView vue = shadowOf(activite.getBridge().getWebView());

    // With an empty history, Back moves the task to the background instead of calling goBack.
    activite.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(0, vue.getGoBackInvocations());
    assertTrue(shadowOf(activite).isTaskMovedToBack());

    // Two history entries make a step back possible, so Back now calls goBack exactly once.
    vue.pushEntryToHistory("https://boutique.exemple.fr/vendeur/commandes");
    vue.pushEntryToHistory("https://boutique.exemple.fr/vendeur/commandes/12");
    activite.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, vue.getGoBackInvocations());
  }
}
