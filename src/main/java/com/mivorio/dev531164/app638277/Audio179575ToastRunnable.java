package com.mivorio.dev531164.app638277;

import android.widget.Toast;

// Error; show a toast that track information is not available
final class Audio179575ToastRunnable implements Runnable {
    final Audio179575 owner;

    Audio179575ToastRunnable(Audio179575 owner) {
		this.owner = owner;
	}
	
    @Override
    public final void run() {
		// The progress dialog goes first, then the failure is reported in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
