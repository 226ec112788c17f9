/*
 * Applies one item's metadata callback to the owner. It ends the pending lookup, stores the item's
 * title and description plus any metadata fields, clears the shoutcast text and shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179521MetadataListener implements MetadataListener {

	final Audio179521 owner;
	final AudioItem item;
	
	Audio179521MetadataListener(Audio179521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
			
	    owner.endTrackInfoLookup();

		owner.trackInfoTitle = item.title;

		// A null metadata blanks artist, album and year instead of leaving the previous track's
		// values in place.
		if (null != metadata) {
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
