/*
 * Metadata callback that closes dialog 3 and ends the track-info lookup, then opens dialog 2 with
 * the item's title and description and the result's artist, album and year, and logs an analytics
 * event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179579MetadataListener implements MetadataListener
{
	final Audio179579 owner;
	final AudioItem item;
	
	Audio179579MetadataListener(Audio179579 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result)
	{
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with these three fields blanked rather than kept
		// from a prior track.
		if (result != null)
		{
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;

		} else
		{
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
