package com.mivorio.dev531164.app638277;

/**
 * Result callback for a MetadataTask that was started for one item.
 */
final class Audio179508ItemListener implements MetadataTask.ResultListener
{
    private final Audio179508 owner;
    private final AudioItem item;

    Audio179508ItemListener(Audio179508 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        // The captured item goes along, so the dialog shows the track the lookup began with.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only status codes -3 and -1 keep the stream URL; any other error code is dropped without
        // notice.
        switch (code) {
            case -3:
            case -1:
                owner.lastBad7Html = html;
                break;
        }
    }
}
