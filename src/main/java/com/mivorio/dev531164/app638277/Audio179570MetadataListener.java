/*
 * Receives track metadata and fills the owner's track-info fields: title and description come from
 * the item, and artist, album and year come from the metadata. It then swaps dialog 3 for dialog 2
 * and records an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179570MetadataListener implements MetadataListener
{
	final Audio179570 owner;
	final AudioItem item;
	
	Audio179570MetadataListener (Audio179570 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata sets empty strings, not nulls, so the dialog fields always hold a string.
		if (trackMetadata != null)
		{
			this.owner.trackInfoArtist = trackMetadata.artist;
			this.owner.trackInfoAlbum = trackMetadata.album;
			this.owner.trackInfoYear = trackMetadata.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
