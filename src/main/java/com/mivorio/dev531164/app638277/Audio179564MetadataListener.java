/*
 * When metadata for an item arrives, closes dialog 3, ends the lookup, copies the item's title and
 * URI and the metadata's artist, album and genre into the owner's fields, marks them ready and
 * shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179564MetadataListener implements MetadataListener {
	final /* synthetic */ Audio179564 owner;
	final /* synthetic */ AudioItem item;

	Audio179564MetadataListener(Audio179564 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoGenre = metadata.genre;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoCurrentLocation = "";
		owner.trackInfoLocation = item.uri;
		owner.resetTrackInfoScroll();
		owner.trackInfoReady = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
