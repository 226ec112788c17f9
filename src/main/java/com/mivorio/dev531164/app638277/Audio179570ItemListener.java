package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio179570ItemListener implements MetadataTask.ResultListener
{
	final Audio179570 activity;
	final AudioItem item;
	
	Audio179570ItemListener (Audio179570 this$0, AudioItem val$item)
	{
		this.activity = this$0;
		this.item = val$item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 trackMetadata)
	{
		this.activity.postTrackInfo(this.item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int type)
	{
		// For error types -3 and -1, the failing stream URL is kept on the activity; other error types
		// are dropped.
		if (type == -3 || type == -1)
			this.activity.lastBadHtml = html;
	}
}
