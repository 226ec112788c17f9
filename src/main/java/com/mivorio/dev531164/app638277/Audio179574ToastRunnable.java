package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179574ToastRunnable implements Runnable
{
	final Audio179574 audio;
	Audio179574ToastRunnable(Audio179574 paramAudio179574)
	{
		this.audio = paramAudio179574;
	}

	@Override
	public final void run()
	{
		// Closes the dialog first, then reports the failure with a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
