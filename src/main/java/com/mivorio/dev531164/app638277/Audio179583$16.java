package com.mivorio.dev531164.app638277;

final class Audio179583$16 implements MetadataTask.ResultListener {
    final /* synthetic */ Audio179583 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio179583$16(Audio179583 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onItemSelected(MetadataResult pickedMetadata) {
        Audio179583.access$3100(this.this$0, this.val$item, pickedMetadata);
    }

    @Override
    public final void onDialogResult(String html, int result) {
        // The listener keeps the html only for result codes -1 and -3 and ignores all other codes.
        if (result == -1 || result == -3) {
            this.this$0.lastBadHtml = html;
        }
    }
}
