package com.mivorio.dev531164.app638277;

/**
 * Fills the track info fields from retrieved metadata and swaps the progress dialog for the info
 * dialog.
 */
final class Audio179537MetadataCallback implements MetadataListener {
    private final Audio179537 outer;
    private final AudioItem item;
    
    Audio179537MetadataCallback(final Audio179537 context, final AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // With no metadata the fields are blanked so values from a previous track are not shown.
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
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
