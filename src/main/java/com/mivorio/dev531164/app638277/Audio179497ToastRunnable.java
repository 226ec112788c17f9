package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Runnable bound to the owner only. No item is needed because nothing about the track is shown.
 */
final class Audio179497ToastRunnable
    implements Runnable {
        final Audio179497 owner;

    Audio179497ToastRunnable(Audio179497 owner) {
        this.owner = owner;
    }

    /**
     * Used when no track info can be shown at all: it closes dialog 3 and shows a long toast
     * instead.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
