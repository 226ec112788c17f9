package com.mivorio.dev531164.app638277;

final class Audio179508ItemListener implements MetadataTask.ResultListener
{
    private final Audio179508 activity;
    private final AudioItem item;

    Audio179508ItemListener(Audio179508 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the stream URL; any other error code is dropped without
        // notice.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBad7Html = html;
                break;
        }
    }
}
