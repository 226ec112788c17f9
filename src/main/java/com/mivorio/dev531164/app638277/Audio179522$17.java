package com.mivorio.dev531164.app638277;

/**
 * Fills the track info fields from the given metadata and shows the track info dialog.
 */
final class Audio179522$17 implements MetadataListener {
	final Audio179522 audio;
	final AudioItem item;

	Audio179522$17(final Audio179522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
		// Without metadata the artist, album and year are cleared so values from an earlier track
		// are not shown.
		if(metadata != null) {
			this.audio.trackArtist = metadata.artist;
			this.audio.trackAlbum = metadata.album;
			this.audio.trackYear = metadata.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}

		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
