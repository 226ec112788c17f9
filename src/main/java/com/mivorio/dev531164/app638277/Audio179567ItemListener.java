package com.mivorio.dev531164.app638277;

/*
 * Receives the media info loaded for a track, or the error reported while loading it
 */
final class Audio179567ItemListener implements MetadataTask.ResultListener
{
	final Audio179567 owner;
	final AudioItem item;

	Audio179567ItemListener(Audio179567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 result)
	{
		// The result is passed on with the item it was requested for, so the owner knows which
		// track it belongs to.
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only the error codes -3 and -1 keep the failing stream URL. Other errors are ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
