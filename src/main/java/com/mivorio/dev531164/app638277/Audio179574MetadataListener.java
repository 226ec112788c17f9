/*
 * Fills the owner's track info fields from the item and, when present, the metadata's artist,
 * album and year; null metadata leaves those three empty. It closes dialog 3 before opening dialog
 * 2, resets the scroll position and records an analytics event.
 */
package com.mivorio.dev531164.app638277;

/*
 * Callback that shows the track info dialog once the track's metadata has been read.
 */
final class Audio179574MetadataListener implements MetadataListener
{
	final Audio179574 owner;
	final AudioItem item;
	Audio179574MetadataListener(Audio179574 owner, AudioItem item)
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
