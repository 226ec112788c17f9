package com.mivorio.dev531164.app638277;

/**
 * Fills the track info fields from the loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio179567MetadataListener implements MetadataListener
{
	final Audio179567 activity;
	final AudioItem i;

	Audio179567MetadataListener(Audio179567 ma, AudioItem ai)
	{
		activity = ma;
		i = ai;
	}

	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		activity.removeDialog(3);
		activity.clearAllEditTextControls();
		
		activity.trackTitle = i.title;
		// With no metadata, the artist, album and year fields are cleared, so values from an
		// earlier track are not left behind.
		if(meta != null)
		{
			activity.trackArtist = meta.artist;
			activity.trackAlbum = meta.album;
			activity.trackYear = meta.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = i.description;
		activity.enableEditTextControls();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
