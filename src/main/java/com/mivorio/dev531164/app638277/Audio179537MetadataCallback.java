/*
 * Fills the owning activity's track-info fields from a metadata lookup result and opens the
 * track-info dialog. If the result is null, artist, album and year are left empty; title and
 * description always come from the AudioItem.
 */
package com.mivorio.dev531164.app638277;

final class Audio179537MetadataCallback implements MetadataListener {
    private final Audio179537 owner;
    private final AudioItem item;
    
    Audio179537MetadataCallback(final Audio179537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        owner.removeDialog(3);
        // The lookup is ended before the fields are filled and the dialog is shown.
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The "MediaMetadata" label separates this path from the error path in
        // Audio179537ShowInfoTask.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
