package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179578ToastRunnable implements Runnable {
    final Audio179578 this$0;

    Audio179578ToastRunnable(Audio179578 audio179578) {
        this.this$0 = audio179578;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration value of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
