package com.mivorio.dev531164.app638277;

final class Audio179553_ItemListener implements MetadataTask.ResultListener {
    final Audio179553 outer;
    final AudioItem item;

    Audio179553_ItemListener(Audio179553 audioPlayer, AudioItem item1) {
        outer = audioPlayer;
        item = item1;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo) {
        outer.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String text, int which) {
        // error codes -3 and -1 keep the failing stream URL
        if (which == -3 || which == -1)
            outer.lastBadHtml = text;
    }
}
