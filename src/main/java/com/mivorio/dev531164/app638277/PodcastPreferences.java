package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings of the audio sections, kept beside their repeat and shuffle modes.
 */
public final class PodcastPreferences
{
	/**
	 * The same file as the activity's preferences, where the repeat and shuffle modes live.
	 */
	private static final String PREFERENCES = "com.mivorio.dev531164.app638277.AudioActivity";
	private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * @return the player type that is set, STREAM unless another is
	 */
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// A stored name that is no constant of PlayerType makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
