/*
 * Dismisses dialog 3 of its owner and then shows the unable_to_get_track_info message as a long
 * Toast.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179521ToastRunnable implements Runnable {

	final Audio179521 owner;
	
	Audio179521ToastRunnable(Audio179521 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
					owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
