/*
 * Fills the owner's track-info fields from a TrackMetadata result and opens dialog 2, after
 * removing dialog 3 and calling endTrackInfoLookup. The title prefers a non-empty metadata title
 * and falls back to the item's title when the metadata is null or its title has length zero.
 * Artist, album and year are blank for null metadata, and the description always comes from the
 * item.
 */
package com.mivorio.dev531164.app638277;

final class Audio179578MetadataListener implements MetadataListener {
    final Audio179578 owner;
    final AudioItem item;

    Audio179578MetadataListener(Audio179578 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();

        this.owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;

        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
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
