/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179548ToastRunnable implements Runnable {

    final Audio179548 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio179548ToastRunnable(Audio179548 owner) {
        this.owner = owner;
    }

}
