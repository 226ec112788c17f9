package com.mivorio.dev531164.app638277;

final class TrackInfoItemListener
implements PromptDialog.ItemListener
{
	final Audio179550 owner;
	final AudioItem item;
	
	TrackInfoItemListener(Audio179550 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo)
	{
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only status codes -1 and -3 store a message. All other codes are ignored.
		if (code != -1 && code != -3)
		{
			return;
		}
		// This only stores the message. Displaying it is left to the owner.
		owner.trackInfoMessage = message;
	}
}
