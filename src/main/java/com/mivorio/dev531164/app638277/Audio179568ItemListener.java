/*
 * Passes metadata task results to the owner: a result opens the track info dialog for this item,
 * while an error may only store its HTML on the owner.
 */
package com.mivorio.dev531164.app638277;

final class Audio179568ItemListener implements MetadataTask.ResultListener {

    final AudioItem item;
    final Audio179568 owner;

    Audio179568ItemListener(Audio179568 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo) {
        owner.showTrackInfoDialog(item, mediainfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the failing stream URL; every other code is ignored.
        switch (code)
        {
        default:
            return;

        case -1:
        case -3:
            owner.lastBadHtml = html;
            return;
        }
    }

}
