/*
 * Copies artist, album and genre from a metadata result into the owner's track-info fields, takes
 * title and description from the item, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179555MetadataListener implements MetadataListener {
    final Audio179555 owner;
    final AudioItem item;
	
	Audio179555MetadataListener(Audio179555 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with those three fields set to empty strings
        // instead of null.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoGenre = metadata.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        // The shoutcast field is always cleared, and the description comes from the item, not from
        // the metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
