package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    final Audio179499 activity;

    TrackInfoFailedTask(Audio179499 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
