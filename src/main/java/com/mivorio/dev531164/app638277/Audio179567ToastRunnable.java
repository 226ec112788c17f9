/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179567ToastRunnable implements Runnable
{
	final Audio179567 owner;

	Audio179567ToastRunnable(Audio179567 owner)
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
