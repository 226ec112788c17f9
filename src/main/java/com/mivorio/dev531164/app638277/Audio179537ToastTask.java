package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio179537ToastTask implements Runnable {
    private final Audio179537 outer;
    Audio179537ToastTask(final Audio179537 context) {
        this.outer = context;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
