package com.mivorio.dev531164.app638277;

/**
 * onResult hands the item and result to the owner. onError opens no dialog; it only stores the
 * returned HTML for the two codes listed.
 */
final class Audio179579ItemListener implements MetadataTask.ResultListener
{
	final Audio179579 owner;
	final AudioItem item;
	
	Audio179579ItemListener(Audio179579 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result)
	{
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
			// The error codes -1 and -3 keep the stream URL, while any other code discards it.
			case MetadataTask.ERROR_NO_STATUS_PAGE:
			case MetadataTask.ERROR_NOT_7HTML:
				this.owner.lastBadHtml = html;
				break;
				
			default:
				break;
		}
	}
}
