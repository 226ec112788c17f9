package com.mivorio.dev531164.app638277;

// Receives the result of loading track info for an item
final class TrackInfoItemListener implements ItemLoader.ItemListener {

    final Audio179535 owner;
    final AudioItem item;

    TrackInfoItemListener(final Audio179535 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(final MediaInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onItemError(final String reason, final int type) {
        // Only types -3 and -1 keep the reason as lastBadHtml; other error types are ignored, and
        // no dialog is changed for them.
        switch (type) {
            case -3:
            case -1:
                this.owner.lastBadHtml = reason;
                break;
            default: // do nothing;
                break;
        }
    }

}
