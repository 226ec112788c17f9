package com.mivorio.dev531164.app638277;

import android.content.Context;

/**
 * Labels that a section shows for its tracks without their details, and the theme it is drawn in.
 */
public final class TrackLabels
{
	private TrackLabels()
	{
	}

	/**
	 * @param index a track's place in the playlist, from 0, or -1 when no track is chosen
	 * @return "Track 1" and so on, or "" when no track is chosen
	 */
	public static String getLabel(Context context, int index)
	{
		// Labels count from 1, so index 0 gives "Track 1".
		return index < 0 ? "" : context.getString(R.string.track_number, index + 1);
	}

	/**
	 * @return the resource id of the app's theme
	 */
	public static int getThemeResId(Context context)
	{
		// It is 0 when the manifest's application names no theme.
		return context.getApplicationInfo().theme;
	}
}
