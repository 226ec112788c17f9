package com.mivorio.dev531164.app638277;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What a track is, from its entry in the section's track_types array. An entry holds the
	 * constant's name in lower case ("asset", "remote", "stream" or "playlist").
	 */
	public enum TrackType
	{
		/** A file bundled in the playlist's asset folder. */
		ASSET,
		/** An audio file at a URL; it can be saved for offline use. */
		REMOTE,
		/** A live stream at a URL. */
		STREAM,
		/** An .m3u or .pls playlist at a URL; expanding the playlist replaces it by its tracks. */
		PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		static TrackType fromToken(String token)
		{
			// Trimmed and upper-cased in Locale.US, so " stream " works under any locale; a
			// Turkish locale would turn "playlist" into "PLAYLİST", which valueOf would reject. An
			// unknown token throws IllegalArgumentException.
			return valueOf(token.trim().toUpperCase(Locale.US));
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads in the order writeToParcel writes: uri, title, type, then description, artist,
			// album and year. The two must change together.
			AudioItem item = new AudioItem(in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	/**
	 * One shared instance that matches compares against by identity.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET);

	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	/**
	 * The track's file, relative to the playlist's asset folder, or its URL.
	 */
	public String uri;
	public TrackType type;

	AudioItem(String uri, String title, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.type = type;
		description = "";
	}

	/**
	 * @return the item that stands for no track; it matches no track
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem first, AudioItem second)
	{
		// Two nulls or the same object count as the same; otherwise matches decides. EMPTY is the
		// same only as itself.
		return first == second || (first != null && first.matches(second));
	}

	/**
	 * @return whether other is the same track: the same address and type
	 */
	public boolean matches(AudioItem other)
	{
		// The title is ignored. EMPTY matches nothing, so it never equals a real track with an
		// empty uri.
		return other != null && other != EMPTY && this != EMPTY && type == other.type && uri.equals(other.uri);
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * @return whether the track is a file at a URL, which can be saved for offline use
	 */
	public boolean isDownloadable()
	{
		return type == TrackType.REMOTE;
	}

	/**
	 * @return whether share texts show the track's URL
	 */
	public boolean hasUrl()
	{
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(type.name());
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}
}
