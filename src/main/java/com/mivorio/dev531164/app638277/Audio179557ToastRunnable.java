/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179557ToastRunnable implements Runnable {

    final Audio179557 owner;

    Audio179557ToastRunnable(Audio179557 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
