/*
 * Runnable that ends the owner's pending track-info lookup and shows dialog 2 with only the item's
 * title and description. It blanks artist, album, year and shoutcast text, then logs the
 * asset-descriptor error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179522ErrorRunnable implements Runnable {
	final Audio179522 owner;
	final AudioItem item;

	Audio179522ErrorRunnable(final Audio179522 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
