package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179492ToastRunnable
    implements Runnable
{

    final Audio179492 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio179492ToastRunnable(Audio179492 audio179492)
    {
        super();
        owner = audio179492;
    }
}
