/*
 * Metadata result listener for one item: a result goes to the owner's showTrackInfo together with
 * the item, and an error only records its HTML on the owner when the code is -3 or -1.
 */
package com.mivorio.dev531164.app638277;

final class Audio179573ItemListener implements MetadataTask.ResultListener {
    final Audio179573 owner;
    final AudioItem item;

    Audio179573ItemListener(Audio179573 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the track
        switch (code) {
            case -3:
            case -1: {
                owner.lastBad7Html = html;
            } break;
        }
    }
};
