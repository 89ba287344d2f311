package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. The platforms this app runs on load every dex file
 * themselves, so install has nothing left to do.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
