package com.mivorio.dev531164.app638277;

/** Shows the track info dialog with the retrieved metadata */
final class Audio179575MetadataListener implements MetadataListener {
    final Audio179575 audio;
	final AudioItem item;

    Audio179575MetadataListener(Audio179575 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	// Dialog 3 is closed before dialog 2 is shown.
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// Null metadata is shown as empty fields instead of leaving earlier track values.
		if (metadata != null) {
        	audio.trackArtist = metadata.artist;
        	audio.trackAlbum = metadata.album;
        	audio.trackYear = metadata.year;
		} else {
	    	audio.trackArtist = "";
	    	audio.trackAlbum = "";
	    	audio.trackYear = "";
		}
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	audio.loadBitmap();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
