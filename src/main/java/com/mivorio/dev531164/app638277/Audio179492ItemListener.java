package com.mivorio.dev531164.app638277;

final class Audio179492ItemListener
    implements MetadataTask.ResultListener
{

    final Audio179492 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2)
    {
        owner.showTrackInfo(item, trackmetadata2);
    }

    /**
     * The stream URL is kept only for codes -3 and -1; other codes are ignored with nothing
     * recorded.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the stream URL.
        if (i == -3 || i == -1)
        {
            owner.lastBad7Html = s;
        }
    }

    /**
     * Binds the activity and track so the result is shown for the item that was requested.
     */
    Audio179492ItemListener(Audio179492 audio179492, AudioItem audioitem)
    {
        super();
        owner = audio179492;
        item = audioitem;
    }
}
