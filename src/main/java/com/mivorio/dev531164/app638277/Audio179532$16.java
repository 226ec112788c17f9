package com.mivorio.dev531164.app638277;

final class Audio179532$16 implements PromptDialog.ItemListener {
    final Audio179532 owner;
    final AudioItem item;
    
    Audio179532$16(Audio179532 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediainfo) {
        Audio179532.access$3100(owner, item, mediainfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only for codes -3 and -1 is the text kept in lastBadHtml; other errors are ignored here.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
