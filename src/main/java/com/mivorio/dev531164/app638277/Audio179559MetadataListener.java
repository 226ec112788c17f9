package com.mivorio.dev531164.app638277;

/**
 * Shows the track info dialog after a metadata lookup, filling the fields from the item when
 * metadata is missing.
 */
final class Audio179559MetadataListener implements MetadataListener
{
	final Audio179559 outer;
	final AudioItem item;
	
	Audio179559MetadataListener(Audio179559 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata)
	{					
		// The dialog with id 3 is closed before the dialog with id 2 is shown.
		outer.removeDialog(0x00000003);

		outer.buildPlayList();
		
        outer.trackInfoTitle = item.title;
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
	        outer.trackInfoAlbum = metadata.album;
	        outer.trackInfoYear = metadata.year;
		}
		else
		{
			// No metadata - no can do.
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum  = "";
	        outer.trackInfoYear   = "";	        			
		}
		
		outer.trackInfoShoutcast = "";		
        outer.trackInfoDescription = item.description;
			        
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(0x00000002);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
