/*
 * Fills the owner activity's track-info fields from the audio item alone, leaving artist, album,
 * year and shoutcast blank. It then removes dialog 3, shows dialog 2 and records an analytics
 * event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179570ErrorRunnable implements Runnable
{
	final Audio179570 owner;
	final AudioItem item;
	
	Audio179570ErrorRunnable(Audio179570 owner, AudioItem item)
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
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
