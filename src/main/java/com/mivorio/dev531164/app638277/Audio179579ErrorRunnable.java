package com.mivorio.dev531164.app638277;

final class Audio179579ErrorRunnable implements Runnable
{
	final Audio179579 this$0;
	final AudioItem val$item;
	
	Audio179579ErrorRunnable(Audio179579 audio179579, AudioItem audioItem)
	{
		this.this$0 = audio179579;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// This fallback fills only the title and description from the item and leaves the metadata
		// fields empty.
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The event label tells this fallback apart from the MediaMetadata success path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
