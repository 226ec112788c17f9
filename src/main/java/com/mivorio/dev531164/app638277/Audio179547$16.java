package com.mivorio.dev531164.app638277;

final class Audio179547$16 implements PromptDialog.ItemListener {
    final Audio179547 owner;

    final AudioItem item;

    Audio179547$16(Audio179547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo metaData) {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onStatus(String scriptCommand, int value) {
        // Only the status values -3 and -1 record the script command as the last bad HTML; other
        // values are ignored.
        if (value == -3 || value == -1) {
            owner.lastBadHtml = scriptCommand;
        }
    }
}
