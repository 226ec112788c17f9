/*
 * Listener that moves a track's metadata into the owner's track-info fields and then shows dialog
 * 2. A null result falls back to blank artist, album and year. Title and description always come
 * from the item itself, whatever the metadata holds.
 */
package com.mivorio.dev531164.app638277;

final class Audio179582MetadataListener implements MetadataListener {
    final Audio179582 owner;
    final AudioItem item;

    Audio179582MetadataListener(Audio179582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audio179582.endTrackInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast text is blanked on both paths, so text left by an earlier live-stream
        // lookup never shows beside file metadata.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio179582.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
