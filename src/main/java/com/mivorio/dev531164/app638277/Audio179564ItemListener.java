package com.mivorio.dev531164.app638277;

/**
 * Forwards the lookup result for one item to the owner. onError shows nothing; at most it stores
 * the failing value.
 */
final class Audio179564ItemListener implements MetadataTask.ResultListener {

	final /* synthetic */ Audio179564 owner;
	final /* synthetic */ AudioItem item;
	
	Audio179564ItemListener(Audio179564 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 mediaInfo) {
		owner.updateTrackInfo(item, mediaInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 record the stream URL; other codes leave it unchanged.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
