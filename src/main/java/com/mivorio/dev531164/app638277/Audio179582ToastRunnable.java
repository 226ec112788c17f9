/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179582ToastRunnable implements Runnable {
    final Audio179582 owner;

    Audio179582ToastRunnable(Audio179582 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
