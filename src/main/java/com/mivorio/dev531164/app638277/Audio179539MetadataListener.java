/*
 * Copies a metadata result into the owner's track info: title and description from the item,
 * artist, album and year from the metadata, then closes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179539MetadataListener implements MetadataListener {

    Audio179539MetadataListener(Audio179539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
        owner.endTrackInfoLookup();
		owner.trackInfoTitle	= item.title;
		// A null result still opens the view, with artist, album and year set to empty strings.
		if (metadata != null) {
			owner.trackInfoArtist		= metadata.artist;
			owner.trackInfoAlbum		= metadata.album;
			owner.trackInfoYear		= metadata.year;
		}
		else {
			owner.trackInfoArtist		= "";
			owner.trackInfoAlbum		= "";
			owner.trackInfoYear		= "";
		}
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription	= item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final AudioItem item;
	private final Audio179539 owner;
}
