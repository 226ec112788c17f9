package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio179555ItemListener implements MetadataTask.ResultListener {
    final Audio179555 owner;
    final AudioItem item;

    Audio179555ItemListener(Audio179555 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 track) {
        // The item is fixed when the listener is built, so each result is paired with the item
        // whose lookup produced it.
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep their stream URL; other error codes are ignored here.
        if (code == -3 || code == -1) {
            // A later matching error overwrites any earlier value.
            owner.lastBadHtml = html;
        }
    }
}
