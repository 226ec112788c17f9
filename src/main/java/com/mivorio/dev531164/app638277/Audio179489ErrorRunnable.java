package com.mivorio.dev531164.app638277;

final class Audio179489ErrorRunnable
				implements Runnable
{
    final Audio179489 this$0;
    final AudioItem val$item;

    Audio179489ErrorRunnable(Audio179489 audio179489, AudioItem audioitem)
    {
        this$0 = audio179489;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This path fills only the title and description and blanks the other fields. It still
        // shows dialog 2, and it is tracked as an error rather than as metadata.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoExtra = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
