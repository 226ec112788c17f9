/*
 * Ends a track-info lookup with the metadata received for an item. It removes dialog 3, copies the
 * metadata into the owner's track-info fields, resets the scroll, shows dialog 2 and records an
 * analytics event; with null metadata it uses the item's title and blank artist, album and year.
 */
package com.mivorio.dev531164.app638277;

final class Audio179543MetadataListener implements MetadataListener {

	Audio179543MetadataListener(Audio179543 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		// An empty metadata title falls back to the item's title, but artist, album and year are
		// still copied from non-null metadata as given.
		this.owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
		if(metadata != null) {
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

	final Audio179543 owner;
	final AudioItem item;
}
