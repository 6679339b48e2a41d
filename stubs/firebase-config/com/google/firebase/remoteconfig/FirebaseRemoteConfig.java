/*
 * REMPLAÇANT (stubs/) du client Firebase Remote Config, qui n'est pas servi ici : seuls les
 * membres que l'appli appelle. Les paramètres sont un objet JSON, lu à la source que nomme la
 * propriété système « solridex.remoteconfig » : le chemin d'un fichier, ou une adresse http(s)
 * sur cette machine. Rien n'est inventé : ce qui est rendu est ce que tient la source.
 */
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FirebaseRemoteConfig {

  /** Propriété système qui nomme la source des paramètres. */
  public static final String SOURCE = "solridex.remoteconfig";

  /** Les lectures se font hors du fil principal, sur des fils qui ne retiennent pas le programme. */
  private static final Executor ARRIERE_PLAN = Executors.newCachedThreadPool(tache -> {
    Thread fil = new Thread(tache, "remote-config");
    fil.setDaemon(true);
    return fil;
  });

  private static FirebaseRemoteConfig instance;

  private final FirebaseApp app;
  private volatile long intervalleMs = new FirebaseRemoteConfigSettings.Builder().build()
      .getMinimumFetchIntervalInSeconds() * 1000;
  private Map<String, String> recues;
  private long derniereLecture;
  private volatile Map<String, String> activees = Collections.emptyMap();

  private FirebaseRemoteConfig(FirebaseApp app) {
    this.app = app;
  }

  /** L'instance de l'appli Firebase par défaut ; IllegalStateException si elle n'existe pas. */
  public static synchronized FirebaseRemoteConfig getInstance() {
    FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null || instance.app != app) {
      instance = new FirebaseRemoteConfig(app);
    }
    return instance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings reglages) {
    intervalleMs = reglages.getMinimumFetchIntervalInSeconds() * 1000;
    return Tasks.forResult(null);
  }

  /**
   * Lit les paramètres à la source, sauf si une lecture réussie date de moins que l'intervalle,
   * puis les active. Le résultat dit si des valeurs nouvelles ont été activées ; une lecture en
   * échec fait échouer la tâche et garde les valeurs activées.
   */
  public Task<Boolean> fetchAndActivate() {
    return Tasks.call(ARRIERE_PLAN, () -> {
      synchronized (this) {
        long maintenant = SystemClock.elapsedRealtime();
        if (recues == null || maintenant - derniereLecture >= intervalleMs) {
          recues = lire();
          derniereLecture = maintenant;
        }
        boolean nouvelles = !recues.equals(activees);
        activees = recues;
        return nouvelles;
      }
    });
  }

  /** La valeur activée, ou une chaîne vide. */
  public String getString(String cle) {
    String valeur = activees.get(cle);
    return valeur == null ? "" : valeur;
  }

  private static Map<String, String> lire() throws Exception {
    String source = System.getProperty(SOURCE, "").trim();
    if (source.isEmpty()) {
      throw new IOException("Aucune source de paramètres (propriété " + SOURCE + ")");
    }
    byte[] octets;
    if (source.startsWith("http://") || source.startsWith("https://")) {
      URLConnection connexion = new URL(source).openConnection();
      connexion.setConnectTimeout(10_000);
      connexion.setReadTimeout(60_000);
      try (InputStream flux = connexion.getInputStream()) {
        octets = flux.readAllBytes();
      }
    } else {
      octets = Files.readAllBytes(Paths.get(source));
    }
    JSONObject parametres = new JSONObject(new String(octets, StandardCharsets.UTF_8));
    Map<String, String> valeurs = new HashMap<>();
    for (Iterator<String> cles = parametres.keys(); cles.hasNext(); ) {
      String cle = cles.next();
      valeurs.put(cle, parametres.get(cle).toString());
    }
    return valeurs;
  }
}
