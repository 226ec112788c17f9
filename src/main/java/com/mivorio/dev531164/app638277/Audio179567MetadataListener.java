/*
 * Called with the metadata retrieved for a track, this listener removes dialog 3 and ends the
 * lookup, then fills the owner's track fields. The title and description come from the item, and
 * artist, album and year come from the metadata when it exists. It then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179567MetadataListener implements MetadataListener
{
	final Audio179567 owner;
	final AudioItem item;

	Audio179567MetadataListener(Audio179567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		
		owner.trackTitle = item.title;
		// Null metadata gives empty strings rather than nulls, which matches the error path in
		// Audio179567ErrorRunnable.
		if(meta != null)
		{
			owner.trackArtist = meta.artist;
			owner.trackAlbum = meta.album;
			owner.trackYear = meta.year;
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
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
