package com.mivorio.dev531164.app638277;

final class Audio179511$16 implements MetadataTask.ResultListener {
    final Audio179511 audio;
    final AudioItem item;

    Audio179511$16(Audio179511 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo)
    {
        audio.getLastBad7Info(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the codes -3 and -1 store the stream URL; any other code leaves lastBad7Html
        // unchanged.
        if (i != -3 && i != -1)
            return;
        audio.lastBad7Html = s;
    }
}
