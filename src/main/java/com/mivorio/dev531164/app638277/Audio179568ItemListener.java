package com.mivorio.dev531164.app638277;

final class Audio179568ItemListener implements MetadataTask.ResultListener {

    final AudioItem item;
    final Audio179568 outer;

    Audio179568ItemListener(Audio179568 audio179568, AudioItem audioitem) {
        this.outer = audio179568;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo) {
        outer.showTrackInfoDialog(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the failing stream URL; every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -1:
        case -3:
            // Stored on the outer activity for later use; nothing is shown here.
            outer.lastBadHtml = s;
            return;
        }
    }

}
