package com.mivorio.dev531164.app638277;

/**
 * Connects MetadataTask to the owner. A result goes to showTrackInfo, and an error with code -1 or
 * -3 stores the failing URL as lastBadHtml.
 */
final class Audio179551ItemListener implements MetadataTask.ResultListener {
    final Audio179551 owner;
    final AudioItem item;

    Audio179551ItemListener(Audio179551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.mivorio.dev531164.app638277.MetadataTask.ResultListener
    public final void onResult(TrackMetadata2 mediaInfo) {
        this.owner.showTrackInfo(this.item, mediaInfo);
    }

    @Override // com.mivorio.dev531164.app638277.MetadataTask.ResultListener
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the failing stream URL; other error codes are dropped without notice.
        switch (code) {
            case -3:
            case -1:
                // Held on the activity so the stream is not asked again.
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
