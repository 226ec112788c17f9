/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then closes dialog 3, opens dialog 2 and records an analytics event. The fields are
 * set before showDialog so that the dialog can read the new values.
 */
package com.mivorio.dev531164.app638277;

final class Audio179559ErrorRunnable implements Runnable
{
	final Audio179559 owner;
	final AudioItem item;
	
	Audio179559ErrorRunnable(Audio179559 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(0x00000003);
		
		owner.endTrackInfoLookup();

        owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
        owner.trackInfoAlbum  = "";
        owner.trackInfoYear   = "";
		owner.trackInfoShoutcast = "";		
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(0x00000002);			

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
