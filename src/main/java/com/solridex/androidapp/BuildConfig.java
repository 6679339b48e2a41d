package com.solridex.androidapp;

/**
 * Constantes de compilation.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solridex.business";

  public static final String BUILD_TYPE = "release";

  /** Chemin de l'espace de l'appli sur le site. */
  public static final String CHEMIN_OUVERTURE = "/vendeur";

  public static final boolean DEBUG = false;

  public static final String ESPACE = "VENDEUR";

  public static final String FLAVOR = "business";

  public static final int VERSION_CODE = 2026102302;

  public static final String VERSION_NAME = "1.0";

}
