package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Ends a track info request with an error toast. No info dialog follows.
 */
final class Audio179508ToastRunnable implements Runnable
{
    private final Audio179508 owner;

    Audio179508ToastRunnable(Audio179508 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only dismisses dialog 3; no track info dialog opens on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
