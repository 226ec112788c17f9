package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Audio179565ToastRunnable implements Runnable {
    final Audio179565 activity;

    Audio179565ToastRunnable(Audio179565 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, com.mivorio.dev531164.app638277.R.string.unable_to_get_track_info, 1).show();
    }
}
