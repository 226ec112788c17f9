/*
 * Callback that closes dialog 3, ends the lookup and fills the owner's track info fields from the
 * item and the received metadata, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

/** Shows the track info dialog once the track metadata has been retrieved. */
final class Audio179506MetadataListener implements MetadataListener {

	private final Audio179506 owner;
	private final AudioItem item;

	Audio179506MetadataListener(Audio179506 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;

		// Null metadata still opens the dialog, with only the item's own title and description
		// filled in.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
