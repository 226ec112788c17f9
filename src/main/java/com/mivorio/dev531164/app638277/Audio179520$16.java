package com.mivorio.dev531164.app638277;

final class Audio179520$16 implements MetadataTask.ResultListener {
    final com.mivorio.dev531164.app638277.Audio179520
                       audio;
    final AudioItem                        item;

    Audio179520$16(final com.mivorio.dev531164.app638277.Audio179520 activity, final AudioItem ai) {
        audio = activity;
        item = ai;
    }

    @Override
    public final void onResult(final TrackMetadata2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
