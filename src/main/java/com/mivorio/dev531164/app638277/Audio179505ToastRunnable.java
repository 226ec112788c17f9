/*
 * Closes dialog 3 and shows a long toast that the track info is unavailable.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179505ToastRunnable implements Runnable
{
	final Audio179505 owner;

	Audio179505ToastRunnable(Audio179505 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
