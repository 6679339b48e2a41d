/*
 * Runs every subclass under Robolectric and plays the Android host's part around each test. Before
 * a test, a WebView package is declared as current. After a test, Firebase instances and the
 * Remote Config source property are cleared, so one test's app or source never reaches the next.
 * The static helpers start Firebase as process start would, store the site address, open
 * MainActivity and wait for background work.
 */
package com.solridex.androidapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** La part de l'hôte, Android sur un téléphone, commune aux tests et au démarrage. */
@RunWith(RobolectricTestRunner.class)
public abstract class HoteAndroid {

  @Before
  public void vueWebInstallee() {
    // Declares the current WebView package before each test, so code that queries it finds one
    // installed.
    PackageInfo vueWeb = new PackageInfo();
    vueWeb.packageName = "com.google.android.webview";
    vueWeb.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(vueWeb);
  }

  @After
  public void oublierFirebase() {
    // FirebaseRemoteConfig.getInstance builds a new instance when the default app changes, so
    // clearing apps also drops the parameters read earlier.
    FirebaseApp.clearInstancesForTest();
    System.clearProperty(FirebaseRemoteConfig.SOURCE);
  }

  /** Ce qu'Android fait au démarrage du processus. */
  static void initialiserFirebase() {
    // Registers FirebaseInitProvider under the app's authority, which creates the default Firebase
    // app. Tests that skip this run with no Firebase app at all.
    Robolectric.setupContentProvider(FirebaseInitProvider.class,
        "com.solridex.business.firebaseinitprovider");
  }

  static Application appli() {
    return RuntimeEnvironment.getApplication();
  }

  static void garderAdresse(String adresse, String hotes) {
    // commit writes synchronously, so the stored values are readable before the activity that
    // reads them starts.
    appli().getSharedPreferences("adresse-du-site", Context.MODE_PRIVATE).edit()
        .putString("site_url", adresse).putString("hotes_autorises", hotes).commit();
  }

  /** MainActivity, comme l'appli la démarre, avec une adresse gardée (barres finales comprises). */
  static MainActivity ouvrirSite() {
    // The trailing double slash is deliberate: SiteTest expects the address without it, followed
    // by "/vendeur".
    garderAdresse("https://boutique.exemple.fr//", "paiement.exemple.fr");
    MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the main-thread work posted during setup, such as the first page load.
    shadowOf(Looper.getMainLooper()).idle();
    return activite;
  }

  /** Fait tourner le fil principal jusqu'à ce que la condition soit vraie (travail en arrière-plan). */
  static void jusqua(BooleanSupplier condition) {
    // The deadline is ten seconds of wall-clock time. Each pass sleeps ten milliseconds so
    // background threads can advance, then idles the main looper to run what they posted. An
    // interrupt becomes an AssertionError.
    long limite = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > limite) {
        fail("Condition jamais remplie");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
