/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast,
 * using the owner as the Context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179543ToastRunnable implements Runnable {

	Audio179543ToastRunnable(Audio179543 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio179543 owner;
}
