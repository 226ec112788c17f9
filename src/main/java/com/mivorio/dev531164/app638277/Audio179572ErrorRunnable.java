package com.mivorio.dev531164.app638277;

final class Audio179572ErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio179572 outer;

	Audio179572ErrorRunnable(Audio179572 arg1, AudioItem arg2){
		super();
		this.outer = arg1;
		this.item = arg2;
	}

	@Override
	public void run() {
		// Fallback when the track file cannot be opened: only the item's own title and description
		// are shown, and analytics records the error path.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoStrings();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.createTrackInfoIcon();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
