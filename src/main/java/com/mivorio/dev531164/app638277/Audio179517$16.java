package com.mivorio.dev531164.app638277;

/**
 * Stream status listener bound to one AudioItem; the status goes back to the owning Audio179517.
 */
final class Audio179517$16
implements MetadataTask.ResultListener {
    final Audio179517 this$0;
    final AudioItem item;

    Audio179517$16(Audio179517 audio179517, AudioItem audioItem) {
        this.this$0 = audio179517;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 mediaInfo) {
        this.this$0.showTrackInfo(this.item, mediaInfo);
    }

    @Override
    public final void onError(String text, int which) {
        // Only the error codes -3 and -1 keep the stream URL
        if (which == -3 || which == -1) {
            this.this$0.enteredText = text;
        }
    }
}
