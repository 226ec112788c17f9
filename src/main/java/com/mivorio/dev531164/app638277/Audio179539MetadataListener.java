package com.mivorio.dev531164.app638277;

final class Audio179539MetadataListener implements MetadataListener {

    Audio179539MetadataListener(Audio179539 audio179539, AudioItem item) {
        activity = audio179539;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
        activity.resetTrackInfo();
		activity.trackInfoTitle	= item.title;
		if (metadata != null) {
			activity.trackInfoArtist		= metadata.artist;
			activity.trackInfoAlbum		= metadata.album;
			activity.trackInfoYear		= metadata.year;
		}
		else {
			activity.trackInfoArtist		= "";
			activity.trackInfoAlbum		= "";
			activity.trackInfoYear		= "";
		}
		activity.trackInfoShoutcast	= "";
		activity.trackInfoDescription	= item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final AudioItem item;
	private final Audio179539 activity;
}
