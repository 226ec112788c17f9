package com.mivorio.dev531164.app638277;

/**
 * Track info fallback when the file descriptor could not be read: shows only the item's own title
 * and description.
 */
final class Audio179546ErrorRunnable
    implements Runnable {

    final Audio179546 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resolveImageSrc();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio179546ErrorRunnable(Audio179546 audio179546, AudioItem audioitem)
    {
        this$0 = audio179546;
        item = audioitem;
    }
}
