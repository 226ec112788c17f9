package com.mivorio.dev531164.app638277;

/**
 * Forwards one item's metadata result to the owner. Errors never open a dialog; they only store
 * text.
 */
final class Audio179583ItemListener implements MetadataTask.ResultListener {
    final Audio179583 owner;
    final AudioItem item;

    Audio179583ItemListener(Audio179583 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 pickedMetadata) {
        // The item travels with the result.
        this.owner.showTrackInfo(this.item, pickedMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // The listener keeps the stream URL only for result codes -1 and -3 and ignores all other codes.
        if (code == -1 || code == -3) {
            this.owner.lastBadHtml = html;
        }
    }
}
