package com.mivorio.dev531164.app638277;

final class Audio179537ResultListener implements MetadataTask.ResultListener {
	private final Audio179537 outer;
	private final AudioItem item;
	
	Audio179537ResultListener(final Audio179537 context, final AudioItem item) {
		this.outer = context;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 keep the stream URL on the activity; other codes are
		// ignored.
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
