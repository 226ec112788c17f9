package com.mivorio.dev531164.app638277;

/**
 * Result listener bound to one item. A successful result goes to showTrackInfo, and an error can
 * only update lastBad7Html.
 */
final class Audio179492ItemListener
    implements MetadataTask.ResultListener
{

    final Audio179492 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 info)
    {
        // Every result is forwarded with the stored item, so the dialog always describes the item
        // that was requested.
        owner.showTrackInfo(item, info);
    }

    /**
     * The stream URL is kept only for codes -3 and -1; other codes are ignored with nothing
     * recorded.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Only these error codes keep the stream URL.
        if (code == -3 || code == -1)
        {
            owner.lastBad7Html = html;
        }
    }

    /**
     * Binds the activity and track so the result is shown for the item that was requested.
     */
    Audio179492ItemListener(Audio179492 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
