package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be read.
 */
final class Audio179522$19 implements Runnable {
	final Audio179522 audio;

	Audio179522$19(final Audio179522 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
