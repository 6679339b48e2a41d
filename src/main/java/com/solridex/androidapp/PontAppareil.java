package com.solridex.androidapp;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Pont versé dans la page du site : jeton d'appareil, permission de notification
 * et connexion Google native.
 *
 * Rien n'est remis ni fait si la page affichée n'appartient pas à l'hôte du site.
 */
final class PontAppareil {

    private final Activity activite;
    private final WebView vue;

    PontAppareil(Activity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
    }

    /** Jeton d'appareil du téléphone, ou chaîne vide s'il n'est pas encore connu. */
    @JavascriptInterface
    public String jeton() {
        // When the check fails, every method returns an empty or false value instead of throwing,
        // so a refusal looks the same to the page as an absent value.
        if (!appelLegitime()) {
            return "";
        }
        String jeton = ServiceMessagesPousses.jetonGarde(activite);
        return jeton != null ? jeton : "";
    }

    /** Plateforme de l'appareil. */
    @JavascriptInterface
    public String plateforme() {
        return appelLegitime() ? "ANDROID" : "";
    }

    /** Espace visé par cette application. */
    @JavascriptInterface
    public String espace() {
        return appelLegitime() ? BuildConfig.ESPACE : "";
    }

    /** {@code true} si l'affichage des notifications est autorisé. */
    @JavascriptInterface
    public boolean notificationsAutorisees() {
        return appelLegitime() && NotificationsPoussees.permissionAccordee(activite);
    }

    /** Demande la permission d'afficher des notifications. */
    @JavascriptInterface
    public void demanderPermission() {
        if (!appelLegitime()) {
            return;
        }
        if (activite instanceof MainActivity) {
            // Only MainActivity can show the permission prompt, and the prompt must be launched on
            // the UI thread.
            activite.runOnUiThread(((MainActivity) activite)::demanderPermissionNotifications);
        }
    }

    /** Indique si la connexion Google native peut être demandée. */
    @JavascriptInterface
    public boolean connexionGoogleDisponible() {
        return appelLegitime();
    }

    /**
     * Lance la connexion Google native ; la réponse est rendue à la page.
     */
    @JavascriptInterface
    public void connexionGoogle(final String idClient, final String nonce) {
        // Both values must be non-empty. Otherwise nothing happens and no event is ever
        // dispatched.
        if (!appelLegitime() || idClient == null || idClient.isEmpty()
                || nonce == null || nonce.isEmpty()) {
            return;
        }
        activite.runOnUiThread(() -> ConnexionGoogle.demander(activite, idClient, nonce, new ConnexionGoogle.Rappel() {
            @Override
            public void jeton(String jetonIdentite) {
                // JSONObject.quote yields an escaped, quoted string, so the result is a valid
                // object literal, for example {jeton:"abc"}.
                repondre("{jeton:" + JSONObject.quote(jetonIdentite) + "}");
            }

            @Override
            public void erreur(String code, String message) {
                repondre("{erreur:" + JSONObject.quote(code) + ",detail:" + JSONObject.quote(message) + "}");
            }
        }));
    }

    /** Rend le résultat à la page par un évènement DOM ({@code solridex:google}). */
    private void repondre(final String donnees) {
        final String adresse = AdresseDuSite.adresseGardee(activite);
        final String pageCourante = vue.getUrl();
        if (adresse == null || pageCourante == null) {
            return;
        }
        // The page may have changed since the request started, so the host is checked again before
        // the result is handed over.
        String hotePage = Uri.parse(pageCourante).getHost();
        String hoteSite = Uri.parse(adresse).getHost();
        if (hotePage == null || !hotePage.equalsIgnoreCase(hoteSite)) {
            Log.w(AdresseDuSite.JOURNAL, "Réponse Google retenue : la page n'est plus celle du site.");
            return;
        }
        // L'évènement porte les données de la réponse (jeton ou raison d'échec).
        vue.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('solridex:google',{detail:" + donnees + "}));",
                null);
    }

    /**
     * L'appel vient-il du site ? On n'accepte une donnée sensible ou une action que si la
     * page affichée a bien l'hôte du site
     */
    private boolean appelLegitime() {
        final String adresse = AdresseDuSite.adresseGardee(activite);
        if (adresse == null) {
            return false;
        }
        // WebView.getUrl() has to be read on the UI thread. The array carries the value back, and
        // the latch waits for it.
        final String[] pageCourante = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            activite.runOnUiThread(() -> {
                try {
                    pageCourante[0] = vue.getUrl();
                } finally {
                    latch.countDown();
                }
            });
            // If the UI thread does not answer within 500 ms, the call is refused.
            if (!latch.await(500, TimeUnit.MILLISECONDS)) {
                return false;
            }
            String url = pageCourante[0];
            if (url == null) {
                return false;
            }
            String hotePage = Uri.parse(url).getHost();
            String hoteSite = Uri.parse(adresse).getHost();
            // The host comparison ignores case, so "Site.FR" matches "site.fr". A null host on
            // either side never matches.
            boolean correspond = hotePage != null && hotePage.equalsIgnoreCase(hoteSite);
            if (!correspond) {
                Log.w(AdresseDuSite.JOURNAL, "Pont refusé : la page n'est pas celle du site.");
            }
            return correspond;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
