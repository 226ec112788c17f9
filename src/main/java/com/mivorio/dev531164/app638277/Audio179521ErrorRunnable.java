/*
 * Runnable that ends the owner's pending track-info lookup and shows its dialog 2 from the item's
 * own title and description alone. It also resets the info scroll and logs the asset-descriptor
 * error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179521ErrorRunnable implements Runnable {

	final Audio179521 owner;
	final AudioItem item;
	
	Audio179521ErrorRunnable(Audio179521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
			
	    owner.endTrackInfoLookup();
	    // Only the title and description are filled, and the other fields are blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
