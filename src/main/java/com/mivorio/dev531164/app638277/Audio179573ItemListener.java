package com.mivorio.dev531164.app638277;

final class Audio179573ItemListener implements MetadataTask.ResultListener {
    final Audio179573 audio;
    final AudioItem item;

    Audio179573ItemListener(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void onResult(final TrackMetadata2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String track, int error) {
        // Only these error codes keep the track
        switch (error) {
            case -3:
            case -1: {
                audio.lastBad7Html = track;
            } break;
        }
    }
};
