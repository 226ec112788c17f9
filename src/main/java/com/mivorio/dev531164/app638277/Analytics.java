/*
 * Writes each analytics call as a single info line to the Android log under the tag "Analytics",
 * prefixed "event", "store", "category", "commit" or "dispatch"; nothing is sent anywhere and no
 * state is kept.
 */
package com.mivorio.dev531164.app638277;

import android.util.Log;

/**
 * Records the app's analytics events to the device log; no analytics service is rebuilt.
 */
public final class Analytics
{
	private static final String TAG = "Analytics";

	private Analytics()
	{
	}

	public static void trackEvent(String category, String action, String label)
	{
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void logAction(String category, String action, String label)
	{
		// Logged exactly like trackEvent, so both kinds appear as "event" lines.
		trackEvent(category, action, label);
	}

	public static void logStore(String category, String store, String label)
	{
		Log.i(TAG, "store " + category + " / " + store + " / " + label);
	}

	public static void logCategory(String category)
	{
		Log.i(TAG, "category " + category);
	}

	public static void commit()
	{
		Log.i(TAG, "commit");
	}

	public static void dispatch()
	{
		Log.i(TAG, "dispatch");
	}
}
