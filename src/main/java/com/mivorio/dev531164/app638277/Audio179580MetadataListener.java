/*
 * Receives tag metadata for an item and shows it in the owner's track-info dialog. It removes
 * dialog 3 and ends the lookup first. The title and description always come from the item. Artist,
 * album and year come from the metadata, or are blank when it is null. trackInfoShoutcast is
 * cleared, scroll resets, dialog 2 is shown and an event is logged.
 */
package com.mivorio.dev531164.app638277;

final class Audio179580MetadataListener implements MetadataListener {
	final Audio179580 owner;
	final AudioItem item;

	Audio179580MetadataListener(Audio179580 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		Audio179580.endTrackInfoLookup(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio179580.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
