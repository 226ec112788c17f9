package com.mivorio.dev531164.app638277;

final class Audio179574ErrorRunnable implements Runnable
{
	final Audio179574 audio;
	final AudioItem item;
	Audio179574ErrorRunnable(Audio179574 paramAudio179574, AudioItem paramAudioItem)
	{
		this.audio = paramAudio179574;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Used when the metadata cannot be read; it shows the dialog with only the title and
		// description and records the error source in analytics.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
