package com.mivorio.dev531164.app638277;

/**
 * Hands the loaded track info of an item to the activity, and keeps the stream URL of some errors
 */
final class Audio179523ItemListener implements MetadataTask.ResultListener {
    final Audio179523 owner;
    final AudioItem item;
    Audio179523ItemListener(final Audio179523 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (final TrackMetadata2 info) {
        // Formatting and showing the result is left to the owner's showTrackInfoDialog.
        owner.showTrackInfoDialog(item, info);
    }
    @Override
    public final void onError (final String html, final int code) {
        // Only the stream URLs of these two error codes are kept
        switch (code) {
            // Only these two codes keep their stream URL in lastBadHtml; other codes are ignored and
            // leave the earlier one in place.
            case -1:
            case -3:
                // There is no break, so the switch simply ends here. A case added below this one
                // would also run for -1 and -3.
                owner.lastBadHtml = html;
        }
    }
}
