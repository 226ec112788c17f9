package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179567ToastRunnable implements Runnable
{
	final Audio179567 activity;

	Audio179567ToastRunnable(Audio179567 ma)
	{
		activity = ma;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast, so it does not stay open after loading fails.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
