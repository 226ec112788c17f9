package com.mivorio.dev531164.app638277;

final class Audio179580ItemListener implements MetadataTask.ResultListener {
	final Audio179580 this$0;
	final AudioItem item;

	Audio179580ItemListener(Audio179580 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public void onError(String string, int httpStatusCode) {
		// Only error codes -3 and -1 keep the stream URL; all other errors are ignored here.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			this.this$0.lastBad7Html = string;
		}
	}

	@Override
	public void onResult(TrackMetadata2 result) {
		Audio179580.showTrackInfo(this.this$0, this.item, result);
	}
}
