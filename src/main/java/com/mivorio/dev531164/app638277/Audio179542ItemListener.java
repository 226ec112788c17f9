package com.mivorio.dev531164.app638277;

/**
 * Keeps the item captured at construction, so a result is shown for the track that was asked
 * about, not for a later lookup.
 */
final class Audio179542ItemListener
		implements MetadataTask.ResultListener {
	final Audio179542 owner;
	final AudioItem item;

	Audio179542ItemListener(Audio179542 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 info) {
		owner.showTrackInfo(item, info);
	}

	// -3 and -1 are the error codes of a stream URL to remember as bad
	@Override
	public final void onError(String html, int code) {
		// Any other code leaves lastBadHtml unchanged.
		if (code != -3 && code != -1)
			return;
		else
			owner.lastBadHtml = html;
	}
}
