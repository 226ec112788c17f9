package com.mivorio.dev531164.app638277;

final class Audio179542$16
		implements PromptDialog.ItemListener {
	final Audio179542 outer;
	final AudioItem item;

	Audio179542$16(Audio179542 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediainfo) {
		Audio179542.access$3100(outer, item, mediainfo);
	}

	// -3 and -1 are the neutral and positive dialog buttons
	@Override
	public final void onButtonClicked(String s, int i) {
		// Any other button leaves promptText unchanged.
		if (i != -3 && i != -1)
			return;
		else
			outer.promptText = s;
	}
}
