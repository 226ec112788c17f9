/*
 * Fallback that closes dialog 3, ends the track info lookup and opens dialog 2 with only the
 * item's title and description, blanking the other track info fields, then logs an analytics
 * event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179506ErrorRunnable implements Runnable {

	private final Audio179506 owner;
	private final AudioItem item;

	Audio179506ErrorRunnable(Audio179506 owner, AudioItem item) {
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
