package com.mivorio.dev531164.app638277;

/**
 * Item listener for one audio item: passes resolved media info on to track info and keeps the
 * failing stream URL for error codes -1 and -3.
 */
final class Audio179546ItemListener implements MetadataTask.ResultListener {

    final Audio179546 this$0;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 mediainfo)
    {
        this$0.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            // Other error codes are ignored and leave lastBadHtml as it was.
            return;

        case -1:
        case -3:
            this$0.lastBadHtml = s;
            break;
        }
    }

    Audio179546ItemListener(Audio179546 audio179546, AudioItem audioitem)
    {
        this$0 = audio179546;
        item = audioitem;
    }
}
