/*
 * Ends a track-info lookup on the fallback path logged as an AssetFileDescriptor error. It removes
 * dialog 3, fills the owner's track-info fields from the item's own title and description, blanks
 * the other fields, shows dialog 2 and records the analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179543ErrorRunnable implements Runnable {

	Audio179543ErrorRunnable(Audio179543 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio179543 owner;
	final AudioItem item;
}
