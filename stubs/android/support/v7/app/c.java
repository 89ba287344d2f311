package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated support AlertDialog; the app only uses its Builder, c.a, built here on
 * the platform's AlertDialog.Builder.
 */
public class c {
    private c() {
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Called first by every track-info dialog, each of which ends on cancel: makes it cancelable.
         */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** The message. */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive button (DialogInterface.BUTTON_POSITIVE). */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button (DialogInterface.BUTTON_NEGATIVE). */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Builds the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
