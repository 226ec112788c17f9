package com.mivorio.dev531164.app638277;

/*
 * Shows the track info dialog without metadata
 */
final class Audio179567ErrorRunnable implements Runnable
{
	final Audio179567 activity;
	final AudioItem i;

	Audio179567ErrorRunnable(Audio179567 ma, AudioItem ai)
	{
		activity = ma;
		i = ai;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, then the fields are filled with the title and description
		// only, before dialog 2 opens.
		activity.removeDialog(3);
		activity.clearAllEditTextControls();
		activity.trackTitle = i.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = i.description;
		activity.enableEditTextControls();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
