/*
 * Fills the owner's track-info fields from the item alone, with artist, album, genre and details
 * blank. It then replaces dialog 3 with dialog 2 and logs an event under the AssetFileDescriptor
 * error label.
 */
package com.mivorio.dev531164.app638277;

final class Audio179542ErrorRunnable
		implements Runnable {
	final Audio179542 owner;
	final AudioItem item;

	Audio179542ErrorRunnable(Audio179542 owner, AudioItem item) {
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
		owner.trackInfoDetails = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
