package com.mivorio.dev531164.app638277;

/**
 * Passes stream status results for one audio item back to the activity.
 */
final class Audio179534$16
    implements MetadataTask.ResultListener
{
    final Audio179534 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 mediainfo)
    {
        activity.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the stream URL as lastBadHtml; every other code is
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.lastBadHtml = s;
            return;
        }
    }

    Audio179534$16(Audio179534 audio179534, AudioItem audioitem)
    {
        activity = audio179534;
        item = audioitem;
    }
}
