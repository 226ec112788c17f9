package com.mivorio.dev531164.app638277;

final class Audio179581ErrorRunnable implements Runnable
{
	final Audio179581 outer;

	Audio179581ErrorRunnable(Audio179581 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// Fallback when the track's file descriptor could not be opened. Only the item's own title
		// and description are shown, and the other fields are cleared.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final AudioItem item;
}
