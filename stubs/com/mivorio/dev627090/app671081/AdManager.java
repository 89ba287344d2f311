package com.mivorio.dev627090.app671081;

import android.app.Activity;
import android.widget.LinearLayout;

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

    /**
     * A screen's content ad would load into adLayout; the layout stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * A screen that comes back into view would refresh its ads.
     */
    public static void refresh() {
    }
}
