package com.mivorio.dev531164.app638277;

/**
 * Stream lookup callback for one item. A result opens the info dialog through the owner, while an
 * error only records the html and shows nothing.
 */
final class Audio179581ItemListener implements MetadataTask.ResultListener
{
	final Audio179581 owner;

	Audio179581ItemListener(Audio179581 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 mediaInfo)
	{
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only error codes -1 and -3 keep the failing stream URL; any other value is
		// ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	final AudioItem item;
}
