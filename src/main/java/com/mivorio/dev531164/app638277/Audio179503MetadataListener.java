/*
 * Copies a finished metadata read for one item into the owner's track info fields, then closes
 * dialog 3, shows dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503MetadataListener implements MetadataListener {
		Audio179503MetadataListener(Audio179503 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		final Audio179503 owner;
		final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata metadata) {
		
			this.owner.removeDialog(3);
			this.owner.endTrackInfoLookup();
			this.owner.trackInfoTitle = this.item.title;
			// A null result empties artist, album and year, so the dialog shows only the item's
			// own title and description and nothing left from an earlier track.
			if (metadata != null) {
				this.owner.trackInfoArtist = metadata.artist;
				this.owner.trackInfoAlbum = metadata.album;
				this.owner.trackInfoYear = metadata.year;
			} else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.resetTrackInfoScroll();
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
					
		}
	}
