package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197508$19 implements Runnable {
    final Audio197508 this$0;

    Audio197508$19(final Audio197508 audio197508) {
        this.this$0 = audio197508;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of the track info.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
