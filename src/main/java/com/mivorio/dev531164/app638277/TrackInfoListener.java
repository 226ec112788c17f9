package com.mivorio.dev531164.app638277;

final class TrackInfoListener implements MetadataTask.ResultListener {

    final Audio179499 activity;
    final AudioItem track;

    TrackInfoListener(Audio179499 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onResult(TrackMetadata2 mediaInfo) {
        activity.showTrackInfo(track, mediaInfo);
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 are remembered
        if (code != -3 && code != -1) {
            return;
        }
        activity.lastBadHtml = message;
    }

}
