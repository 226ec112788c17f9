/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179564ToastRunnable implements Runnable {

	final /* synthetic */ Audio179564 owner;

	Audio179564ToastRunnable(Audio179564 owner) {
		this.owner = owner;
		
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
