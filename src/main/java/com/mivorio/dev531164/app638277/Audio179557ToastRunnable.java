package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying the track info could not be read.
 */
final class Audio179557ToastRunnable implements Runnable {

    final Audio179557 owner;

    Audio179557ToastRunnable(Audio179557 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
