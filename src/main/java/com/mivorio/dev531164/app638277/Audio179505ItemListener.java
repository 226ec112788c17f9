package com.mivorio.dev531164.app638277;

final class Audio179505ItemListener implements MetadataTask.ResultListener
{
	final Audio179505 outer;
	final AudioItem item;

	Audio179505ItemListener(Audio179505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the stream URL; any other error code is ignored.
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata2 info)
	{
		// The media info is handed back to the activity along with the item this listener was made
		// for.
		outer.showTrackInfo(item, info);
	}
}
