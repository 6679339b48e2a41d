package com.solridex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 2 : l'adresse gardée ouvre l'espace vendeur dans la vue web de Capacitor. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

  @Before
  public void hote() {
    PackageInfo vueWeb = new PackageInfo();
    vueWeb.packageName = "com.google.android.webview";
    vueWeb.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(vueWeb);
  }

  @Test
  public void ouvreLEspaceVendeurDeLAdresseGardee() {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("adresse-du-site", Context.MODE_PRIVATE).edit()
        .putString("site_url", "https://boutique.exemple.fr//")
        .putString("hotes_autorises", "paiement.exemple.fr").commit();

    MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    WebView vue = activite.getBridge().getWebView();
    assertEquals("https://boutique.exemple.fr/vendeur", shadowOf(vue).getLastLoadedUrl());
    assertTrue(shadowOf(vue).getWebViewClient() instanceof ClientSansReseau);
    assertTrue(shadowOf(vue).getJavascriptInterface("AppareilSolridex") instanceof PontAppareil);
  }
}
