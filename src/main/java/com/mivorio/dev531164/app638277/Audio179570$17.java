package com.mivorio.dev531164.app638277;

/**
 * Fills in the track info fields from the retrieved metadata and opens dialog 2 in place of the
 * progress dialog (3).
 */
final class Audio179570$17 implements MetadataCallback
{
	final Audio179570 activity;
	final AudioItem item;
	
	Audio179570$17 (Audio179570 this$0, AudioItem val$item)
	{
		this.activity = this$0;
		this.item = val$item;
	}
	
	@Override
	public final void onMetadataRetrieved(TrackMetadata trackMetadata)
	{
		this.activity.removeDialog(3);
		Audio179570.access$4900(this.activity);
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
		Audio179570.access$4700(this.activity);
		this.activity.trackInfoShowing = true;
		Audio179570.access$5200(this.activity);
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
