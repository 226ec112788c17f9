package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179572ToastRunnable implements Runnable {
	final Audio179572 outer;

	Audio179572ToastRunnable(Audio179572 arg1){
		super();
		this.outer = arg1;
	}

	@Override
	public void run() {
		// Dialog 3 is closed and a toast is shown instead of the track info dialog.
		this.outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
