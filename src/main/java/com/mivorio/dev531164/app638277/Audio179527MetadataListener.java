/*
 * Handles the metadata lookup result for one item: closes dialog 3, fills the owner's track-info
 * fields and shows dialog 2, then logs an analytics event. Title and description come from the
 * item; artist, album and year come from the metadata.
 */
package com.mivorio.dev531164.app638277;

final class Audio179527MetadataListener implements MetadataListener
{
	final Audio179527 owner;
	final AudioItem item;
	
	Audio179527MetadataListener(Audio179527 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.infoTitle = item.title;
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			// A null result empties these fields so values from a previous track are not shown.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
