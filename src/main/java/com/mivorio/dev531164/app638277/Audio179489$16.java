package com.mivorio.dev531164.app638277;

final class Audio179489$16
				implements PromptDialog.ItemListener
{
    final Audio179489 this$0;
    final AudioItem val$item;

    Audio179489$16(Audio179489 audio179489, AudioItem audioitem)
    {
        this$0 = audio179489;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(MediaInfo mediainfo)
    {
        // The item and its media info are handed back to the activity.
        Audio179489.access$3100(this$0, val$item, mediainfo);
    }

    @Override
    public final void onItemFailed(String s, int i)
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
