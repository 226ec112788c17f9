/*
 * Shows dialog 2 with only the item's title and description when no metadata is available, closing
 * dialog 3 first and logging the error case to analytics.
 */
package com.mivorio.dev531164.app638277;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio179527 owner;
	
	TrackInfoFallback(Audio179527 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.infoTitle = item.title;
		// Cleared so values from an earlier track are not shown.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
