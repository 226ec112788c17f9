/*
 * Closes the owner's progress dialog 3 and shows a long toast, using the owner as Context, saying
 * track info could not be got.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179511ToastRunnable implements Runnable {
    final Audio179511 owner;

    Audio179511ToastRunnable(Audio179511 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.dev531164.app638277.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
