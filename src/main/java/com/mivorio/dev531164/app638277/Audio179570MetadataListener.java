package com.mivorio.dev531164.app638277;

/**
 * Fills in the track info fields from the retrieved metadata and opens dialog 2 in place of the
 * progress dialog (3).
 */
final class Audio179570MetadataListener implements MetadataListener
{
	final Audio179570 activity;
	final AudioItem item;
	
	Audio179570MetadataListener (Audio179570 this$0, AudioItem val$item)
	{
		this.activity = this$0;
		this.item = val$item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// If there is no metadata, the fields are cleared so values from an earlier track do not
		// show.
		if (trackMetadata != null)
		{
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
