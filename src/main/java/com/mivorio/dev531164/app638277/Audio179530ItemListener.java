package com.mivorio.dev531164.app638277;

/**
 * Result callback for a metadata fetch started for one audio item.
 */
final class Audio179530ItemListener implements MetadataTask.ResultListener
{
	final Audio179530 owner;
	final AudioItem item;

	Audio179530ItemListener(Audio179530 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{	
		// showTrackInfo clears the owner's pending lookup and hands the dialog switch to the
		// owner's handler.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// The stream URL is kept only for error codes -3 and -1. Other errors are dropped silently.
		if (code == -3 ||
			code == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
