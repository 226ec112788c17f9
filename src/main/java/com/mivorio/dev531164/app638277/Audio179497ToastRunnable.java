package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179497ToastRunnable
    implements Runnable {
        final Audio179497 this$0;

    Audio179497ToastRunnable(Audio179497 audio179497) {
        this$0 = audio179497;
    }

    /**
     * Used when no track info can be shown at all: it closes dialog 3 and shows a long toast,
     * duration 1, instead.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
