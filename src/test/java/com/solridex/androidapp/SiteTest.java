/*
 * Opens the site through ouvrirSite and checks how MainActivity sets up the Capacitor bridge: the
 * address loaded, the hosts allowed for navigation, the WebView client and the JavaScript
 * interface installed.
 */
package com.solridex.androidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

/** L'adresse gardée ouvre l'espace vendeur dans la vue web de Capacitor. */
public class SiteTest extends HoteAndroid {

  @Test
  public void ouvreLEspaceVendeurDeLAdresseGardee() {
    MainActivity activite = ouvrirSite();

    WebView vue = activite.getBridge().getWebView();
    // The stored address loses its trailing slashes and gets "/vendeur" appended.
    assertEquals("https://boutique.exemple.fr/vendeur", shadowOf(vue).getLastLoadedUrl());
    // The site host comes first, followed by the extra host stored alongside the address.
    assertArrayEquals(new String[] {"boutique.exemple.fr", "paiement.exemple.fr"},
        activite.getBridge().getConfig().getAllowNavigation());
    assertTrue(shadowOf(vue).getWebViewClient() instanceof ClientSansReseau);
    assertTrue(shadowOf(vue).getJavascriptInterface("AppareilSolridex") instanceof PontAppareil);
  }
}
