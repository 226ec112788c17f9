package com.mivorio.dev531164.app638277;

final class Audio179537ResultListener implements MetadataTask.ResultListener {
	private final Audio179537 owner;
	private final AudioItem item;
	
	Audio179537ResultListener(final Audio179537 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int code) {
		switch (code) {
		// Only error codes -3 and -1 keep the stream URL on the activity; other codes are
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
