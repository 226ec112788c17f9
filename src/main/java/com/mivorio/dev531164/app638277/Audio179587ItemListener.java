package com.mivorio.dev531164.app638277;

/**
 * Listener that shows stream info for one audio item, or keeps the failing HTML for codes -3 and
 * -1.
 */
final class Audio179587ItemListener implements MetadataTask.ResultListener {
    final Audio179587 owner;
    final AudioItem item;
    
    Audio179587ItemListener(final Audio179587 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata2 streamInfo) {
        // The result is shown for the item this listener was made for, whatever the owner shows
        // now.
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case -3:
            case -1: {
                // Cases -3 and -1 fall through to default, which does nothing, so other codes
                // discard the failing URL.
                this.owner.lastBadHtml = html;
            }
            // Any other code leaves lastBadHtml as it was.
            default: {}
        }
    }
}
