package com.mivorio.dev531164.app638277;

final class Audio179544MetadataListener implements MetadataListener {
    final AudioItem item;
    final Audio179544 audio;

    Audio179544MetadataListener(final Audio179544 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the track info fields from the metadata and shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared because it does not come from file metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
