package com.mivorio.dev531164.app638277;

/**
 * Ties one item to a metadata lookup, so the result reaches the owner together with the item it
 * was requested for.
 */
final class Audio179511ItemListener implements MetadataTask.ResultListener {
    final Audio179511 owner;
    final AudioItem item;

    Audio179511ItemListener(Audio179511 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo)
    {
        owner.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only the codes -3 and -1 store the stream URL; any other code leaves lastBad7Html
        // unchanged.
        if (code != -3 && code != -1)
            return;
        owner.lastBad7Html = html;
    }
}
