package com.mivorio.dev531164.app638277;

/**
 * Receives the status-page result for a track's info and opens the track info view with it.
 */
final class Audio179539ItemListener implements MetadataTask.ResultListener {

    Audio179539ItemListener(Audio179539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(TrackMetadata2 parsedInfo) {
        owner.showTrackInfo(item, parsedInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error types -3 and -1 keep the stream URL on the activity; other errors are dropped.
		if ((code == -3) ||
			(code == -1)) {
			owner.lastBadHtml = html;
		}
	}

	private final AudioItem item;
	private final Audio179539 owner;
}
