/*
 * Shows the track info dialog with only the item's own title and description after the metadata
 * could not be read: it closes dialog 3, clears artist, album, year and shoutcast, opens dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179574ErrorRunnable implements Runnable
{
	final Audio179574 owner;
	final AudioItem item;
	Audio179574ErrorRunnable(Audio179574 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
