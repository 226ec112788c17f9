/*
 * Runnable that removes dialog 3 on the owner and then shows the unable_to_get_track_info string
 * as a long toast, with the owner as its context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio167532ToastRunnable
				implements Runnable
{
    final Audio167532 owner;

    Audio167532ToastRunnable(Audio167532 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
