/*
 * Fills the owner's track-info fields with only the item's title and URI, blanks the artist,
 * album, genre and current location, then swaps dialog 3 for dialog 2 and logs an analytics event
 * for the error case.
 */
package com.mivorio.dev531164.app638277;

final class Audio179564ErrorRunnable implements Runnable {
	final /* synthetic */ Audio179564 owner;
	final /* synthetic */ AudioItem item;

	Audio179564ErrorRunnable(Audio179564 owner, AudioItem item) {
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
		owner.trackInfoGenre = "";
		owner.trackInfoCurrentLocation = "";
		owner.trackInfoLocation = item.uri;
		owner.resetTrackInfoScroll();
		owner.trackInfoReady = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
