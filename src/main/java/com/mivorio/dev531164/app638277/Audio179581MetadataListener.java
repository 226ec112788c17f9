package com.mivorio.dev531164.app638277;

final class Audio179581MetadataListener implements MetadataListener
{
	final Audio179581 outer;

	Audio179581MetadataListener(Audio179581 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before the track info dialog 2 is shown, so the two are never on
		// screen together.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = trackmetadata != null && trackmetadata.title.length() > 0 ? trackmetadata.title : item.title;
		if (trackmetadata != null)
		{
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoYear = trackmetadata.year;
		} else
		{
			// Missing metadata leaves the fields blank, so values from an earlier track are not
			// shown.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
}
