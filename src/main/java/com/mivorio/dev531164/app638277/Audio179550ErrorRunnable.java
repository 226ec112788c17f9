/*
 * Fills the owner's track fields from the audio item alone, closes dialog 3, opens dialog 2 and
 * logs an analytics event marked as an error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179550ErrorRunnable
implements Runnable
{
	final Audio179550 owner;
	final AudioItem item;
	
	Audio179550ErrorRunnable(Audio179550 owner, AudioItem item)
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
		// No metadata was read, so these fields are cleared.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
