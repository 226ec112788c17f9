package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio179534ToastRunnable
    implements Runnable
{
    final Audio179534 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio179534ToastRunnable(Audio179534 owner)
    {
        this.owner = owner;
    }
}
