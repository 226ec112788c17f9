package com.mivorio.dev531164.app638277;

/**
 * Sends metadata results to the owning screen and keeps the returned HTML for the status codes -3
 * and -1.
 */
final class TrackInfoResultListener implements MetadataTask.ResultListener {
	private final AudioItem item;
	
	private final Audio179569 owner;
	
	TrackInfoResultListener(Audio179569 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Other status codes leave the last stored HTML as it was.
		if (statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = html;
	}
}
