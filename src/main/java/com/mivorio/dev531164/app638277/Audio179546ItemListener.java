package com.mivorio.dev531164.app638277;

/**
 * Item listener for one audio item: passes resolved media info on to track info and keeps the
 * failing stream URL for error codes -1 and -3.
 */
final class Audio179546ItemListener implements MetadataTask.ResultListener {

    final Audio179546 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // The default case is listed first, but Java matches cases by value, so -1 and -3 still
        // reach the store below.
        switch(code)
        {
        default:
            // Other error codes are ignored and leave lastBadHtml as it was.
            return;

        case -1:
        case -3:
            owner.lastBadHtml = html;
            break;
        }
    }

    Audio179546ItemListener(Audio179546 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
