package com.mivorio.dev531164.app638277;

final class Audio179572MetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio179572 outer;

	Audio179572MetadataListener(Audio179572 arg1, AudioItem arg2){
		super();
		this.outer = arg1;
		this.item = arg2;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is closed and fresh track info is built before dialog 2 is shown, so no values
		// from an earlier track remain.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoStrings();
		this.outer.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.createTrackInfoIcon();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
