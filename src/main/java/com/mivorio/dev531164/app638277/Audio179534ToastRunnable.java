/*
 * Runnable that removes the owner activity's dialog 3 and then shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179534ToastRunnable
    implements Runnable
{
    final Audio179534 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio179534ToastRunnable(Audio179534 owner)
    {
        this.owner = owner;
    }
}
