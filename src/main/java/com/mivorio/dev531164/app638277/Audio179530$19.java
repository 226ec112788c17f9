package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes the progress dialog (id 3) and tells the user that track info could not be retrieved.
 */
final class Audio179530$19 implements Runnable
{
	final Audio179530 activity;

	Audio179530$19(Audio179530 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
