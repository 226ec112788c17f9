/*
 * Runnable that closes the progress dialog and shows a long toast saying track info is
 * unavailable; it does not open the track-info dialog.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179537ToastTask implements Runnable {
    private final Audio179537 owner;
    Audio179537ToastTask(final Audio179537 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
