/*
 * Closes dialog 3 and shows a long toast that the track info is unavailable, ending a lookup that
 * produced nothing.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio179492ToastRunnable(Audio179492 owner)
    {
        super();
        this.owner = owner;
    }
}
