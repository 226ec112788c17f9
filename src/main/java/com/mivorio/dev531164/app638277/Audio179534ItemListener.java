package com.mivorio.dev531164.app638277;

/**
 * Passes stream status results for one audio item back to the activity.
 */
final class Audio179534ItemListener
    implements MetadataTask.ResultListener
{
    final Audio179534 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata2 info)
    {
        // On success the item and result go straight to the owner. This listener sets no fields
        // itself.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the stream URL as lastBadHtml; every other code is
        // ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            // Each matching error overwrites the previous value, so only the latest html is kept.
            owner.lastBadHtml = html;
            return;
        }
    }

    Audio179534ItemListener(Audio179534 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
