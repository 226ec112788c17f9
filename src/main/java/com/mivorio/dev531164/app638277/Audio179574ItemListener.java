package com.mivorio.dev531164.app638277;

/*
 * Callback used by MetadataTask when the metadata for the given track has been
 * read or an error occurs.
 */
final class Audio179574ItemListener implements MetadataTask.ResultListener
{
	final Audio179574 owner;
	final AudioItem item;
	/**
	 * Keeps the activity and the item that was asked about, so a result or error can be tied back
	 * to that one item.
	 */
	Audio179574ItemListener(Audio179574 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		// Passes the read metadata for this item back to the activity.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only status codes -3 and -1 record the context as the last bad track info; other codes
		// are ignored.
		if ((code == -3) || (code == -1))
		{
			owner.lastBadTrackInfo = html;
		}
	}
}
