package com.mivorio.dev627090.app671081;

/**
 * Stand-in for the ad service: it shows no ads. Screens and the interstitial helper call it at the
 * points where ads would load, refresh and finish.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    public static void interstitialFinished() {
    }
}
