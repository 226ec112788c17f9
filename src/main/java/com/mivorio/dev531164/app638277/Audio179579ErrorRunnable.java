/*
 * Runnable that closes dialog 3, ends the track-info lookup, shows dialog 2 with only the item's
 * title and description, and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179579ErrorRunnable implements Runnable
{
	final Audio179579 owner;
	final AudioItem item;
	
	Audio179579ErrorRunnable(Audio179579 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// Blanking these shared owner fields keeps values left over from an earlier track out of
		// the dialog.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
