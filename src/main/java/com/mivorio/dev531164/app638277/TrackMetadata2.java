package com.mivorio.dev531164.app638277;

import android.text.Html;

/**
 * A live stream's status, as its Shoutcast (v1) server reports it on the page /7.html:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
 * wrapped in HTML. status is 1 while the stream is online (a source is connected), else 0.
 */
final class TrackMetadata2
{
	/**
	 * All counts 0, status 0 (offline) and title "". The array's six zeros fill the six numbers.
	 */
	private static final TrackMetadata2 EMPTY = new TrackMetadata2(new int[6], "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/**
	 * values holds at least six numbers, in the order of the page.
	 */
	private TrackMetadata2(int[] values, String songTitle)
	{
		currentListeners = values[0];
		status = values[1];
		peakListeners = values[2];
		maxListeners = values[3];
		uniqueListeners = values[4];
		bitrate = values[5];
		this.songTitle = songTitle;
	}

	/**
	 * @return the song playing now, or "" when the server names none
	 */
	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * The status of a stream whose status page could not be had. It is one shared instance, so
	 * callers compare with ==.
	 */
	static TrackMetadata2 empty()
	{
		return EMPTY;
	}

	/**
	 * @param page the body of a /7.html page
	 * @return its status, or null when the page is not a 7.html
	 */
	@SuppressWarnings("deprecation")
	static TrackMetadata2 parse(String page)
	{
		// The title may hold commas, so it is everything after the sixth one.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// A page with fewer than seven fields, such as an error page, is no status page.
		if (fields.length < 7)
		{
			return null;
		}
		int[] values = new int[6];
		try
		{
			for (int i = 0; i < values.length; i++)
			{
				// One field that is not a whole number makes the whole page unusable.
				values[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// The title keeps its inner commas: "1,1,1,100,1,24,A, B" gives "A, B".
		return new TrackMetadata2(values, fields[6].trim());
	}
}
