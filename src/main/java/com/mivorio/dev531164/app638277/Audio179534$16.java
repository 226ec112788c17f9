package com.mivorio.dev531164.app638277;

/**
 * Passes media info results for one audio item back to the activity.
 */
final class Audio179534$16
    implements MediaInfoLoader.ItemListener
{
    final Audio179534 activity;
    final AudioItem item;

    @Override
    public final void onSelection(MediaInfo mediainfo)
    {
        Audio179534.access$3100(activity, item, mediainfo);
    }

    @Override
    public final void onResultPath(String s, int i)
    {
        // Only result codes -3 and -1 keep the returned text as lastBadHtml; every other code is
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
