package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179521$19 implements Runnable {

	final Audio179521 activity;
	
	Audio179521$19(Audio179521 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// The pending dialog 3 is removed before the toast so it does not stay on screen.
		activity.removeDialog(3);
		Toast.makeText(
					activity,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
