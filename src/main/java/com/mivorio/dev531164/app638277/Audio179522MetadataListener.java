/*
 * Applies one item's metadata callback to an Audio179522 owner. It ends the pending lookup, fills
 * the track fields from the metadata and the item, and opens dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179522MetadataListener implements MetadataListener {
	final Audio179522 owner;
	final AudioItem item;

	Audio179522MetadataListener(final Audio179522 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		// The metadata's title wins only when metadata exists and that title is non-empty; in
		// every other case the item's own title is used.
		this.owner.trackTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
		if(metadata != null) {
			this.owner.trackArtist = metadata.artist;
			this.owner.trackAlbum = metadata.album;
			this.owner.trackYear = metadata.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}

		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
