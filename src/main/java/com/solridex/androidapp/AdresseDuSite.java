package com.solridex.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * L'adresse du site web, lue dans Firebase Remote Config et gardee dans les
 * preferences. Seule une adresse HTTPS avec un nom d'hote est acceptee.
 */
final class AdresseDuSite {

  /**
   * Shared log tag, also used by the other classes of the app.
   */
  static final String JOURNAL = "Solridex";

  private static final String PREFERENCES = "adresse-du-site";
  private static final String CLE_URL = "site_url";
  private static final String CLE_HOTES = "hotes_autorises";

  private AdresseDuSite() {}

  /**
   * L'instance de Remote Config, ou null si Firebase n'est pas initialise.
   */
  static FirebaseRemoteConfig remoteConfig() {
    // getInstance throws IllegalStateException when no default Firebase app exists. Returning null
    // lets the launcher carry on without Firebase.
    try {
      return FirebaseRemoteConfig.getInstance();
    } catch (IllegalStateException firebaseAbsent) {
      Log.e(JOURNAL, "Firebase non initialise (google-services.json manquant ?)", firebaseAbsent);
      return null;
    }
  }

  /**
   * Lit l'adresse du site dans Firebase Remote Config et la garde pour les
   * prochains lancements. Un echec de lecture est journalise ; l'adresse est
   * alors prise dans la derniere configuration activee. Le resultat dit si une
   * adresse valable a ete trouvee et gardee.
   *
   * @param contexte un contexte quelconque (seul son contexte d'application est garde).
   */
  static Task<Boolean> lireEtGarder(Context contexte, FirebaseRemoteConfig remoteConfig) {
    Context contexteApplication = contexte.getApplicationContext();
    // Debuggable builds fetch on every launch. Other builds reuse a fetched configuration for up
    // to an hour (3600 s).
    FirebaseRemoteConfigSettings reglages = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(estDebogable(contexteApplication) ? 0 : 3600).build();
    // The settings are applied before the fetch starts. continueWithTask still fetches even if
    // applying the settings failed.
    return remoteConfig.setConfigSettingsAsync(reglages)
        .continueWithTask(tache -> remoteConfig.fetchAndActivate())
        .continueWith(tache -> {
          if (tache.isSuccessful() == false) {
            Log.w(JOURNAL, "Lecture Firebase en echec", tache.getException());
          }
          // This is read even after a failed fetch, so the last activated value is used. The
          // result is FALSE when that value is not valid either.
          String adresse = valider(remoteConfig.getString(CLE_URL));
          if (adresse == null) {
            return Boolean.FALSE;
          }
          // The address and the host list are saved together, so the saved list always belongs to
          // the saved address.
          garder(contexteApplication, adresse, remoteConfig.getString(CLE_HOTES));
          return Boolean.TRUE;
        });
  }

  /**
   * Verifie qu'une adresse est utilisable : non vide, en HTTPS et avec un nom d'hote.
   *
   * @return l'adresse epuree, ou null si elle n'est pas bonne a l'usage.
   */
  static String valider(String adresse) {
    if (adresse == null) {
      return null;
    }
    // The trimmed value is what gets returned and stored.
    String url = adresse.trim();
    if (url.isEmpty()) {
      return null;
    }
    Uri uri = Uri.parse(url);
    if ("https".equalsIgnoreCase(uri.getScheme()) == false) {
      return null;
    }
    if ((uri.getHost() == null) || uri.getHost().isEmpty()) {
      return null;
    }
    return url;
  }

  /**
   * Les noms d'hotes autorises.
   *
   * @return le nom d'hote de l'adresse en premier, suivi des noms de la liste separee
   *     par des virgules, sans vides ni doublons.
   */
  static String[] hotesAutorises(String url, String hotesAutorises) {
    List<String> hotes = new ArrayList<>();
    // The address host always comes first. A URL without a host simply contributes none.
    String hote = Uri.parse(url).getHost();
    if (hote != null) {
      hotes.add(hote);
    }
    if (hotesAutorises != null) {
      for (String morceau : hotesAutorises.split(",")) {
        String nom = morceau.trim();
        // Duplicates are compared case-sensitively. Example: host "a.com" and list "a.com, ,b.com"
        // give [a.com, b.com].
        if (nom.isEmpty() == false && hotes.contains(nom) == false) {
          hotes.add(nom);
        }
      }
    }
    return hotes.toArray(new String[0]);
  }

  /** L'adresse gardee, si elle est encore valide ; null si elle ne l'est plus ou que rien n'a encore ete garde. */
  static String adresseGardee(Context contexte) {
    // The stored value is validated again on each read, so an entry that no longer passes counts
    // as absent.
    return valider(preferences(contexte).getString(CLE_URL, null));
  }

  /** La liste des hotes autorises gardee avec l'adresse, ou une chaine vide. */
  static String hotesGardes(Context contexte) {
    return preferences(contexte).getString(CLE_HOTES, "");
  }

  /** Vrai pour un build debogable, qui interroge Firebase sans intervalle minimal. */
  static boolean estDebogable(Context contexte) {
    return (contexte.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  private static void garder(Context contexte, String adresse, String hotesAutorises) {
    // commit() writes before returning, so the address is stored before the launch task completes
    // and MainActivity opens.
    preferences(contexte).edit()
        .putString(CLE_URL, adresse)
        .putString(CLE_HOTES, hotesAutorises == null ? "" : hotesAutorises)
        .commit(); // synchrone
  }

  private static SharedPreferences preferences(Context contexte) {
    return contexte.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
