package com.mivorio.dev531164.app638277;

final class Audio167532MetadataListener
				implements MetadataListener
{

    final Audio167532 this$0;
    final AudioItem val$item;

    Audio167532MetadataListener(Audio167532 audio167532, AudioItem audioitem)
    {
        this$0 = audio167532;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = val$item.title;
        // Without metadata, artist, album and year are blanked so that no values from an earlier
        // track remain.
        if (trackmetadata != null)
        {
            this$0.infoArtist = trackmetadata.artist;
            this$0.infoAlbum = trackmetadata.album;
            this$0.infoYear = trackmetadata.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        // trackInfoReady is set before showDialog(2), so the dialog is built with the fields
        // filled in above.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
