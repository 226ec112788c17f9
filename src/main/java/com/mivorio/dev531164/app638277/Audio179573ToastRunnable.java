package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179573ToastRunnable implements Runnable {
    final Audio179573 audio;

    Audio179573ToastRunnable(Audio179573 audioVar)
    {
        audio = audioVar;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
