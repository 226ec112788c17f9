/*
 * Takes the metadata found for an item and copies it, with the item's title and description, into
 * the owner's track fields, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179550MetadataListener
implements MetadataListener
{
	final Audio179550 owner;
	final AudioItem item;
	
	Audio179550MetadataListener(Audio179550 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (metadata != null)
		{
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
