/*
 * Receives metadata for an AudioItem and shows it as track info: it closes dialog 3, ends the
 * lookup, fills the owner's track-info fields, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179551MetadataListener implements MetadataListener {
    final Audio179551 owner;
    final AudioItem item;

    Audio179551MetadataListener(Audio179551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.mivorio.dev531164.app638277.MetadataListener
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        // A null metadata object or an empty title falls back to the item's title; for example,
        // metadata with title "" shows item.title.
        this.owner.trackInfoTitle = trackMetadata != null && trackMetadata.title.length() > 0 ? trackMetadata.title : this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank and the description always comes from the item,
        // whatever the metadata holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
