/*
 * Fills the owner's track info fields from a metadata callback, with title and description from
 * the item and artist, album and genre from the metadata, then opens the track info dialog and
 * logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179526MetadataListener implements MetadataListener {
	
	private final Audio179526 owner;
	private final AudioItem item;
	Audio179526MetadataListener(Audio179526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		/* Dialog 3 is the progress dialog, dialog 2 shows the track info */
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Null metadata gives empty strings rather than nulls for artist, album and genre.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoGenre = metadata.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoReady = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", 
				"Show Track Info", 
				"MediaMetadata");
	}
}
