package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179583ToastRunnable implements Runnable {
    final /* synthetic */ Audio179583 this$0;

    Audio179583ToastRunnable(Audio179583 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast so it is not left open when track info fails.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
