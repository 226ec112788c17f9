package com.mivorio.dev531164.app638277;

final class Audio179511$16 implements PromptDialog.ItemListener {
    final Audio179511 audio;
    final AudioItem item;

    Audio179511$16(Audio179511 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediainfo)
    {
        audio.getLastBad7Info(item, mediainfo);
    }

    @Override
    public final void onPromptResult(String s, int i)
    {
        // Only the results -3 and -1 store the prompt text; any other result leaves lastBad7Html
        // unchanged.
        if (i != -3 && i != -1)
            return;
        audio.lastBad7Html = s;
    }
}
