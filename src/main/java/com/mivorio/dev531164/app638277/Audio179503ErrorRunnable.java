package com.mivorio.dev531164.app638277;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503ErrorRunnable implements Runnable {
		Audio179503ErrorRunnable(Audio179503 paramAudioActivity, AudioItem paramAudioItem) {
			this.outer = paramAudioActivity;
			this.item = paramAudioItem;
		}

		final Audio179503 outer;
		final AudioItem item;

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			this.outer.endTrackInfoLookup();
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.resetTrackInfoScroll();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
				
		}
	}
