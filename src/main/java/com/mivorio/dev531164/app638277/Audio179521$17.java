package com.mivorio.dev531164.app638277;

final class Audio179521$17 implements MetadataListener {

	final Audio179521 activity;
	final AudioItem audioItem;
	
	Audio179521$17(Audio179521 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before the info dialog 2 is shown.
		activity.removeDialog(3);
			
	    activity.resetTrackInfo();

		activity.trackInfoTitle = audioItem.title;

		if (null != metadata) {
		  activity.trackInfoArtist = metadata.artist;
		  activity.trackInfoAlbum = metadata.album;
		  activity.trackInfoYear = metadata.year;
		} else {
		  // Without metadata the fields are blanked so values from an earlier track are not shown.
		  activity.trackInfoArtist = "";
		  activity.trackInfoAlbum = "";
		  activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = audioItem.description;
		
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
