/*
 * Ends the lookup, closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty, then logs an error analytics event.
 */
package com.mivorio.dev531164.app638277;

final class TrackErrorRunnable implements Runnable {

	private final AudioItem item;
	private final Audio179502 owner;

	TrackErrorRunnable(Audio179502 owner, AudioItem item) {
		this.item = item;
		this.owner = owner;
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
