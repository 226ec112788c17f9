package com.mivorio.dev531164.app638277;

/**
 * Callback run when media metadata for an item is loaded. It swaps the progress dialog (id 3) for
 * the track info dialog (id 2).
 */
final class Audio179530$17 implements MetadataListener
{
	final Audio179530 activity;
	final AudioItem item;

	Audio179530$17(Audio179530 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;
				
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			// Empty strings rather than null are used when no metadata arrives, so the dialog
			// shows blank fields.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";						
		}						
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
		
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
