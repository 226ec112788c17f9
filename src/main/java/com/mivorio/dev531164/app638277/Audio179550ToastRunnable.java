/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179550ToastRunnable
implements Runnable
{
	final Audio179550 owner;
	
	Audio179550ToastRunnable(Audio179550 owner)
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
