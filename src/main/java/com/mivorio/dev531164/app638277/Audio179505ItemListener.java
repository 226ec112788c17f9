package com.mivorio.dev531164.app638277;

/**
 * Result listener bound to one item. Results go to showTrackInfo, and only some error codes update
 * lastBadHtml.
 */
final class Audio179505ItemListener implements MetadataTask.ResultListener
{
	final Audio179505 owner;
	final AudioItem item;

	Audio179505ItemListener(Audio179505 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the stream URL; any other error code is ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata2 info)
	{
		// The media info is handed back to the activity along with the item this listener was made
		// for.
		owner.showTrackInfo(item, info);
	}
}
