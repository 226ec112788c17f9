package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179580ToastRunnable implements Runnable {
	final Audio179580 this$0;

	Audio179580ToastRunnable(Audio179580 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		// Closes dialog 3 before the long toast says track info could not be fetched.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
