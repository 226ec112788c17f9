package com.mivorio.dev531164.app638277;

final class Audio179542$18
		implements Runnable {
	final Audio179542 outer;
	final AudioItem item;

	Audio179542$18(Audio179542 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// The fallback when the asset file cannot be opened: track info shows only the item's own
		// title and description.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoDetails = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShown = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
