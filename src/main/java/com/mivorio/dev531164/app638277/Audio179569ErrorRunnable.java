/*
 * Handles a failed track-info lookup: closes dialog 3, fills the owner's track-info fields from
 * the item alone with the other fields blank, and shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179569ErrorRunnable implements Runnable {
	
	private final AudioItem item;
	
	private final Audio179569 owner;
	
	Audio179569ErrorRunnable(Audio179569 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// Records that the info was shown after an AssetFileDescriptor error.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
