package com.mivorio.dev531164.app638277;

/**
 * Callback run when media metadata for an item is loaded. It swaps the progress dialog (id 3) for
 * the track info dialog (id 2).
 */
final class Audio179530$17 implements MetadataCallback
{
	final Audio179530 activity;
	final AudioItem item;

	Audio179530$17(Audio179530 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		Audio179530.access$4900(activity);
		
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
		Audio179530.access$4700(activity);
		// The flag is set before access$5200 and showDialog, which run after it here.
		activity.showingTrackInfo = true;
		Audio179530.access$5200(activity);
	
		activity.showDialog(2);
		
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
