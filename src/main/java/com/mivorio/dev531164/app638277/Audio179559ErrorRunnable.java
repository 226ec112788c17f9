package com.mivorio.dev531164.app638277;

/**
 * Fallback that shows track info with only the item's title and description when the metadata
 * lookup fails.
 */
final class Audio179559ErrorRunnable implements Runnable
{
	final Audio179559 outer;
	final AudioItem item;
	
	Audio179559ErrorRunnable(Audio179559 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run()
	{
		outer.removeDialog(0x00000003);
		
		outer.buildPlayList();

        outer.trackInfoTitle = item.title;
		// Metadata fields are cleared so that no values from the previous track remain.
		outer.trackInfoArtist = "";
        outer.trackInfoAlbum  = "";
        outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";		
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(0x00000002);			

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
