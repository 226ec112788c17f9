package com.mivorio.dev531164.app638277;

/*
 * Receives the media info loaded for a track, or the error reported while loading it
 */
final class Audio179567ItemListener implements MetadataTask.ResultListener
{
	final Audio179567 activity;
	final AudioItem i;

	Audio179567ItemListener(Audio179567 ma, AudioItem ai)
	{
		activity = ma;
		i = ai;
	}

	@Override
	public final void onResult(TrackMetadata2 result)
	{
		activity.onTrackInfoLoaded(i, result);
	}

	@Override
	public final void onError(String details, int error)
	{
		// Only the error codes -3 and -1 keep the failing stream URL. Other errors are ignored.
		if (error == -3 || error == -1)
		{
			activity.lastBadHtml = details;
		}
	}
}
