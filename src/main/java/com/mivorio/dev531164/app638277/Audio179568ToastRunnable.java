/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179568ToastRunnable
    implements Runnable
{

    final Audio179568 owner;

    Audio179568ToastRunnable(Audio179568 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
