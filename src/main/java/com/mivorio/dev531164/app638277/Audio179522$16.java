package com.mivorio.dev531164.app638277;

/**
 * Receives the result of a metadata prompt for one item and hands it to the owning Audio179522.
 */
final class Audio179522$16 implements PromptDialog.ItemListener {
	final Audio179522 audio;
	final AudioItem item;

	Audio179522$16(final Audio179522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		Audio179522.access$3100(this.audio, this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = html;
		}
	}
}
