package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179505ToastRunnable implements Runnable
{
	final Audio179505 outer;

	Audio179505ToastRunnable(Audio179505 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed first so it does not stay on screen behind the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
