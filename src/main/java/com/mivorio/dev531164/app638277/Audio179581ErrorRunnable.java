/*
 * Runs on the handler after the owner's lookup fails. It removes dialog 3 and ends the lookup,
 * then shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * trackInfoShoutcast, and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179581ErrorRunnable implements Runnable
{
	final Audio179581 owner;

	Audio179581ErrorRunnable(Audio179581 owner, AudioItem item)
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

	final AudioItem item;
}
