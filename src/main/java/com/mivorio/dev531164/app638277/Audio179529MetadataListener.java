/*
 * Fills the owner's track-info fields once metadata arrives for an item, then shows dialog 2 and
 * logs an analytics event. Title and description always come from the item. Artist, album and year
 * come from the metadata, or become empty strings when it is null.
 */
package com.mivorio.dev531164.app638277;

final class Audio179529MetadataListener implements MetadataListener {
	
	private final Audio179529 owner;
	private final AudioItem item;
	
	Audio179529MetadataListener(Audio179529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();

		owner.trackInfoTitle = item.title;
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
		// The flag is set before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
