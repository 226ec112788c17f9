/*
 * Passes the outcome of a metadata lookup for one audio item back to its owner: a result is shown
 * with the item it belongs to, and certain error codes store their HTML on the owner.
 */
package com.mivorio.dev531164.app638277;

final class Audio179520ItemListener implements MetadataTask.ResultListener {
    final com.mivorio.dev531164.app638277.Audio179520
                       owner;
    final AudioItem                        item;

    Audio179520ItemListener(final com.mivorio.dev531164.app638277.Audio179520 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the stream URL. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                // Each matching error overwrites the previous value, so the owner holds only the
                // most recent HTML.
                owner.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
