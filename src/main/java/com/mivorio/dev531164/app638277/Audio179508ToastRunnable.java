package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179508ToastRunnable implements Runnable
{
    private final Audio179508 activity;

    Audio179508ToastRunnable(Audio179508 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only dismisses dialog 3; no track info dialog opens on this path, and 1 gives a long
        // toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
