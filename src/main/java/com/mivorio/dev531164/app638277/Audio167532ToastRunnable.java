package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio167532ToastRunnable
				implements Runnable
{
    final Audio167532 this$0;

    Audio167532ToastRunnable(Audio167532 audio167532)
    {
        this$0 = audio167532;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
