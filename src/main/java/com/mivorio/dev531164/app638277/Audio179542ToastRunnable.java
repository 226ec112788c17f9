/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179542ToastRunnable
		implements Runnable {
	final Audio179542 owner;

	Audio179542ToastRunnable(Audio179542 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
