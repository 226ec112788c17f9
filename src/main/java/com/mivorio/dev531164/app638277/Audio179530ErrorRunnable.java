/*
 * Runnable that, when run, closes dialog 3 on its owner, ends the owner's pending lookup, and
 * fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * blanked. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179530ErrorRunnable implements Runnable
{
	final Audio179530 owner;
	final AudioItem item;

	Audio179530ErrorRunnable(Audio179530 owner, AudioItem item)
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
		
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
