package com.mivorio.dev531164.app638277;

final class TrackInfoItemListener implements MediaInfoLoader.ItemListener {
    final Audio179573 audio;
    final AudioItem item;

    TrackInfoItemListener(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void onMediaInfo(final MediaInfo info) {
        audio.showMediaInfo(item, info);
    }

    @Override
    public final void onError(String track, int error) {
        // Only these error codes keep the track
        switch (error) {
            case -3:
            case -1: {
                audio.failedTrack = track;
            } break;
        }
    }
};
