package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179581ToastRunnable implements Runnable
{
	final Audio179581 owner;

	Audio179581ToastRunnable(Audio179581 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is dismissed and a long toast is shown instead of track info; 1 is
		// Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
