package com.solridex.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Reçoit les messages poussés et garde le jeton qui identifie ce téléphone.
 *
 * Le jeton change de temps en temps : chaque nouveau jeton est gardé ici, et
 * la page du site le lit par le pont ({@link PontAppareil}).
 */
public class ServiceMessagesPousses extends FirebaseMessagingService {

    private static final String PREFERENCES = "appareil-mobile";
    private static final String CLE_JETON = "jeton";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read, using the keys titre, texte, chemin and cle.
        Map<String, String> donnees = message.getData();
        String titre = donnees.get("titre");
        String texte = donnees.get("texte");
        // A message with empty or blank text produces no notification. A blank title is replaced
        // by the app name.
        if (texte == null || texte.trim().isEmpty()) {
            Log.w(AdresseDuSite.JOURNAL, "Message poussé sans texte : ignoré.");
            return;
        }
        NotificationsPoussees.afficher(
                this,
                titre == null || titre.trim().isEmpty() ? getString(R.string.app_name) : titre,
                texte,
                donnees.get(NotificationsPoussees.CLE_CHEMIN),
                donnees.get("cle"));
    }

    @Override
    public void onNewToken(String jeton) {
        garderJeton(this, jeton);
        Log.i(AdresseDuSite.JOURNAL, "Jeton d'appareil renouvelé.");
    }

    static void garderJeton(Context contexte, String jeton) {
        // apply() writes to disk asynchronously, but jetonGarde in this process sees the new value
        // at once.
        preferences(contexte).edit().putString(CLE_JETON, jeton).apply();
    }

    /** Jeton gardé, ou {@code null} s'il n'a pas encore été reçu. */
    static String jetonGarde(Context contexte) {
        // Returns null until onNewToken has run at least once.
        return preferences(contexte).getString(CLE_JETON, null);
    }

    private static SharedPreferences preferences(Context contexte) {
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
