package com.mivorio.dev531164.app638277;

/** This class implements the call-back for the PromptDialog. */
final class TrackInfoItemListener implements PromptDialog.ItemListener {
	private final Audio179506 audio;
	private final AudioItem item;

	TrackInfoItemListener(Audio179506 audio, AudioItem item) {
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
	public final void onInfoLoaded(MediaInfo mediaInfo) {
		audio.showItemInfo(item, mediaInfo);
	}
}
