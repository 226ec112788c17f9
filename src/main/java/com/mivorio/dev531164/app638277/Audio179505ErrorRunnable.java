package com.mivorio.dev531164.app638277;

final class Audio179505ErrorRunnable implements Runnable
{
	final Audio179505 outer;
	final AudioItem item;

	Audio179505ErrorRunnable(Audio179505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fallback used when the file descriptor could not be read: only the title and description
		// are known, so every other field is cleared.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
