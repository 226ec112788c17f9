package com.mivorio.dev531164.app638277;

final class Audio179489ItemListener
				implements MetadataTask.ResultListener
{
    final Audio179489 this$0;
    final AudioItem val$item;

    Audio179489ItemListener(Audio179489 audio179489, AudioItem audioitem)
    {
        this$0 = audio179489;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo)
    {
        // The item and its media info are handed back to the activity.
        this$0.showTrackInfo(val$item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the failed item; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.lastFailedItem = s;
            break;
        }
    }
}
