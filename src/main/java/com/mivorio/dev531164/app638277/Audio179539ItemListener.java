package com.mivorio.dev531164.app638277;

/**
 * Receives the status-page result for a track's info and opens the track info view with it.
 */
final class Audio179539ItemListener implements MetadataTask.ResultListener {

    Audio179539ItemListener(Audio179539 audio179539, AudioItem item) {
        activity = audio179539;
        this.item = item;
    }

	@Override
	public final void onResult(TrackMetadata2 parsedInfo) {
        activity.showTrackInfo(item, parsedInfo);
	}

	@Override
	public final void onError(String badHtml, int errorType) {
		// Only error types -3 and -1 keep the stream URL on the activity; other errors are dropped.
		if ((errorType == -3) ||
			(errorType == -1)) {
			activity.lastBadHtml = badHtml;
		}
	}

	private final AudioItem item;
	private final Audio179539 activity;
}
