/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179565ToastRunnable implements Runnable {
    final Audio179565 owner;

    Audio179565ToastRunnable(Audio179565 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.dev531164.app638277.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
