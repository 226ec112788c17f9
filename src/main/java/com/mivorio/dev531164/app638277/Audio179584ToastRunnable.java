/*
 * Runnable that closes the owner's dialog 3 and reports the failure with the
 * unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179584ToastRunnable implements Runnable
{
    final Audio179584 owner;

    Audio179584ToastRunnable(final Audio179584 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
