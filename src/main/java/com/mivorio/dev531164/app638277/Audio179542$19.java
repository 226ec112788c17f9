package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179542$19
		implements Runnable {
	final Audio179542 outer;

	Audio179542$19(Audio179542 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
