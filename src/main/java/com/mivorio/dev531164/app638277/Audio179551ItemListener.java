package com.mivorio.dev531164.app638277;

final class Audio179551ItemListener implements MetadataTask.ResultListener {
    final Audio179551 this$0;
    final AudioItem val$item;

    Audio179551ItemListener(Audio179551 audio179551, AudioItem audioItem) {
        this.this$0 = audio179551;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev531164.app638277.MetadataTask.ResultListener
    public final void onResult(TrackMetadata2 mediaInfo) {
        Audio179551 audio179551 = this.this$0;
        audio179551.showTrackInfo(this.val$item, mediaInfo);
    }

    @Override // com.mivorio.dev531164.app638277.MetadataTask.ResultListener
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 keep the failing stream URL; other error codes are dropped without notice.
        switch (statusCode) {
            case -3:
            case -1:
                Audio179551 audio179551 = this.this$0;
                // Held on the activity so the stream is not asked again.
                audio179551.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
