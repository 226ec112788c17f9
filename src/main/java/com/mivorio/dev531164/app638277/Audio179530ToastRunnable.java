/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179530ToastRunnable implements Runnable
{
	final Audio179530 owner;

	Audio179530ToastRunnable(Audio179530 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
