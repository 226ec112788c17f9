package com.mivorio.dev531164.app638277;

/**
 * Relays stream status-page results to the owner activity.
 */
final class Audio179571ItemListener implements MetadataTask.ResultListener {
    final Audio179571 owner;
    final AudioItem item;

    Audio179571ItemListener(Audio179571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the failing stream URL on the owner; any other code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
