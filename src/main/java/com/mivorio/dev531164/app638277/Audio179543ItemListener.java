package com.mivorio.dev531164.app638277;

/**
 * Keeps the item captured at construction, so a result is shown for the track that was asked
 * about, not for a later lookup.
 */
final class Audio179543ItemListener implements MetadataTask.ResultListener {

	Audio179543ItemListener(Audio179543 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the failing stream URL; other errors are ignored.
		if(code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}

	}

	final Audio179543 owner;
	final AudioItem item;
}
