/*
 * Closes dialog 3 on the owner and shows a long toast that the track info could not be retrieved.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio179527 owner;
	
	TrackInfoFailure(Audio179527 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
