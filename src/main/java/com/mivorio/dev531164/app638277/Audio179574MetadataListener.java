package com.mivorio.dev531164.app638277;

/*
 * Callback that shows the track info dialog once the track's metadata has been read.
 */
final class Audio179574MetadataListener implements MetadataListener
{
	final Audio179574 audio;
	final AudioItem item;
	Audio179574MetadataListener(Audio179574 paramAudio179574, AudioItem paramAudioItem)
	{
		this.audio = paramAudio179574;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// When the metadata is null, the fields are set to empty strings so the dialog never shows
		// stale values from an earlier track.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The track info fields are all set before the dialog is shown, so the dialog reads the
		// values for this track.
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
