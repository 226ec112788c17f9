package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio179570ItemListener implements MetadataTask.ResultListener
{
	final Audio179570 owner;
	final AudioItem item;
	
	Audio179570ItemListener (Audio179570 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 trackMetadata)
	{
		// The owner receives the item with the result, so it knows which track the metadata
		// belongs to.
		this.owner.postTrackInfo(this.item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// For error types -3 and -1, the failing stream URL is kept on the activity; other error types
		// are dropped.
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = html;
	}
}
