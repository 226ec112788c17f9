package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179561ToastRunnable implements Runnable {
    final Audio179561 activity;

    Audio179561ToastRunnable(Audio179561 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
