package com.mivorio.dev531164.app638277;

final class Audio179520$18 implements java.lang.Runnable {
    final com.mivorio.dev531164.app638277.Audio179520
                       audio;
    final AudioItem                        item;

    Audio179520$18(final com.mivorio.dev531164.app638277.Audio179520 activity, final AudioItem ai) {
        audio = activity;
        item = ai;
    }

    @Override
    public final void run() {
        // A fallback used when the file descriptor could not be read. It shows dialog 2 with only
        // the title and description.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The analytics label records that the details came from the error path.
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
