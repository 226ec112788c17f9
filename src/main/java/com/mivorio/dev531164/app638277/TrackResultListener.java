/*
 * Passes a successful metadata result to the owner's showTrackInfo together with the item. An
 * error only stores the returned HTML on the owner, and only for codes -3 and -1; other codes are
 * ignored.
 */
package com.mivorio.dev531164.app638277;

final class TrackResultListener implements MetadataTask.ResultListener {

	private final Audio179502 owner;
	private final AudioItem item;
	
	TrackResultListener(Audio179502 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two error codes keep the stream URL
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
