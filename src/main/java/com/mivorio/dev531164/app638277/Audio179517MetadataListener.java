/*
 * Turns a track metadata result into the owner's track-info state. It closes dialog 3, ends the
 * lookup, copies artist, album and genre from the result, takes title and description from the
 * item, clears the comment, and opens dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179517MetadataListener
implements MetadataListener {
    final Audio179517 owner;
    final AudioItem item;

    Audio179517MetadataListener(Audio179517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // A null result is handled like an empty one: the three tag fields are blanked and the
        // dialog still opens.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoGenre = trackMetadata.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
