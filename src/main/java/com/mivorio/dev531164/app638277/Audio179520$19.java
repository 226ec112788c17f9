package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179520$19 implements java.lang.Runnable {
    final com.mivorio.dev531164.app638277.Audio179520
                       audio;

    Audio179520$19(final com.mivorio.dev531164.app638277.Audio179520 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then tells the user no track info is available, without opening the
        // info dialog.
        audio.removeDialog(3);
        final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
