package com.mivorio.dev531164.app638277;

/**
 * Fills the track info dialog from metadata, or with blank fields when none was returned.
 */
final class Audio179557MetadataListener implements MetadataListener {

    final Audio179557 outer;

    Audio179557MetadataListener(Audio179557 audio179557, AudioItem item) {
        outer = audio179557;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown in its place.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream text is always cleared, because this listener never sets it from the metadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
