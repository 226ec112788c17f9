package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179582ToastRunnable implements Runnable {
    final Audio179582 audio;

    Audio179582ToastRunnable(Audio179582 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
