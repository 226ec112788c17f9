package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179579ToastRunnable implements Runnable
{
	final Audio179579 this$0;
	
	Audio179579ToastRunnable(Audio179579 audio179579)
	{
		this.this$0 = audio179579;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Only the progress dialog is removed; no track info dialog is shown, just a toast.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
