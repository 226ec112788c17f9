/*
 * Runnable that fills the owner's track info fields from the item alone, taking its title and
 * description and blanking artist, album, genre and comment, then shows the track info dialog and
 * logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179526ErrorRunnable implements Runnable {

	private final Audio179526 owner;
	private final AudioItem item;
	Audio179526ErrorRunnable(Audio179526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		/* Dialog 3 is the progress dialog, dialog 2 shows the track info */
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set only after every field above is filled, just before the dialog opens.
		owner.trackInfoReady = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", 
				"Show Track Info", 
				"Error (AssetFileDescriptor)");
	}
}
