/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179516ToastRunnable implements Runnable {
    final Audio179516 owner;

    Audio179516ToastRunnable(Audio179516 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
