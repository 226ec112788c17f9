package com.mivorio.dev531164.app638277;

/**
 * Passes fetched track info to the activity for display.
 */
final class Audio179584ItemListener implements MetadataTask.ResultListener
{
    final Audio179584 activity;
    final AudioItem val$item;

    Audio179584ItemListener(final Audio179584 activity, final AudioItem item)
    {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 result)
    {
        activity.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(final String title, final int urlIndex)
    {
        // Only error codes -3 and -1 keep the failing stream URL as the activity's lastBadHtml; other codes are
        // ignored.
        if (urlIndex == -3 || urlIndex == -1)
        {
            activity.lastBadHtml = title;
        }
    }
}
