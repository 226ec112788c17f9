/*
 * When run, removes dialog 3 from the owning activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179579ToastRunnable implements Runnable
{
	final Audio179579 owner;
	
	Audio179579ToastRunnable(Audio179579 owner)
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
