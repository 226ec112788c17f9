/*
 * Fills the owner's track info fields from a finished metadata read for one item, then closes
 * dialog 3, opens dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179505MetadataListener implements MetadataListener
{
	final Audio179505 owner;
	final AudioItem item;

	Audio179505MetadataListener(Audio179505 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Null metadata empties artist, album and year so no earlier track's values show.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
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
