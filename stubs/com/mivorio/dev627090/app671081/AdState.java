package com.mivorio.dev627090.app671081;

/**
 * Stand-in for the ad SDK's interstitial states, as InterstitialHelperBase compares them.
 */
public final class AdState {
    public static final int NOT_READY = 0;
    public static final int LOADING = 1;
    public static final int SHOWING = 2;
    public static final int FAILED = 3;

    private AdState() {
    }
}
