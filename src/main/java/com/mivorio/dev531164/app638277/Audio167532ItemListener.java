package com.mivorio.dev531164.app638277;

final class Audio167532ItemListener
				implements MetadataTask.ResultListener
{
    final Audio167532 this$0;
    final AudioItem val$item;

    Audio167532ItemListener(Audio167532 audio167532, AudioItem audioitem)
    {
        this$0 = audio167532;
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
