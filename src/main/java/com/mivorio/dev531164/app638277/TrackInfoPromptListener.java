package com.mivorio.dev531164.app638277;

/**
 * Hands the loaded track info of an item to the activity, and keeps the message of some errors
 */
final class TrackInfoPromptListener implements PromptDialog.ItemListener {
    final Audio179523 owner;
    final AudioItem item;
    TrackInfoPromptListener(final Audio179523 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded (final MediaInfo info) {
        owner.onTrackInfoPage(item, info);
    }
    @Override
    public final void onError (final String message, final int errorCode) {
        // Only the messages of these two error codes are kept
        switch (errorCode) {
            // Only these two codes keep their message in lastBadHtml; other codes are ignored and
            // leave the earlier message in place.
            case -1:
            case -3:
                owner.lastBadHtml = message;
        }
    }
}
