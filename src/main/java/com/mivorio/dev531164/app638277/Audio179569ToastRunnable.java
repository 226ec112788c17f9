/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179569ToastRunnable implements Runnable {

	private final Audio179569 owner;
	
	Audio179569ToastRunnable(Audio179569 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
