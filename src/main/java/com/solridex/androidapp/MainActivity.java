package com.solridex.androidapp;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MainActivity extends BridgeActivity {

    /** Délai avant une nouvelle tentative, si la première n'a pas abouti. */
    private static final long REESSAI_MS = 10_000;

    /**
     * Main-thread handler for the retry loop and for deferred page loads. onDestroy clears
     * everything posted on it.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    /** Demande, au besoin, la permission d'afficher des notifications. */
    private final ActivityResultLauncher<String> demandePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), autorisee ->
                    Log.i(AdresseDuSite.JOURNAL, autorisee ? "Notifications autorisées." : "Notifications refusées."));

    /**
     * Builds the Capacitor config from the stored address before the bridge exists. Without an
     * address, the bundled local page is shown and a retry loop starts.
     */
    @Override
    protected void load() {
        // Adresse gardée lors d'un lancement précédent.
        String adresse = AdresseDuSite.adresseGardee(this);
        boolean debogage = AdresseDuSite.estDebogable(this);

        CapConfig.Builder config = new CapConfig.Builder(this)
                // Pas d'inspection dans une version non débogable.
                .setWebContentsDebuggingEnabled(debogage)
                // Pas de journal détaillé des échanges dans une version non débogable.
                .setLoggingEnabled(debogage);

        if (adresse != null) {
            // Page d'accueil demandée sur le site.
            String chemin = BuildConfig.CHEMIN_OUVERTURE;
            if (!chemin.isEmpty()) {
                adresse = adresse.replaceAll("/+$", "");
                config.setStartPath(chemin);
            }

            config.setServerUrl(adresse);
            // Hôtes vers lesquels la navigation reste permise.
            String[] hotes = AdresseDuSite.hotesAutorises(adresse, AdresseDuSite.hotesGardes(this));
            config.setAllowNavigation(hotes);

            Log.i(AdresseDuSite.JOURNAL, "Ouverture du site : " + adresse + chemin);
            if (debogage) {
                Toast.makeText(this, "Site : " + adresse, Toast.LENGTH_LONG).show();
            }
        } else {
            // Rien en mémoire : page locale, puis nouvel essai plus tard.
            Log.w(AdresseDuSite.JOURNAL, "Aucune adresse connue : page locale, nouvel essai dans "
                    + REESSAI_MS + " ms.");
            reessayerPlusTard();
        }

        // Must be assigned before super.load(), which builds the bridge from this.config.
        this.config = config.create();
        super.load();

        // The bridge and its web view exist only after super.load(). The custom client and the
        // native bridge are set only when the remote site is loaded.
        if (adresse != null) {
            // Client de la vue web qui gère l'absence de réseau.
            bridge.setWebViewClient(new ClientSansReseau(bridge));
            // Pont natif exposé à la page du site.
            brancherPont();
        }
        brancherBoutonRetour();
        // Canal de notification (sans effet sur les anciennes versions d'Android).
        NotificationsPoussees.creerCanal(this);

        // Lancement à partir d'une notification touchée.
        ouvrirCheminDemande(getIntent());
    }

    /**
     * Expose à la page du site un « pont » vers l'application native
     * ({@link PontAppareil}).
     */
    private void brancherPont() {
        WebView vueWeb = null;
        if (bridge != null) {
            vueWeb = bridge.getWebView();
        }
        if (vueWeb == null) {
            return;
        }
        vueWeb.addJavascriptInterface(new PontAppareil(this, vueWeb), "AppareilSolridex");
    }

    /**
     * Si l'application a été lancée en touchant une notification, ouvre la page
     * demandée (champ {@code chemin} de la notification).
     */
    private void ouvrirCheminDemande(Intent intention) {
        if (intention == null) {
            return;
        }
        String chemin = intention.getStringExtra(NotificationsPoussees.EXTRA_CHEMIN);
        if (chemin == null || chemin.isEmpty()) {
            return;
        }
        // Une seule ouverture par lancement.
        intention.removeExtra(NotificationsPoussees.EXTRA_CHEMIN);

        final String adresse = AdresseDuSite.adresseGardee(this);
        // Without a stored address, the path is dropped, since its extra has already been removed.
        if (adresse == null) {
            return;
        }
        final String destination = adresse.replaceAll("/+$", "")
                + (chemin.startsWith("/") ? chemin : "/" + chemin);

        // Posted so that the load runs after load() has set up the bridge. The web view is checked
        // again because the activity may be gone by then.
        principal.post(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                Log.i(AdresseDuSite.JOURNAL, "Notification touchée : " + destination);
                bridge.getWebView().loadUrl(destination);
            }
        });
    }

    /**
     * Intention reçue alors que l'activité existe déjà : ouvre le chemin demandé.
     */
    @Override
    protected void onNewIntent(Intent intention) {
        super.onNewIntent(intention);
        // Stored so that a later getIntent(), for example after recreate(), sees this intent. Its
        // path extra is then removed, so the page opens only once.
        setIntent(intention);
        ouvrirCheminDemande(intention);
    }

    // --- Notifications -------------------------------------------------------

    /**
     * Demande la permission d'afficher des notifications, seulement si elle n'a
     * pas encore été accordée.
     */
    void demanderPermissionNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return; // Autorisées par défaut sous Android 12 et moins.
        }
        if (NotificationsPoussees.permissionAccordee(this)) {
            return;
        }
        demandePermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    // --- Bouton Retour -------------------------------------------------------

    private void brancherBoutonRetour() {
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView vueWeb = null;
                if (bridge != null) {
                    vueWeb = bridge.getWebView();
                }
                if (vueWeb != null && vueWeb.canGoBack()) {
                    vueWeb.goBack();
                } else {
                    // Jamais de sortie brutale : la tâche passe en arrière-plan.
                    moveTaskToBack(true);
                }
            }
        });
    }

    // --- Nouvelle tentative --------------------------------------------------

    private void reessayerPlusTard() {
        // Retries every REESSAI_MS (10 s) with no limit until an address is read and kept. On
        // success, the activity is recreated so that load() runs again with the new address.
        principal.postDelayed(() -> {
            FirebaseRemoteConfig distant = AdresseDuSite.remoteConfig();
            if (distant == null) {
                reessayerPlusTard();
                return;
            }
            AdresseDuSite.lireEtGarder(this, distant).addOnCompleteListener(tache -> {
                // The task may complete after the activity is destroyed, and removing the handler
                // callbacks does not cancel it.
                if (isDestroyed()) {
                    return;
                }
                if (tache.isSuccessful() && Boolean.TRUE.equals(tache.getResult())) {
                    recreate();
                } else {
                    reessayerPlusTard();
                }
            });
        }, REESSAI_MS);
    }

    // --- Cycle de vie (hygiène) ----------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Cookies de session écrits sur le disque à chaque mise en arrière-plan.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroy() {
        // Drops pending retries and posted page loads so that none of them runs on a destroyed
        // activity.
        principal.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
