/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string, so
 * no track-info dialog opens.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179580ToastRunnable implements Runnable {
	final Audio179580 owner;

	Audio179580ToastRunnable(Audio179580 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
