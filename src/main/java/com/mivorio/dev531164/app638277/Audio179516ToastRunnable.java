package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179516ToastRunnable implements Runnable {
    final Audio179516 outer;

    Audio179516ToastRunnable(Audio179516 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then shows a long toast instead of the info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
