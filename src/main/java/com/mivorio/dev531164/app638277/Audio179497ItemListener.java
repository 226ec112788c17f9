package com.mivorio.dev531164.app638277;

final class Audio179497ItemListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio179497 this$0;

    Audio179497ItemListener(Audio179497 audio179497, AudioItem audioitem) {
        this$0 = audio179497;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only -3 and -1 record the stream URL; every other code is ignored.
        switch (i) {
            case -2:
            case 0:
            default:
                break;

            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
        }
    }
}
