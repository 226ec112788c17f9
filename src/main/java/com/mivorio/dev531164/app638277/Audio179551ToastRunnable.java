package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Ends a track-info request that cannot go ahead. It closes dialog 3 and shows a long failure
 * toast.
 */
final class Audio179551ToastRunnable implements Runnable {
    final Audio179551 owner;

    Audio179551ToastRunnable(Audio179551 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first so the toast is not hidden behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
