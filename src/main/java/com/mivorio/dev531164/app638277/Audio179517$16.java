package com.mivorio.dev531164.app638277;

/**
 * Dialog listener bound to one AudioItem; media info goes back to the owning Audio179517.
 */
final class Audio179517$16
implements PromptDialog.ItemListener {
    final Audio179517 this$0;
    final AudioItem item;

    Audio179517$16(Audio179517 audio179517, AudioItem audioItem) {
        this.this$0 = audio179517;
        this.item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        Audio179517.access$3100(this.this$0, this.item, mediaInfo);
    }

    @Override
    public final void onTextEntered(String text, int which) {
        // Only the neutral (-3) and positive (-1) buttons keep the entered text
        if (which == -3 || which == -1) {
            this.this$0.enteredText = text;
        }
    }
}
