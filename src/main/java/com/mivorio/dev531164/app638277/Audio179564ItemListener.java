package com.mivorio.dev531164.app638277;

final class Audio179564ItemListener implements MetadataTask.ResultListener {

	final /* synthetic */ Audio179564 owner;
	final /* synthetic */ AudioItem item;
	
	Audio179564ItemListener(Audio179564 audio179564, AudioItem item2) {
		owner = audio179564;
		item = item2;
	}

	@Override
	public final void onResult(TrackMetadata2 mediaInfo) {
		owner.updateTrackInfo(item, mediaInfo);
	}
	
	@Override
	public final void onError(String description, int cacheState) {
		// Only error codes -3 and -1 record the stream URL; other codes leave it unchanged.
		if (cacheState == -3 || cacheState == -1) {
			owner.actualCacheDescription = description;
		}
	}
}
