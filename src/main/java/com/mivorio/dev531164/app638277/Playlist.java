package com.mivorio.dev531164.app638277;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON (the playlist part fills it in): a section's tracks, their order and the play modes.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum AdvanceReason
	{
		MANUAL
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * Reads a playlist from, or writes it to, a file of the app.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			CANCELLED
		}

		public long timestamp;
		public volatile LoaderState state;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
		}

		public void load(Context context, String filename) throws IOException
		{
		}

		public Playlist readPlaylist(Context context) throws IOException
		{
			return null;
		}

		public void save(Context context, String filename) throws IOException
		{
		}

		public boolean isCancelled()
		{
			return false;
		}

		public boolean hasFailed()
		{
			return false;
		}

		public boolean isPending()
		{
			return false;
		}

		public boolean isRunning()
		{
			return false;
		}
	}

	/**
	 * Builds a playlist from a section's track arrays.
	 */
	public static class PlaylistExpander
	{
		public String path;
		public String className;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String title;
		public String description;
		public String author;
		public String artwork;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			return this;
		}

		public Playlist build()
		{
			return null;
		}

		public void cancel()
		{
		}

		public boolean isCancelled()
		{
			return false;
		}

		public boolean isRunning()
		{
			return false;
		}

		public boolean isPending()
		{
			return false;
		}
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public PlaylistSource source;
	public String folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlayerState playerState;

	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		return false;
	}

	public int size()
	{
		return 0;
	}

	public AudioItem getItem(int index)
	{
		return null;
	}

	public boolean isValidIndex(int index)
	{
		return false;
	}

	public int getCurrentIndex()
	{
		return -1;
	}

	public void setCurrentIndex(int index)
	{
	}

	public AudioItem getCurrentItem()
	{
		return null;
	}

	public boolean isCurrentIndex(int index)
	{
		return false;
	}

	public int indexOf(AudioItem item)
	{
		return -1;
	}

	public int indexOfUri(String uri)
	{
		return -1;
	}

	public String getUri(int index)
	{
		return null;
	}

	public void previous()
	{
	}

	public void advance(AdvanceReason reason)
	{
	}

	public void shuffle()
	{
	}

	public boolean isSamePlaylist(Playlist other)
	{
		return false;
	}

	public boolean isEqualTo(Object other)
	{
		return false;
	}

	public boolean hasSameOrder(Playlist other)
	{
		return false;
	}
}
