package com.mivorio.dev531164.app638277;

final class Audio179568ErrorRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio179568 outer;

    Audio179568ErrorRunnable(Audio179568 a, AudioItem audioitem)
    {
        outer = a;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the metadata path with all metadata fields blank, used when metadata could
        // not be read.
        outer.removeDialog(3);
        outer.destroyTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label tells this fallback apart from a normal metadata result.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
