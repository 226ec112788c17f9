package com.mivorio.dev531164.app638277;

/**
 * On successful retrieval, this closes dialog 3, fills the track info fields and shows dialog 2.
 */
final class Audio179555MetadataListener implements MetadataListener {
    final Audio179555 audio;
    final AudioItem audioItem;
	
	Audio179555MetadataListener(Audio179555 audio179555, AudioItem item) {
        audio = audio179555;
        audioItem = item;
	}

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with empty artist, album and genre fields.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoGenre = metadata.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // The comment field is always cleared, and the description comes from the item, not from
        // the metadata.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackInfoViews();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
