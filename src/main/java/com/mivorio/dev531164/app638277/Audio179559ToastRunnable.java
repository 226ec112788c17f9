/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as the Toast context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179559ToastRunnable implements Runnable
{
	final Audio179559 owner;
	
	Audio179559ToastRunnable(Audio179559 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.removeDialog(0x00000003);
		
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
