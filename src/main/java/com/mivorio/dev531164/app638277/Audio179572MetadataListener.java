/*
 * Turns a metadata callback for one item into the owner's track-info display: it ends the lookup,
 * fills the fields, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179572MetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio179572 owner;

	Audio179572MetadataListener(Audio179572 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the display, with artist, album and year as empty strings
		// while title and description come from the item.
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
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
