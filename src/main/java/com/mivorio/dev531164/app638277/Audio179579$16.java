package com.mivorio.dev531164.app638277;

import android.content.DialogInterface;

final class Audio179579$16 implements PromptDialog.ItemListener
{
	final Audio179579 this$0;
	final AudioItem val$item;
	
	Audio179579$16(Audio179579 audio179579, AudioItem audioItem)
	{
		this.this$0 = audio179579;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onResult(MediaInfo result)
	{
		Audio179579.access$3100(this.this$0, this.val$item, result);
	}
	
	@Override
	public final void onPathResult(String result, int position)
	{
		switch (position)
		{
			// Positive and neutral keep the path, while any other button, such as negative,
			// discards it.
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				this.this$0.lastBadHtml = result;
				break;
				
			default:
				break;
		}
	}
}
