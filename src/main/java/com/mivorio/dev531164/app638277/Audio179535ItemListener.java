package com.mivorio.dev531164.app638277;

// Receives the result of loading track info for an item
final class Audio179535ItemListener implements MetadataTask.ResultListener {

    final Audio179535 owner;
    final AudioItem item;

    Audio179535ItemListener(final Audio179535 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 info) {
        // On success the result goes straight to the owner, and the item ties it to the requested
        // track.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only types -3 and -1 keep the stream URL as lastBadHtml; other error types are ignored, and
        // no dialog is changed for them.
        switch (code) {
            case -3:
            case -1:
                // Each matching error overwrites the previous value, so earlier html is not kept.
                this.owner.lastBadHtml = html;
                break;
            default: // do nothing;
                break;
        }
    }

}
