/*
 * Fills the owner's track-info fields when a metadata lookup for an item finishes, then replaces
 * dialog 3 with dialog 2 and records an analytics event. Missing metadata or an empty title falls
 * back to the item's own values or to empty strings.
 */
package com.mivorio.dev531164.app638277;

final class Audio179587MetadataListener implements MetadataListener {
    final Audio179587 owner;
    final AudioItem item;
    
    Audio179587MetadataListener(final Audio179587 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        // A null result or an empty title keeps the item's title, so a title of "" shows
        // item.title.
        this.owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
