package com.mivorio.dev531164.app638277;

final class Audio179580MetadataListener implements MetadataListener {
	final Audio179580 this$0;
	final AudioItem item;

	Audio179580MetadataListener(Audio179580 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Closes dialog 3 before dialog 2 is shown with the track details.
		this.this$0.removeDialog(3);
		Audio179580.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			// Empty strings instead of null, so the bound views show blank fields when no metadata
			// was found.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio179580.bindTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
