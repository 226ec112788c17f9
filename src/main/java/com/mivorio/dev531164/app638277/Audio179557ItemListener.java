package com.mivorio.dev531164.app638277;

/**
 * Listener for a track's media info that forwards the result to the outer screen.
 */
final class Audio179557ItemListener implements MetadataTask.ResultListener {

    final Audio179557 outer;

    Audio179557ItemListener(Audio179557 audio179557, AudioItem item) {
        outer = audio179557;
        this.item = item;
    }

    @Override
    public final void onError(String pMessage, int pCode) {
        // Only codes -1 and -3 store the failing stream URL; any other code is ignored.
        if (pCode == -1 || pCode == -3)
            outer.lastBadHtml = pMessage;

    }

    @Override
    public final void onResult(TrackMetadata2 pMediaInfo) {
        outer.showTrackInfo(item, pMediaInfo);
    }

    final AudioItem item;
}
