package com.mivorio.dev531164.app638277;

final class Audio179532$16 implements MetadataTask.ResultListener {
    final Audio179532 owner;
    final AudioItem item;
    
    Audio179532$16(Audio179532 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 mediainfo) {
        owner.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only for codes -3 and -1 is the stream URL kept in lastBadHtml; other errors are ignored here.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
