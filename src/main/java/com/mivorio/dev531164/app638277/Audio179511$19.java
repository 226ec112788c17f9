package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179511$19 implements Runnable {
    final Audio179511 audio;

    Audio179511$19(Audio179511 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, com.mivorio.dev531164.app638277.R.string.unable_to_get_track_info, 1).show();
    }
}
