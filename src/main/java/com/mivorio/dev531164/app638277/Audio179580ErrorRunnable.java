/*
 * Posted to a handler when an item's track info can't be read, this falls back to the item's own
 * data. It removes dialog 3, ends the owner's lookup, fills the title and description from the
 * item, blanks the other fields, resets scroll, shows dialog 2 and logs an error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179580ErrorRunnable implements Runnable {
	final Audio179580 owner;
	final AudioItem item;

	Audio179580ErrorRunnable(Audio179580 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Audio179580.endTrackInfoLookup(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio179580.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
