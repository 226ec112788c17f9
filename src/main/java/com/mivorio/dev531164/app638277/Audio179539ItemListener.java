package com.mivorio.dev531164.app638277;

/**
 * Receives the parse result for a track's info and opens the track info view with it.
 */
final class Audio179539ItemListener implements com.mivorio.dev531164.app638277.PromptDialog.ItemListener {

    Audio179539ItemListener(Audio179539 audio179539, AudioItem item) {
        activity = audio179539;
        this.item = item;
    }

	@Override
	public final void onParsed(MediaInfo parsedInfo) {
        Audio179539.showTrackInfo(activity, item, parsedInfo);
	}

	@Override
	public final void onError(String badHtml, int errorType) {
		// Only error types -3 and -1 keep the bad HTML on the activity; other errors are dropped.
		if ((errorType == -3) ||
			(errorType == -1)) {
			activity.lastBadHtml = badHtml;
		}
	}

	private final AudioItem item;
	private final Audio179539 activity;
}
