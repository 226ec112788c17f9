package com.mivorio.dev531164.app638277;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SKELETON (the playlist part fills it in): one track of a playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What a track is, from its entry in the section's track_types array.
	 */
	public enum TrackType
	{
		;

		public boolean isLiveStream()
		{
			return false;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * The track's file, relative to the playlist's asset folder, or its URL.
	 */
	public String uri;
	public TrackType type;

	public static AudioItem empty()
	{
		return null;
	}

	public static boolean areSame(AudioItem first, AudioItem second)
	{
		return false;
	}

	public boolean matches(AudioItem other)
	{
		return false;
	}

	public boolean isAsset()
	{
		return false;
	}

	public boolean isDownloadable()
	{
		return false;
	}

	/**
	 * @return whether share texts show the track's URL
	 */
	public boolean hasUrl()
	{
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}
}
