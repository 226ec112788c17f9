/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's Context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179573ToastRunnable implements Runnable {
    final Audio179573 owner;

    Audio179573ToastRunnable(Audio179573 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
