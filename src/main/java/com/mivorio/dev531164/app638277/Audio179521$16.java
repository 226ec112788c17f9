package com.mivorio.dev531164.app638277;

final class Audio179521$16 implements MetadataTask.ResultListener {

	final Audio179521 activity;
	final AudioItem audioItem;
	
	Audio179521$16(Audio179521 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 metadata) {
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only codes -3 and -1 keep the stream URL.
		if (status != -3 && status != -1) {
			return;
		}
		// Keeps the text for later use by the activity.
		activity.lastBad7Html = html;
	}

}
