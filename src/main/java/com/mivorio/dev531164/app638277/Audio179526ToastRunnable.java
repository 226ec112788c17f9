/*
 * Closes the progress dialog and shows a long toast about failed track info, leaving the owner's
 * track info fields untouched.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179526ToastRunnable implements Runnable {

	private final Audio179526 owner;
	Audio179526ToastRunnable(Audio179526 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		/* Dialog 3 is the progress dialog */
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
