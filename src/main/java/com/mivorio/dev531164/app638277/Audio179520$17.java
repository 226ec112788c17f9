package com.mivorio.dev531164.app638277;

final class Audio179520$17 implements com.mivorio.dev531164.app638277.MetadataListener {
    final com.mivorio.dev531164.app638277.Audio179520
                       audio;
    final AudioItem                        item;

    Audio179520$17(final com.mivorio.dev531164.app638277.Audio179520 activity, final AudioItem ai) {
        audio = activity;
        item = ai;
    }

    @Override
    public final void onMetadata(final TrackMetadata result) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared for this source.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
