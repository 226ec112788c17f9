/*
 * Dismisses dialog 3, ends the lookup and shows dialog 2 filled from tag metadata. The title is
 * the metadata title when metadata is non-null and its title is non-empty, otherwise the item's.
 * Artist, album and year come from the metadata or are blank when it is null. The description is
 * always the item's own.
 */
package com.mivorio.dev531164.app638277;

final class Audio179581MetadataListener implements MetadataListener
{
	final Audio179581 owner;

	Audio179581MetadataListener(Audio179581 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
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

	final AudioItem item;
}
