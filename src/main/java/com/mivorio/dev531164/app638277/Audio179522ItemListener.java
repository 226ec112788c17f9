package com.mivorio.dev531164.app638277;

/**
 * Receives the stream status-page result for one item and hands it to the owning Audio179522.
 */
final class Audio179522ItemListener implements MetadataTask.ResultListener {
	final Audio179522 owner;
	final AudioItem item;

	Audio179522ItemListener(final Audio179522 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		// The owner formats and shows the result. This listener holds nothing beyond the owner and
		// the item.
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the stream URL; other errors are ignored.
		if(code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
