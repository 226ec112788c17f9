package com.mivorio.dev531164.app638277;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader. No ad network is rebuilt: a request is logged and the
 * ad layout stays empty.
 */
public final class AdLoader
{
	private static final String TAG = "AdLoader";

	private AdLoader()
	{
	}

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement)
	{
		Log.i(TAG, "no ad for " + activity.getClass().getSimpleName() + " (" + placement + ")");
	}

	/**
	 * Asks for fresh ads when a section comes back to the screen.
	 */
	public static void refresh()
	{
		Log.i(TAG, "refresh");
	}
}
