package com.mivorio.dev531164.app638277;

final class Audio179581$16 implements PromptDialog.ItemListener
{
	final Audio179581 outer;

	Audio179581$16(Audio179581 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onItemPicked(MediaInfo mediainfo)
	{
		Audio179581.access$3100(outer, item, mediainfo);
	}

	@Override
	public final void onInputResult(String s, int i)
	{
		// Only results from buttons -1 and -3 are kept as the prompt input; any other value is
		// ignored.
		if (i == -3 || i == -1)
		{
			outer.promptInput = s;
		}
	}

	final AudioItem item;
}
