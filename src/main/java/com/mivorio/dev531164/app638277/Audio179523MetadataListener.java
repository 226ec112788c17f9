/*
 * Fills the owner's track-info fields when metadata arrives, taking title and description from the
 * item and artist, album and year from the metadata, then swaps dialog 3 for dialog 2 and logs
 * where the info came from.
 */
package com.mivorio.dev531164.app638277;

/**
 Shows the track info dialog from the item's metadata, or with empty fields when there is none
 */
final class Audio179523MetadataListener implements MetadataListener {
    final Audio179523 owner;
    final AudioItem item;
    Audio179523MetadataListener(final Audio179523 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata mediaMetadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings in place of the three metadata
        // fields.
        if (mediaMetadata != null) {
            owner.trackInfoArtist = mediaMetadata.artist;
            owner.trackInfoAlbum = mediaMetadata.album;
            owner.trackInfoYear = mediaMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared in both cases, because this path never supplies a Shoutcast value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
