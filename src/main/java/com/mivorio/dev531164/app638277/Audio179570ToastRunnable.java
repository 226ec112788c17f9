package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows a long toast that the track info is unavailable.
 */
final class Audio179570ToastRunnable implements Runnable
{
	final Audio179570 activity;
	
	Audio179570ToastRunnable(Audio179570 this$0)
	{
		this.activity = this$0;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
