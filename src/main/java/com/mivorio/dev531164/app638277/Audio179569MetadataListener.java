/*
 * Receives a track's metadata, closes dialog 3, fills the owner's track-info fields from the
 * metadata and shows dialog 2. If the metadata is null, artist, album and year are set blank.
 */
package com.mivorio.dev531164.app638277;

final class Audio179569MetadataListener implements MetadataListener {
	private final AudioItem item;
	
	private final Audio179569 owner;
	
	Audio179569MetadataListener(Audio179569 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();

		// Uses the item's title when there is no metadata or its title is empty.
		owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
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
		// The description always comes from the item, even when metadata is present.
		owner.trackInfoDescription = this.item.description;
		// Runs before showDialog so the dialog opens scrolled to the top.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
