package com.mivorio.dev531164.app638277;

/**
 * Result callback for a metadata fetch started for one audio item.
 */
final class Audio179530$16 implements MetadataTask.ResultListener
{
	final Audio179530 activity;
	final AudioItem item;

	Audio179530$16(Audio179530 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{	
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String httpString, int errorCode)
	{
		// The stream URL is kept only for error codes -3 and -1. Other errors are dropped silently.
		if (errorCode == -3 ||
			errorCode == -1)
		{
			activity.lastBadHtml = httpString;
		}
	}
}
