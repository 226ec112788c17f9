package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio179517$19
implements Runnable {
    final Audio179517 this$0;

    Audio179517$19(Audio179517 audio179517) {
        this.this$0 = audio179517;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
