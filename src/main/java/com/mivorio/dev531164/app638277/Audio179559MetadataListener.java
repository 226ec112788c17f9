/*
 * Shows track info for the item when metadata arrives. Title and description come from the item,
 * and artist, album and year come from the metadata, or are blank when it is null, before dialog 3
 * is swapped for dialog 2 and an analytics event is logged.
 */
package com.mivorio.dev531164.app638277;

final class Audio179559MetadataListener implements MetadataListener
{
	final Audio179559 owner;
	final AudioItem item;
	
	Audio179559MetadataListener(Audio179559 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata)
	{					
		owner.removeDialog(0x00000003);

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
			// No metadata - no can do.
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum  = "";
	        owner.trackInfoYear   = "";	        			
		}
		
		// Cleared on both branches, so no value from an earlier lookup remains in this field.
		owner.trackInfoShoutcast = "";		
        owner.trackInfoDescription = item.description;
			        
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(0x00000002);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
