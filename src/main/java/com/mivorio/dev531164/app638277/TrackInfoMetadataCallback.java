package com.mivorio.dev531164.app638277;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio179527 owner;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Audio179527 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 shows the track info.
		owner.removeDialog(3);
		Audio179527.clearTrackInfoState(owner);
		owner.infoTitle = item.title;
		// A null metadata still shows the dialog, with the title and description only.
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Cleared here so no value from an earlier track stays in view.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio179527.updateInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio179527.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
