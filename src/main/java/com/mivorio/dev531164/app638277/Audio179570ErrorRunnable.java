package com.mivorio.dev531164.app638277;

/**
 * Fallback when the track's file descriptor could not be read: shows dialog 2 with only the title
 * and description.
 */
final class Audio179570ErrorRunnable implements Runnable
{
	final Audio179570 activity;
	final AudioItem item;
	
	Audio179570ErrorRunnable(Audio179570 this$0, AudioItem val$item)
	{
		this.activity = this$0;
		this.item = val$item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
