package com.mivorio.dev531164.app638277;

final class Audio179542$16
		implements MetadataTask.ResultListener {
	final Audio179542 outer;
	final AudioItem item;

	Audio179542$16(Audio179542 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 mediainfo) {
		outer.showTrackInfo(item, mediainfo);
	}

	// -3 and -1 are the error codes of a stream URL to remember as bad
	@Override
	public final void onError(String s, int i) {
		// Any other code leaves promptText unchanged.
		if (i != -3 && i != -1)
			return;
		else
			outer.promptText = s;
	}
}
