package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179581ToastRunnable implements Runnable
{
	final Audio179581 outer;

	Audio179581ToastRunnable(Audio179581 audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is dismissed and a long toast is shown instead of track info; 1 is
		// Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
