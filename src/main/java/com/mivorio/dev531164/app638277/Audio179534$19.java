package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio179534$19
    implements Runnable
{
    final Audio179534 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio179534$19(Audio179534 audio179534)
    {
        activity = audio179534;
    }
}
