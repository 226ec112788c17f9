/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the owner
 * as the Context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179572ToastRunnable implements Runnable {
	final Audio179572 owner;

	Audio179572ToastRunnable(Audio179572 owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
