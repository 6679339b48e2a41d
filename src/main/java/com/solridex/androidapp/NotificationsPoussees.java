package com.solridex.androidapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Gère le côté natif des notifications poussées :
 * <ul>
 *   <li>création du canal Android (requis à partir d'Android 8) ;</li>
 *   <li>état de la permission « afficher des notifications » (à partir Android 13) ;</li>
 *   <li>construction et affichage d'une notification lorsqu'un message arrive.</li>
 * </ul>
 */
final class NotificationsPoussees {

    /** Identifiant du canal utilisé pour les notifications de commande. */
    static final String CANAL = "solridex-commandes";

    /** Clé du champ de données du message qui contient le chemin à ouvrir. */
    static final String CLE_CHEMIN = "chemin";

    /** Clé de l'extra de l'intention qui porte le chemin à ouvrir. */
    static final String EXTRA_CHEMIN = "solridex.chemin";

    private NotificationsPoussees() {
    }

    /** Crée le canal. Sans effet sur les versions d'Android antérieures à 8. */
    static void creerCanal(Context contexte) {
        // Notification channels exist only from Android 8 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);
        // Returns early when the channel already exists, so this can be called before every
        // notification. An existing channel is never recreated and keeps its user settings.
        if (gestionnaire == null || gestionnaire.getNotificationChannel(CANAL) != null) {
            return;
        }
        NotificationChannel canal = new NotificationChannel(
                CANAL,
                contexte.getString(R.string.canal_commandes),
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription(contexte.getString(R.string.canal_commandes_description));
        gestionnaire.createNotificationChannel(canal);
        Log.i(AdresseDuSite.JOURNAL, "Canal de notification créé.");
    }

    /** {@code true} si l'affichage des notifications est déjà autorisé. */
    static boolean permissionAccordee(Context contexte) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before Android 13 there is no runtime permission. This value reflects whether the
            // user turned notifications off in the settings.
            return NotificationManagerCompat.from(contexte).areNotificationsEnabled();
        }
        return ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Affiche une notification. Le chemin éventuel est transmis à l'activité :
     * toucher la notification ouvrira la bonne page.
     */
    static void afficher(Context contexte, String titre, String texte, String chemin, String cle) {
        creerCanal(contexte);

        Intent intention = new Intent(contexte, LanceurActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because this may start from the messaging service
        // rather than from an activity.
        intention.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (chemin != null && !chemin.isEmpty()) {
            intention.putExtra(EXTRA_CHEMIN, chemin);
        }

        // The same key always gives the same identifier, so a new notification replaces the
        // earlier one with that key; for example, key "A" gives 65. Without a key, the millisecond
        // clock truncated to int gives a new identifier on almost every call.
        int identifiant = cle != null ? cle.hashCode() : (int) System.currentTimeMillis();
        // The identifier is also the request code. With FLAG_UPDATE_CURRENT, a repeated key
        // updates the path of the existing pending intent. FLAG_IMMUTABLE is required from Android
        // 12.
        PendingIntent intentionAttente = PendingIntent.getActivity(
                contexte,
                identifiant,
                intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(contexte, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(intentionAttente)
                .build();

        try {
            // notify throws SecurityException when the permission is missing on Android 13 and
            // later.
            NotificationManagerCompat.from(contexte).notify(identifiant, notification);
        } catch (SecurityException exception) {
            // Permission retirée entre-temps dans les réglages : on ignore.
            Log.w(AdresseDuSite.JOURNAL, "Notification non affichée : permission refusée.");
        }
    }
}
