/*
 * Fills the owner's track-info fields from the item alone, with title and description kept and the
 * other fields blanked, then closes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179572ErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio179572 owner;

	Audio179572ErrorRunnable(Audio179572 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// Empty strings overwrite whatever an earlier lookup left in these fields.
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
}
