package com.mivorio.dev531164.app638277;

/**
 * Listener for a track's media info that forwards the result to the outer screen.
 */
final class Audio179557ItemListener implements MetadataTask.ResultListener {

    final Audio179557 owner;

    /**
     * The item is kept at construction, so each result is shown for the track whose lookup created
     * this listener.
     */
    Audio179557ItemListener(Audio179557 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 store the failing stream URL; any other code is ignored.
        if (code == -1 || code == -3)
            owner.lastBadHtml = html;

    }

    @Override
    public final void onResult(TrackMetadata2 pMediaInfo) {
        // Both result paths go through the owner; onError never shows anything and only records
        // the URL.
        owner.showTrackInfo(item, pMediaInfo);
    }

    final AudioItem item;
}
