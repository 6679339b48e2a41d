/*
 * REMPLAÇANT (stubs/) des réglages de Firebase Remote Config, dont le client n'est pas servi ici :
 * seul l'intervalle minimal entre deux lectures, que l'appli règle.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

  private final long intervalleMinimal;

  private FirebaseRemoteConfigSettings(long intervalleMinimal) {
    this.intervalleMinimal = intervalleMinimal;
  }

  public long getMinimumFetchIntervalInSeconds() {
    return intervalleMinimal;
  }

  public static class Builder {
    // Valeur par défaut de Remote Config : douze heures.
    private long intervalleMinimal = 12 * 3600;

    public Builder setMinimumFetchIntervalInSeconds(long secondes) {
      intervalleMinimal = secondes;
      return this;
    }

    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings(intervalleMinimal);
    }
  }
}
