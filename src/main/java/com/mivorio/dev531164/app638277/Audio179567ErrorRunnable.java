/*
 * When the track info lookup fails, this runnable removes dialog 3, ends the lookup, fills the
 * owner's track fields from the item's title and description only, with artist, album, year and
 * shoutcast left empty, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

/*
 * Shows the track info dialog without metadata
 */
final class Audio179567ErrorRunnable implements Runnable
{
	final Audio179567 owner;
	final AudioItem item;

	Audio179567ErrorRunnable(Audio179567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	
		// The error label marks this path apart from the MediaMetadata path in
		// Audio179567MetadataListener.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
