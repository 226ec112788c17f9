/*
 * Receives a metadata task's outcome for one item: a result goes to owner.showTrackInfo with that
 * item, and some errors record their html string in owner.lastBadHtml.
 */
package com.mivorio.dev531164.app638277;

final class Audio179489ItemListener
				implements MetadataTask.ResultListener
{
    final Audio179489 owner;
    final AudioItem item;

    Audio179489ItemListener(Audio179489 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        // Codes other than -3 and -1 return with nothing stored.
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
