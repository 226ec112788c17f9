package com.mivorio.dev531164.app638277;

import java.util.Locale;

/**
 * Formats the positions and durations that the player reports for the time texts.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * @param millis a time in milliseconds
	 * @return "m:ss", or "h:mm:ss" from an hour on; 75000 gives "1:15"
	 */
	public static String format(int millis)
	{
		// Negative times show as "0:00", and the fraction is dropped, so 1999 gives "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600)
		{
			// 3725000 gives "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
