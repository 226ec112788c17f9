package com.mivorio.dev531164.app638277;

/**
 * Passes a lookup result to owner.showTrackInfo. On an error it keeps the stream URL only for
 * codes -1 and -3.
 */
final class Audio179550ItemListener
implements MetadataTask.ResultListener
{
	final Audio179550 owner;
	final AudioItem item;
	
	Audio179550ItemListener(Audio179550 owner, AudioItem item)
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
		// Only error codes -1 and -3 store the stream URL. All other codes are ignored.
		if (code != -1 && code != -3)
		{
			return;
		}
		// This only stores the URL. Checking it is left to the owner.
		owner.lastBadHtml = html;
	}
}
