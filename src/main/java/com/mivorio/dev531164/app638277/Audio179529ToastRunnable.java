/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179529ToastRunnable implements Runnable {

	private final Audio179529 owner;
	
	Audio179529ToastRunnable(Audio179529 owner) {
		this.owner = owner;
	}
	
    @Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
