package com.mivorio.dev531164.app638277;

final class Audio179583ItemListener implements MetadataTask.ResultListener {
    final /* synthetic */ Audio179583 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio179583ItemListener(Audio179583 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 pickedMetadata) {
        this.this$0.showTrackInfo(this.val$item, pickedMetadata);
    }

    @Override
    public final void onError(String html, int result) {
        // The listener keeps the stream URL only for result codes -1 and -3 and ignores all other codes.
        if (result == -1 || result == -3) {
            this.this$0.lastBadHtml = html;
        }
    }
}
