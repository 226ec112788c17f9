/*
 * Fills the owner's track-info fields from a metadata lookup result and shows dialog 2, after
 * removing dialog 3 and ending the lookup. Title and description always come from the item. A null
 * metadata leaves artist, album and year empty instead of null.
 */
package com.mivorio.dev531164.app638277;

final class Audio179557MetadataListener implements MetadataListener {

    final Audio179557 owner;

    Audio179557MetadataListener(Audio179557 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream text is always cleared, because this listener never sets it from the metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
