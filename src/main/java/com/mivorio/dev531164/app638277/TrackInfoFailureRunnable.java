package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info is unavailable.
 */
final class TrackInfoFailureRunnable implements Runnable {

	private final Audio179502 owner;

	TrackInfoFailureRunnable(Audio179502 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
