package com.mivorio.dev531164.app638277;

final class Audio179564$16 implements MediaInfoLoader.ItemListener {

	final /* synthetic */ Audio179564 owner;
	final /* synthetic */ AudioItem item;
	
	Audio179564$16(Audio179564 audio179564, AudioItem item2) {
		owner = audio179564;
		item = item2;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		owner.updateTrackInfo(item, mediaInfo);
	}
	
	@Override
	public final void onCacheState(String description, int cacheState) {
		// Only cache states -3 and -1 record the description; other states leave it unchanged.
		if (cacheState == -3 || cacheState == -1) {
			owner.actualCacheDescription = description;
		}
	}
}
