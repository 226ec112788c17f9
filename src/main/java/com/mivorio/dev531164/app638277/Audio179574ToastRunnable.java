/*
 * Closes the owner's dialog 3 and shows a long toast that track info could not be obtained; the
 * owner serves as the Toast's Context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179574ToastRunnable implements Runnable
{
	final Audio179574 owner;
	Audio179574ToastRunnable(Audio179574 owner)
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
