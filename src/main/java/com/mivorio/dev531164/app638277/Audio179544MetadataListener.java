/*
 * Fills the owner's track-info fields from the item and the received metadata, ends the lookup,
 * and replaces dialog 3 with dialog 2, then logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179544MetadataListener implements MetadataListener {
    final AudioItem item;
    final Audio179544 owner;

    Audio179544MetadataListener(final Audio179544 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // kept from an earlier item; the Shoutcast field is blanked either way.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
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
