/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179539ToastRunnable implements Runnable {

    Audio179539ToastRunnable(Audio179539 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio179539 owner;
}
