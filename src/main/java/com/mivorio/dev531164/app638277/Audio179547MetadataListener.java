/*
 * Shows a track's metadata in the owner's track-info dialog. Dialog 3 is removed, title and
 * description come from the item, artist, album and year come from the metadata, and dialog 2 is
 * shown.
 */
package com.mivorio.dev531164.app638277;

final class Audio179547MetadataListener implements MetadataListener {
    final Audio179547 owner;

    final AudioItem item;

    Audio179547MetadataListener(Audio179547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        //noinspection deprecation
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
