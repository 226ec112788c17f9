package com.mivorio.dev531164.app638277;

final class Audio179579ItemListener implements MetadataTask.ResultListener
{
	final Audio179579 this$0;
	final AudioItem val$item;
	
	Audio179579ItemListener(Audio179579 audio179579, AudioItem audioItem)
	{
		this.this$0 = audio179579;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}
	
	@Override
	public final void onError(String result, int position)
	{
		switch (position)
		{
			// The error codes -1 and -3 keep the stream URL, while any other code discards it.
			case MetadataTask.ERROR_NO_STATUS_PAGE:
			case MetadataTask.ERROR_NOT_7HTML:
				this.this$0.lastBadHtml = result;
				break;
				
			default:
				break;
		}
	}
}
