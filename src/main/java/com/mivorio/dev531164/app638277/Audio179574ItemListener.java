package com.mivorio.dev531164.app638277;

/*
 * Callback used by MetadataTask when the metadata for the given track has been
 * read or an error occurs.
 */
final class Audio179574ItemListener implements MetadataTask.ResultListener
{
	final Audio179574 audio;
	final AudioItem item;
	Audio179574ItemListener(Audio179574 paramAudio179574, AudioItem paramAudioItem)
	{
		this.audio = paramAudio179574;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		// Passes the read metadata for this item back to the activity.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String context, int statusCode)
	{
		// Only status codes -3 and -1 record the context as the last bad track info; other codes
		// are ignored.
		if ((statusCode == -3) || (statusCode == -1))
		{
			audio.lastBadTrackInfo = context;
		}
	}
}
