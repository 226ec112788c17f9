package com.mivorio.dev531164.app638277;

/**
 * Fallback when an asset file descriptor cannot be read. It shows track info with only the item's
 * own title and description.
 */
final class Audio179530$18 implements Runnable
{
	final Audio179530 activity;
	final AudioItem item;

	Audio179530$18(Audio179530 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";				
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
		
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
