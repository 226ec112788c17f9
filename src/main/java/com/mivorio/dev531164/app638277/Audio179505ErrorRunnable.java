/*
 * After an asset file descriptor error, ends the owner's lookup, fills the track info from the
 * item's title and description alone and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179505ErrorRunnable implements Runnable
{
	final Audio179505 owner;
	final AudioItem item;

	Audio179505ErrorRunnable(Audio179505 owner, AudioItem item)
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
