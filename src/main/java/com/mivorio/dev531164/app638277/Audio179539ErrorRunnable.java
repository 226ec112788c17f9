/*
 * Fills the owner's track info from the item alone, with artist, album, year and shoutcast left
 * blank, then closes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179539ErrorRunnable implements Runnable {

    Audio179539ErrorRunnable(Audio179539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
        owner.endTrackInfoLookup();
		owner.trackInfoTitle		= item.title;
		owner.trackInfoArtist		= "";
		owner.trackInfoAlbum		= "";
		owner.trackInfoYear		= "";
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription	= item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final AudioItem item;
	private final Audio179539 owner;
}
