package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results to the activity and keeps the failing stream URL.
 */
final class Audio179559ItemListener implements MetadataTask.ResultListener
{
	final Audio179559 owner;
	final AudioItem item;
	
	Audio179559ItemListener(Audio179559 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata2 metadata)
	{
		// Results always go to the owner with the item fixed at construction.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String html, int code)
	{
		// Code 200 leaves lastBadHtml unchanged, as every code other than -1 and -3 does.
		switch (code)
		{
		    case 200 :
		        break;
	        default :
	    		// Only response codes -3 and -1 store the failing stream URL; any other non-200 code is ignored.
	    		if (code == -3 || code == -1)
	    		{
	    			owner.lastBadHtml = html;
	    		}
		}	
	}	
}
