package com.mivorio.dev531164.app638277;

/**
 * Fallback that shows the track info dialog with only the title and description when metadata
 * could not be read.
 */
final class Audio179506ErrorRunnable implements Runnable {

	private final Audio179506 audio;
	private final AudioItem item;

	Audio179506ErrorRunnable(Audio179506 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.tryClearDialogFocus();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.invalidateTrackInfoMenu();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
