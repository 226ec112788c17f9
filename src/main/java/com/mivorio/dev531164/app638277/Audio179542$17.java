package com.mivorio.dev531164.app638277;

final class Audio179542$17
		implements MetadataListener {
	final Audio179542 outer;
	final AudioItem item;

	Audio179542$17(Audio179542 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Closes dialog 3 before the track info dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and genre blank rather than null.
		if (trackmetadata != null) {
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoGenre = trackmetadata.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoDetails = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// Set before showDialog(2) so the dialog is built with the fields filled in.
		outer.trackInfoShown = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
