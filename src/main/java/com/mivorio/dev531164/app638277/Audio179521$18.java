package com.mivorio.dev531164.app638277;

final class Audio179521$18 implements Runnable {

	final Audio179521 activity;
	final AudioItem audioItem;
	
	Audio179521$18(Audio179521 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
			
	    activity.resetTrackInfo();
	    // Only the title and description are filled, and the other fields are blank.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = audioItem.description;
		
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		// The label marks this path as the asset-descriptor failure.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
