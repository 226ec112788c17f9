package com.mivorio.dev531164.app638277;

final class Audio179580ErrorRunnable implements Runnable {
	final Audio179580 this$0;
	final AudioItem item;

	Audio179580ErrorRunnable(Audio179580 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public void run() {
		// Same steps as a successful metadata load but leaves artist, album and year blank, so the
		// dialog still shows title and description.
		this.this$0.removeDialog(3);
		Audio179580.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio179580.bindTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
