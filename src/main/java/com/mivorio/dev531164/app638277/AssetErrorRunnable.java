/*
 * Shows the track-info dialog for an item whose metadata could not be read: it removes dialog 3,
 * ends the lookup, fills the owner's fields with the item's title and description only, blanks the
 * rest and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class AssetErrorRunnable implements Runnable {

	private final Audio179529 owner;
	private final AudioItem item;
	
	AssetErrorRunnable(Audio179529 owner, AudioItem item) {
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
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
