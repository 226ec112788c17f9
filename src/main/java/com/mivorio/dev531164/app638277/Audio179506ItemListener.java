package com.mivorio.dev531164.app638277;

/** This class implements the call-back for the MetadataTask. */
final class Audio179506ItemListener implements MetadataTask.ResultListener {
	private final Audio179506 audio;
	private final AudioItem item;

	Audio179506ItemListener(Audio179506 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String reason, int reqCode) {
		// Only the error codes -3 and -1 keep the message.
		if (reqCode != -3 && reqCode != -1) {
			return;
		}
		// Kept on the activity so it can be read after this callback returns.
		audio.lastBadHtml = reason;
	}

	@Override
	public final void onResult(TrackMetadata2 mediaInfo) {
		audio.showItemInfo(item, mediaInfo);
	}
}
