/*
 * Takes the retrieved metadata, removes dialog 3, ends the owner's lookup, fills the track fields
 * and shows dialog 2, then logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

/** Shows the track info dialog with the retrieved metadata */
final class Audio179575MetadataListener implements MetadataListener {
    final Audio179575 owner;
	final AudioItem item;

    Audio179575MetadataListener(Audio179575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	owner.removeDialog(3);
    	owner.endTrackInfoLookup();
		owner.trackTitle = item.title;
		// Title and description always come from the item; with null metadata, artist, album and
		// year become empty strings.
		if (metadata != null) {
        	owner.trackArtist = metadata.artist;
        	owner.trackAlbum = metadata.album;
        	owner.trackYear = metadata.year;
		} else {
	    	owner.trackArtist = "";
	    	owner.trackAlbum = "";
	    	owner.trackYear = "";
		}
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
