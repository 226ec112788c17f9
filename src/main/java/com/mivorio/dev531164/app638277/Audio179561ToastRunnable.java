/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be found.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179561ToastRunnable implements Runnable {
    final Audio179561 owner;

    Audio179561ToastRunnable(Audio179561 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
