/*
 * Removes dialog 3 on the owner activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179570ToastRunnable implements Runnable
{
	final Audio179570 owner;
	
	Audio179570ToastRunnable(Audio179570 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
