/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message instead of a
 * track info dialog.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {

	private final Audio179506 owner;

	UnableToGetTrackInfoToast(Audio179506 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
