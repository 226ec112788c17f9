package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio179546ToastRunnable
    implements Runnable {

    final Audio179546 owner;

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so no spinner stays up behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio179546ToastRunnable(Audio179546 owner)
    {
        this.owner = owner;
    }
}
