package com.mivorio.dev531164.app638277;

/** Shows the track info dialog once the track metadata has been retrieved. */
final class Audio179506MetadataListener implements MetadataListener {

	private final Audio179506 audio;
	private final AudioItem item;

	Audio179506MetadataListener(Audio179506 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dismisses the progress dialog 3 before showing the track info dialog 2.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.tryClearDialogFocus();
		audio.trackInfoTitle = item.title;

		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared because metadata gives no Shoutcast field.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		audio.invalidateTrackInfoMenu();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
