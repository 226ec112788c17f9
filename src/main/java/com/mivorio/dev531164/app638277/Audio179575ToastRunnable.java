package com.mivorio.dev531164.app638277;

import android.widget.Toast;

// Error; show a toast that track information is not available
final class Audio179575ToastRunnable implements Runnable {
    final Audio179575 audio;

    Audio179575ToastRunnable(Audio179575 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
