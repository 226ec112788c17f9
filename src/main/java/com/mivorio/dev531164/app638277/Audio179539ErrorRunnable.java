package com.mivorio.dev531164.app638277;

/**
 * Fallback when reading track metadata fails: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio179539ErrorRunnable implements Runnable {

    Audio179539ErrorRunnable(Audio179539 audio179539, AudioItem item) {
        activity = audio179539;
        this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.resetTrackInfo();
		activity.trackInfoTitle		= item.title;
		activity.trackInfoArtist		= "";
		activity.trackInfoAlbum		= "";
		activity.trackInfoYear		= "";
		activity.trackInfoShoutcast	= "";
		activity.trackInfoDescription	= item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final AudioItem item;
	private final Audio179539 activity;
}
