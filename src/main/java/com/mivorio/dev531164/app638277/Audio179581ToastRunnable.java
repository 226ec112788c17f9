package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Runnable that ends a track info request with a toast instead of the info dialog.
 */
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
		// Dialog 3 is dismissed and a long toast is shown instead of track info.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
