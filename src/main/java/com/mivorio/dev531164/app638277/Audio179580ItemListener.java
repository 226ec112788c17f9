package com.mivorio.dev531164.app638277;

/**
 * Stream lookup callback for one item. A result opens the info dialog through the owner, while an
 * error only records the html and opens nothing.
 */
final class Audio179580ItemListener implements MetadataTask.ResultListener {
	final Audio179580 owner;
	final AudioItem item;

	Audio179580ItemListener(Audio179580 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String html, int code) {
		// Only error codes -3 and -1 keep the stream URL; all other errors are ignored here.
		if (code == -3 || code == -1) {
			this.owner.lastBad7Html = html;
		}
	}

	@Override
	public void onResult(TrackMetadata2 result) {
		Audio179580.showTrackInfo(this.owner, this.item, result);
	}
}
