package com.mivorio.dev531164.app638277;

/**
 * Fills the track info dialog from metadata, or with blank fields when none was returned.
 */
final class Audio179557$17 implements MetadataListener {

    final Audio179557 outer;

    Audio179557$17(Audio179557 audio179557, AudioItem item) {
        outer = audio179557;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown in its place.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.title = item.title;
        if (metadata != null) {
            outer.artist = metadata.artist;
            outer.album = metadata.album;
            outer.genre = metadata.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // The composer is always cleared, because this listener never sets it from the metadata.
        outer.composer = "";
        outer.path = item.path;
        outer.showTrackInfoFields();
        outer.infoPending = true;
        outer.resetDialogState();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
