/*
 * Turns a metadata callback for one audio item into the owner's track-info display. It closes
 * dialog 3, ends the lookup and fills the owner's track-info fields from the item and the
 * metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179536MetadataListener implements MetadataListener {
    final Audio179536 owner;
    final AudioItem item;
    
    Audio179536MetadataListener(Audio179536 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so no values from an earlier
        // track remain in those fields.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path; title and description come from the
        // item itself.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2); // TrackInfo Dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
