package com.solridex.androidapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;

/**
 * Client du WebView : affiche une page d'erreur embarquee dans l'appli quand une page
 * principale est inaccessible, et ouvre dans le navigateur les pages du site qui sortent
 * de l'espace de l'appli.
 */
public class ClientSansReseau extends BridgeWebViewClient {

  private static final String FICHIER = "erreur.html";

  private final Bridge bridge;

  public ClientSansReseau(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  /** Adresse de la page d'erreur, servie sous le schema et l'hote du pont. */
  private String pageErreur() {
    // The page is addressed under the bridge's own scheme and host, so shouldInterceptRequest
    // recognises it and serves it from the app.
    return bridge.getScheme() + "://" + bridge.getHost() + "/" + FICHIER;
  }

  private boolean estPageErreur(Uri uri) {
    // The host comparison ignores case, but the path must match exactly.
    return bridge.getHost().equalsIgnoreCase(uri.getHost())
        && ("/" + FICHIER).equals(uri.getPath());
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest requete) {
    // If the asset is missing, the request falls through to the bridge's normal handling.
    if (estPageErreur(requete.getUrl())) {
      // La page d'erreur est lue dans les fichiers de l'appli.
      try {
        return new WebResourceResponse("text/html", "utf-8",
            view.getContext().getAssets().open("public/" + FICHIER));
      } catch (IOException manquante) {
        Log.e(AdresseDuSite.JOURNAL, "Page d'erreur introuvable dans l'application", manquante);
      }
    }
    return super.shouldInterceptRequest(view, requete);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest requete) {
    Uri destination = requete.getUrl();
    // Only top-level navigations are checked, never subframes or resources. true is returned even
    // when no browser exists, so the WebView never loads the page.
    if (requete.isForMainFrame() && horsDeLEspace(destination)) {
      // Ouverture dans le navigateur du telephone.
      try {
        Intent intention = new Intent(Intent.ACTION_VIEW, destination);
        intention.addCategory(Intent.CATEGORY_BROWSABLE);
        view.getContext().startActivity(intention);
        Log.i(AdresseDuSite.JOURNAL, "Hors de l'espace, ouvert dans le navigateur : " + destination.getPath());
      } catch (ActivityNotFoundException pasDeNavigateur) {
        Log.w(AdresseDuSite.JOURNAL, "Aucun navigateur pour ouvrir " + destination.getPath());
      }
      return true;
    }
    return super.shouldOverrideUrlLoading(view, requete);
  }

  /**
   * Vrai pour une page HTTPS du site garde dont le chemin n'est ni
   * {@link BuildConfig#CHEMIN_OUVERTURE} ni l'un de ses sous-chemins.
   */
  private boolean horsDeLEspace(Uri adresse) {
    // An empty CHEMIN_OUVERTURE turns redirection off. The error page never leaves the app.
    if (BuildConfig.CHEMIN_OUVERTURE.isEmpty() || estPageErreur(adresse)) {
      return false;
    }
    if ("https".equalsIgnoreCase(adresse.getScheme()) == false) {
      return false;
    }
    String hote = adresse.getHost();
    // The stored address is read on each navigation. With none stored, every page stays in the
    // WebView.
    String racine = AdresseDuSite.adresseGardee(view().getContext());
    if (hote == null || racine == null
        || hote.equalsIgnoreCase(Uri.parse(racine).getHost()) == false) {
      return false;
    }
    String chemin = adresse.getPath() == null ? "/" : adresse.getPath();
    // With "/vendeur", the paths "/vendeur" and "/vendeur/x" stay in the app. The paths
    // "/vendeurs" and "/" open in the browser.
    return ! (chemin.equals(BuildConfig.CHEMIN_OUVERTURE)
        || chemin.startsWith(BuildConfig.CHEMIN_OUVERTURE + "/"));
  }

  /** Le {@code WebView} du pont. */
  private WebView view() {
    return bridge.getWebView();
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest requete, WebResourceError erreur) {
    // Errors on the error page itself are ignored, so a failing error page cannot reload itself in
    // a loop.
    if (requete.isForMainFrame() == false || estPageErreur(requete.getUrl())) {
      return;
    }
    // The failed URL is passed encoded in the fragment, so the error page can read it.
    Log.w(AdresseDuSite.JOURNAL, "Page inaccessible (" + erreur.getErrorCode() + " "
        + erreur.getDescription() + ")");
    // Affiche la page d'erreur, l'adresse inaccessible en fragment.
    view.loadUrl(pageErreur() + "#" + Uri.encode(requete.getUrl().toString()));
  }

  /**
   * Left empty on purpose, so HTTP error statuses never bring up the error page.
   */
  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest requete, WebResourceResponse reponse) {
    // Les erreurs HTTP restent affichees telles que le site les renvoie.
  }
}
