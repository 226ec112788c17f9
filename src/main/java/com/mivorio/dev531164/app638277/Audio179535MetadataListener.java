/*
 * Handles a metadata result for an item: it closes dialog 3, ends the lookup, fills the owner's
 * track-info fields and opens dialog 2, logging an analytics event. Null metadata leaves artist,
 * album and year empty, so the dialog still opens with the item's own title and description.
 */
package com.mivorio.dev531164.app638277;

final class Audio179535MetadataListener implements MetadataListener {

    final Audio179535 owner;
    final AudioItem item;

    Audio179535MetadataListener(final Audio179535 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This source gives no stream information, so the stream field is cleared in both cases.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
