/*
 * Fills the owner's track-info fields from looked-up metadata and falls back to the item's title
 * and empty strings when none arrived. It then closes dialog 3, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179502MetadataListener implements MetadataListener {

	private final AudioItem item;
	private final Audio179502 owner;

	Audio179502MetadataListener(Audio179502 owner, AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onMetadata(TrackMetadata tm) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (tm != null) {
			// An empty metadata title keeps the item's own title.
			if (tm.title.length() > 0)
				owner.trackInfoTitle = tm.title;
			owner.trackInfoArtist = tm.artist;
			owner.trackInfoAlbum = tm.album;
			owner.trackInfoYear = tm.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
