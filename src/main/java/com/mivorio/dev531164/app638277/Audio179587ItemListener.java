package com.mivorio.dev531164.app638277;

/**
 * Listener that shows stream info for one audio item, or keeps the failing HTML for codes -3 and
 * -1.
 */
final class Audio179587ItemListener implements MetadataTask.ResultListener {
    final Audio179587 this$0;
    final AudioItem val$audioItem;
    
    Audio179587ItemListener(final Audio179587 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final TrackMetadata2 streamInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                // Cases -3 and -1 fall through to default, which does nothing, so other codes
                // discard the failing URL.
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
