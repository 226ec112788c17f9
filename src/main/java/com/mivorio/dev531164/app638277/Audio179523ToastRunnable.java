package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Removes the pending dialog and tells the user that the track info is not available
 */
final class Audio179523ToastRunnable implements Runnable {
    final Audio179523 owner;
    Audio179523ToastRunnable(final Audio179523 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the pending dialog is removed here; the track info dialog is not shown and the
        // fields are left as they are.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
