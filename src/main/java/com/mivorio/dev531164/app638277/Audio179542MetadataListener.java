/*
 * Turns one metadata callback into the owner's track-info fields and opens dialog 2 in place of
 * dialog 3. Title and description always come from the item, and details are always blank. Artist,
 * album and genre come from the metadata, or are blank when it is null.
 */
package com.mivorio.dev531164.app638277;

final class Audio179542MetadataListener
		implements MetadataListener {
	final Audio179542 owner;
	final AudioItem item;

	Audio179542MetadataListener(Audio179542 owner, AudioItem item) {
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
			owner.trackInfoGenre = metadata.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoDetails = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
