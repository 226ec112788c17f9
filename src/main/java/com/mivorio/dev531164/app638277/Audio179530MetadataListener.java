/*
 * Callback that receives a track's metadata, closes dialog 3 on its owner, ends the pending
 * lookup, and fills the owner's track-info fields. Title and description come from the item, and
 * artist, album and year come from the metadata. When the metadata is null those three are blank,
 * and shoutcast is always blank. It then resets the scroll, shows dialog 2 and logs an event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179530MetadataListener implements MetadataListener
{
	final Audio179530 owner;
	final AudioItem item;

	Audio179530MetadataListener(Audio179530 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		
		owner.trackInfoTitle = item.title;
				
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";						
		}						
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
	
		owner.showDialog(2);
		
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
