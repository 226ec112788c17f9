package com.mivorio.dev531164.app638277;

/**
 * Routes metadata lookup results for one item to its Audio179529.
 */
final class TrackLookupListener implements MetadataTask.ResultListener {
	private final Audio179529 owner;
	private final AudioItem item;
	
	TrackLookupListener(Audio179529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the stream URL in lastBad7Html; other failures are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBad7Html = html;
			break;
		}
	}
}
