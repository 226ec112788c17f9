package com.mivorio.dev531164.app638277;

import android.widget.Toast;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503ToastRunnable implements Runnable {
		Audio179503ToastRunnable(Audio179503 paramAudioActivity) {
			this.outer = paramAudioActivity;
		}

		final Audio179503 outer;

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
			 Toast.LENGTH_LONG).show();
		}
	}
