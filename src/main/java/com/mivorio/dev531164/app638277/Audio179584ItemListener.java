package com.mivorio.dev531164.app638277;

/**
 * Passes fetched track info to the activity for display.
 */
final class Audio179584ItemListener implements MetadataTask.ResultListener
{
    final Audio179584 owner;
    final AudioItem item;

    Audio179584ItemListener(final Audio179584 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 result)
    {
        // Failures never reach this method; they go to onError.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int code)
    {
        // Only error codes -3 and -1 keep the failing stream URL as the activity's lastBadHtml; other codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            // A later -3 or -1 error replaces any value stored earlier; values are not kept in a
            // list.
            owner.lastBadHtml = html;
        }
    }
}
