package com.mivorio.dev531164.app638277;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503MetadataListener implements MetadataListener {
		Audio179503MetadataListener(Audio179503 paramAudioActivity, AudioItem paramAudioItem) {
			this.outer = paramAudioActivity;
			this.item = paramAudioItem;
		}

		final Audio179503 outer;
		final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata metadata) {
		
			// The dialog with id 3 is dismissed before dialog 2 is shown, so the two dialogs never
			// appear together.
			this.outer.removeDialog(3);
			this.outer.endTrackInfoLookup();
			this.outer.trackInfoTitle = this.item.title;
			if (metadata != null) {
				this.outer.trackInfoArtist = metadata.artist;
				this.outer.trackInfoAlbum = metadata.album;
				this.outer.trackInfoYear = metadata.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}
			// Cleared so text from an earlier track does not carry into this one.
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.resetTrackInfoScroll();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
					
		}
	}
