package com.mivorio.dev531164.app638277;

/**
 * Fills the track info dialog fields from loaded metadata, using empty strings when none came
 * back.
 */
final class Audio179536MetadataListener implements MetadataListener {
    final Audio179536 outer;
    final AudioItem item;
    
    Audio179536MetadataListener(Audio179536 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dismisses the progress dialog and stops the timeout so it cannot fire after the result
        // is shown.
        outer.removeDialog(3);
        outer.cancelTimeoutHandler();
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.adLoadSequence();
        // Flag set before showing the dialog, which reads the fields assigned above.
        outer.showingTrackInfo = true;
        outer.showDialog(2); // TrackInfo Dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
