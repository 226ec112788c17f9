package com.mivorio.dev531164.app638277;

/**
 * Fills the track info dialog from loaded metadata, using empty strings when no metadata came
 * back.
 */
final class Audio179546MetadataListener implements MetadataListener {

    final Audio179546 this$0;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is dismissed first so dialog 2 opens in its place.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = trackmetadata != null && trackmetadata.title.length() > 0 ? trackmetadata.title : item.title;
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resolveImageSrc();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179546MetadataListener(Audio179546 audio179546, AudioItem audioitem)
    {
        this$0 = audio179546;
        item = audioitem;
    }
}
