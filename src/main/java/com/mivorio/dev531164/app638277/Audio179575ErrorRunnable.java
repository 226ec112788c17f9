/*
 * Fallback when reading the AssetFileDescriptor fails: removes dialog 3, ends the owner's lookup,
 * fills the track fields from the item alone with artist, album, year and shoutcast blank, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

// Error reading AssetFileDescriptor - show the track info dialog without metadata
final class Audio179575ErrorRunnable implements Runnable {
    final Audio179575 owner;
	final AudioItem item;

    Audio179575ErrorRunnable(Audio179575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.endTrackInfoLookup();
    	owner.trackTitle = item.title;
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
    	owner.trackYear = "";
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.resetTrackInfoScroll();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
