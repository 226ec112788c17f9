package com.mivorio.dev531164.app638277;

/**
 * Handles the result of a metadata lookup for a single item.
 */
final class Audio179578ItemListener implements MetadataTask.ResultListener {
    final Audio179578 this$0;
    final AudioItem val$item;

    Audio179578ItemListener(Audio179578 audio179578, AudioItem audioItem) {
        this.this$0 = audio179578;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the failing stream URL in lastBadHtml; other errors are ignored.
        if ((reason == -3) || (reason == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
