package com.mivorio.dev531164.app638277;

import android.widget.Toast;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503ToastRunnable implements Runnable {
		Audio179503ToastRunnable(Audio179503 owner) {
			this.owner = owner;
		}

		final Audio179503 owner;

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast, so the two are not shown together.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, 
			 Toast.LENGTH_LONG).show();
		}
	}
