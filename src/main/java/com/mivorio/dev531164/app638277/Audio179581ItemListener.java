package com.mivorio.dev531164.app638277;

final class Audio179581ItemListener implements MetadataTask.ResultListener
{
	final Audio179581 outer;

	Audio179581ItemListener(Audio179581 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 mediainfo)
	{
		outer.showTrackInfo(item, mediainfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -1 and -3 keep the failing stream URL; any other value is
		// ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}

	final AudioItem item;
}
