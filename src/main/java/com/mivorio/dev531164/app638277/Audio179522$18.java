package com.mivorio.dev531164.app638277;

/**
 * Shows the track info dialog with only the item's title and description when its metadata could
 * not be read.
 */
final class Audio179522$18 implements Runnable {
	final Audio179522 audio;
	final AudioItem item;

	Audio179522$18(final Audio179522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackTitle = this.item.title;
		// The metadata fields are cleared so values from an earlier track are not shown.
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
