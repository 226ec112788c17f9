package com.mivorio.dev531164.app638277;

final class Audio179553_ItemListener implements PromptDialog.ItemListener {
    final Audio179553 outer;
    final AudioItem item;

    Audio179553_ItemListener(Audio179553 audioPlayer, AudioItem item1) {
        outer = audioPlayer;
        item = item1;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediainfo) {
        outer.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onClick(String text, int which) {
        // neutral or positive dialog button
        if (which == -3 || which == -1)
            outer.pendingName = text;
    }
}
