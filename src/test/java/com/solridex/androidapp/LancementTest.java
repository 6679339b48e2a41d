/*
 * Starts LanceurActivity the way a launcher would and checks the whole start-up path. It reads the
 * site address and allowed hosts from Remote Config, whose source is set through
 * FirebaseRemoteConfig.SOURCE. It stores only valid addresses, forwards the intent to
 * MainActivity, and bounds the wait on a silent source. MainActivity falls back to the local page
 * and retries every ten seconds until an address arrives. Reads run on background threads, so the
 * tests wait with jusqua rather than a single idle.
 */
package com.solridex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** L'adresse lue dans Remote Config, le lancement, la page locale et ses essais. */
public class LancementTest extends HoteAndroid {

  /**
   * Writes the JSON to a new temporary file and points the source property at it. A later call
   * replaces the source, and the next read that is actually performed picks it up.
   */
  private static void source(String json) throws Exception {
    File fichier = File.createTempFile("parametres", ".json");
    fichier.deleteOnExit();
    Files.write(fichier.toPath(), json.getBytes(StandardCharsets.UTF_8));
    System.setProperty(FirebaseRemoteConfig.SOURCE, fichier.getPath());
  }

  private static void lancer(Intent lanceur) {
    // Sets the component explicitly, as a launcher intent would carry it, then runs the launcher
    // through its whole lifecycle.
    lanceur.setClassName(appli(), LanceurActivity.class.getName());
    Robolectric.buildActivity(LanceurActivity.class, lanceur).setup();
  }

  private static Intent principaleDemarree() {
    // Consumes the next started intent, so a second call returns null unless another activity was
    // started.
    return shadowOf(appli()).getNextStartedActivity();
  }

  @Test
  public void gardeLAdresseEtOuvreMainActivityAvecLeCheminRecu() throws Exception {
    initialiserFirebase();
    // The address has surrounding spaces, and the test expects it stored trimmed; the host list is
    // expected to be stored exactly as received.
    source("{\"site_url\": \" https://boutique.exemple.fr \", \"hotes_autorises\": \"a.fr, b.fr\"}");

    // Both the data URI and the "solridex.chemin" extra must reach MainActivity unchanged.
    lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://boutique.exemple.fr/vendeur/x"))
        .putExtra("solridex.chemin", "/vendeur/commandes/12"));
    // A one-element array lets the lambda keep the intent it found. The loop is needed because
    // MainActivity starts only after the background read completes.
    Intent[] demarree = new Intent[1];
    jusqua(() -> (demarree[0] = principaleDemarree()) != null);

    assertEquals(MainActivity.class.getName(), demarree[0].getComponent().getClassName());
    assertEquals("https://boutique.exemple.fr/vendeur/x", demarree[0].getDataString());
    assertEquals("/vendeur/commandes/12", demarree[0].getStringExtra("solridex.chemin"));
    assertEquals("https://boutique.exemple.fr", AdresseDuSite.adresseGardee(appli()));
    assertEquals("a.fr, b.fr", AdresseDuSite.hotesGardes(appli()));
  }

  @Test
  public void uneAdresseSansHttpsOuSansHoteNEstPasGardee() throws Exception {
    initialiserFirebase();
    // An http scheme and an https URI with no host are both rejected, and nothing is stored.
    // MainActivity is still started each time.
    for (String adresse : new String[] {"http://boutique.exemple.fr", "https:///vendeur"}) {
      source("{\"site_url\": \"" + adresse + "\"}");
      lancer(new Intent(Intent.ACTION_MAIN));
      jusqua(() -> principaleDemarree() != null);
      assertNull(AdresseDuSite.adresseGardee(appli()));
    }
  }

  @Test
  public void sansFirebaseMainActivityDemarreAussitotSansCheminVide() {
    // Without initialiserFirebase there is no Firebase app. MainActivity starts during setup
    // itself, and the empty path extra is dropped rather than forwarded.
    lancer(new Intent(Intent.ACTION_MAIN).putExtra("solridex.chemin", ""));
    Intent demarree = principaleDemarree();
    assertNotNull(demarree);
    assertFalse(demarree.hasExtra("solridex.chemin"));
  }

  @Test
  public void uneSourceMuettePlusDeCinqSecondesLaisseDemarrerUneSeuleFois() throws Exception {
    initialiserFirebase();
    CountDownLatch reponse = new CountDownLatch(1);
    // Port 0 binds a free port. The handler blocks on the latch, so the Remote Config read hangs
    // until the test releases it.
    HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serveur.createContext("/", echange -> {
      try {
        reponse.await();
      } catch (InterruptedException e) {
        return;
      }
      byte[] corps = "{\"site_url\": \"https://boutique.exemple.fr\"}".getBytes(StandardCharsets.UTF_8);
      echange.sendResponseHeaders(200, corps.length);
      try (OutputStream sortie = echange.getResponseBody()) {
        sortie.write(corps);
      }
    });
    serveur.start();
    try {
      System.setProperty(FirebaseRemoteConfig.SOURCE,
          "http://127.0.0.1:" + serveur.getAddress().getPort() + "/parametres");
      lancer(new Intent(Intent.ACTION_MAIN));

      // Four simulated seconds are not enough; at the fifth, the launcher gives up waiting and
      // starts MainActivity.
      shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
      assertNull(principaleDemarree());
      shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
      assertNotNull(principaleDemarree());

      // Releasing the answer lets the read finish and store the address, but the launcher must not
      // start MainActivity a second time.
      reponse.countDown();
      jusqua(() -> AdresseDuSite.adresseGardee(appli()) != null);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(principaleDemarree());
    } finally {
      // Counting down again here frees the server thread even when an assertion failed before the
      // first release.
      reponse.countDown();
      serveur.stop(0);
    }
  }

  @Test
  public void sansAdressePageLocalepuisNouvelEssaiToutesLesDixSecondes() throws Exception {
    initialiserFirebase();
    // The source names a missing file, so every read fails.
    System.setProperty(FirebaseRemoteConfig.SOURCE, "/introuvable/parametres.json");
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    // With no stored address, MainActivity loads the local root. Opening public/index.html throws
    // if that asset is missing from the package.
    assertEquals("https://localhost", shadowOf(controleur.get().getBridge().getWebView()).getLastLoadedUrl());
    appli().getAssets().open("public/index.html").close();

    // Premier essai, source injoignable : rien n'est gardé.
    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
    // The first retry, ten seconds later, fails and logs its failure under the JOURNAL tag; the
    // address stays unset.
    jusqua(() -> ShadowLog.getLogsForTag(AdresseDuSite.JOURNAL).stream()
        .anyMatch(ligne -> ligne.msg.equals("Lecture Firebase en echec")));
    assertNull(AdresseDuSite.adresseGardee(appli()));

    // La source répond : l'essai suivant garde l'adresse et l'activité, recréée, ouvre le site.
    source("{\"site_url\": \"https://boutique.exemple.fr\"}");
    // Once the source answers, the next retry stores the address. The activity, recreated, must
    // load the seller area of the new site.
    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
    jusqua(() -> "https://boutique.exemple.fr/vendeur".equals(
        shadowOf(controleur.get().getBridge().getWebView()).getLastLoadedUrl()));
  }
}
