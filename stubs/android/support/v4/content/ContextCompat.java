package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat: the platform's Context does the work.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
