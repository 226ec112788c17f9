package com.mivorio.dev531164.app638277;

final class Audio179497MetadataListener
    implements MetadataListener {
        final AudioItem item;
        final Audio179497 this$0;

    Audio179497MetadataListener(Audio179497 audio179497, AudioItem audioitem) {
        this$0 = audio179497;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and shows dialog 2 with the loaded details. Missing metadata shows blanks
     * instead of leaving values from an earlier track.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This field is always cleared, because metadata loaded here never fills it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
