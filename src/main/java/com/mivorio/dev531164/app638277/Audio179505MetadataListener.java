package com.mivorio.dev531164.app638277;

final class Audio179505MetadataListener implements MetadataListener
{
	final Audio179505 outer;
	final AudioItem item;

	Audio179505MetadataListener(Audio179505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is closed before the track info dialog 2 is shown.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The label records that the info came from media metadata, as opposed to the error path.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
