package com.mivorio.dev531164.app638277;

final class Audio179579MetadataListener implements MetadataListener
{
	final Audio179579 this$0;
	final AudioItem val$item;
	
	Audio179579MetadataListener(Audio179579 audio179579, AudioItem audioItem)
	{
		this.this$0 = audio179579;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result)
	{
		// Dialog 3 is dismissed before dialog 2 opens, so the two are never shown together.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (result != null)
		{
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;

		} else
		{
			// Missing metadata becomes empty strings, never null, so the dialog fields always have
			// text.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, since this path reads only file metadata.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
