package com.mivorio.dev531164.app638277;

/**
 * Passes fetched track info on to its owner, and on some errors keeps the stream URL.
 */
final class Audio179527ItemListener implements MetadataTask.ResultListener {
	final AudioItem item;
	final Audio179527 owner;
	
	Audio179527ItemListener(Audio179527 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata2 trackInfo) {
		// Each result is handed on with the item it was fetched for, so the owner gets both
		// together.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String html, int code) {
		// Only error codes -3 and -1 keep the URL; any other error is dropped without notice.
		if (code == -3 || code == -1) {
			// Each matching error overwrites lastBadHtml, so only the most recent one is kept.
			owner.lastBadHtml = html;
		}
	}
}
