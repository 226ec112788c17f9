package com.mivorio.dev531164.app638277;

/**
 * Receives the result of a live-stream metadata lookup for one item. How a result or a failure is
 * shown is left to the owner.
 */
final class Audio179561ItemListener implements MetadataTask.ResultListener {
    final Audio179561 owner;
    final AudioItem item;


    Audio179561ItemListener(Audio179561 owner, AudioItem item)
    {
        this.owner = owner;
       this.item = item;

    }

    /**
     * Only error codes -3 and -1 keep the stream URL as the one that failed; other failures leave
     * the field unchanged.
     */
    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackMetadata2 info)
    {
        // The stream status is handed to the activity to show with the item.
        owner.showTrackInfo(item, info);
    }
}
