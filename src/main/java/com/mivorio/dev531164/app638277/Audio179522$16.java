package com.mivorio.dev531164.app638277;

/**
 * Receives the stream status-page result for one item and hands it to the owning Audio179522.
 */
final class Audio179522$16 implements MetadataTask.ResultListener {
	final Audio179522 audio;
	final AudioItem item;

	Audio179522$16(final Audio179522 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL; other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = html;
		}
	}
}
