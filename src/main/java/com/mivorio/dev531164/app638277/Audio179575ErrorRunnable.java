package com.mivorio.dev531164.app638277;

// Error reading AssetFileDescriptor - show the track info dialog without metadata
final class Audio179575ErrorRunnable implements Runnable {
    final Audio179575 audio;
	final AudioItem item;

    Audio179575ErrorRunnable(Audio179575 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	// Clears dialog 3 and earlier track info so values from a previous track are not shown.
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackTitle = item.title;
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackYear = "";
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	audio.loadBitmap();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
