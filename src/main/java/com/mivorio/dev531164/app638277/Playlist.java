package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A section's tracks, their order and the play modes. Indexes are positions in the list as
 * shown; in SHUFFLE mode, advance and previous walk the shuffled order instead.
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

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason
	{
		MANUAL, AUTOMATIC
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file in the app's files.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		/**
		 * Volatile so that a CANCELLED set on another thread is seen by the thread that loads or
		 * saves.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A file that is not a saved playlist leaves the loader
		 * failed; a cancelled loader reads nothing.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A loader cancelled before it starts stays CANCELLED and leaves json and timestamp
			// unset.
			if (isCancelled())
			{
				return;
			}
			state = LoaderState.RUNNING;
			try
			{
				String text = readText(context.openFileInput(filename));
				// Cancelled while reading: the text is dropped and state stays CANCELLED, so
				// readPlaylist has no JSON to read.
				if (!isCancelled())
				{
					json = new JSONObject(text);
					timestamp = json.getLong("timestamp");
					finish();
				}
			}
			catch (JSONException e)
			{
				// Not thrown: text that is not JSON, or a file without a long "timestamp", only
				// marks the loader failed, so callers check hasFailed.
				state = LoaderState.FAILED;
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * @return the playlist that load read
		 */
		public Playlist readPlaylist(Context context) throws IOException
		{
			try
			{
				// A JSONException from the tracks or modes comes out as IOException.
				return fromJson(json);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				JSONObject saved = playlist.toJson();
				// The time goes both into the file and into the field, so the caller holds the
				// value a later load will read.
				timestamp = System.currentTimeMillis();
				saved.put("timestamp", timestamp);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					// UTF-8, the same charset readText decodes with.
					out.write(saved.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// The file is written even when cancelled meanwhile; finish only keeps the state
				// CANCELLED.
				finish();
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private void finish()
		{
			// A cancel made while running wins over DONE.
			if (!isCancelled())
			{
				state = LoaderState.DONE;
			}
		}

		private static String readText(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				// Decoding after the whole file is read keeps a character split between two buffer
				// reads intact.
				return bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Builds a playlist from a section's track arrays. An entry of type PLAYLIST is fetched and
	 * replaced by the tracks it lists, so expanding an expandable list must run off the main
	 * thread (the playlist manager does it).
	 */
	public static class PlaylistExpander
	{
		private static final int TIMEOUT_MILLIS = 15000;
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

		/**
		 * The storage key "AudioNNN/playlist_...": the playlist's id, and its part before the
		 * "/" is the asset folder of its tracks.
		 */
		public String path;
		/**
		 * The class name of the activity that owns the playlist.
		 */
		public String className;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public String author;
		public String artwork;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel from another thread stops the loops in expand and fetch.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context)
		{
			className = context.getClass().getName();
		}

		public PlaylistExpander(String id, String title)
		{
			path = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the section's resource arrays, as expand does.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each entry of the parallel arrays, and the tracks listed by each entry
		 * of type PLAYLIST. A playlist that cannot be fetched fails the expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (isCancelled())
			{
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			try
			{
				// The four arrays are parallel: index i of each describes one track, so none may
				// be shorter than files.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
					// The fetched tracks take the entry's place, in order between its neighbours.
					if (type == AudioItem.TrackType.PLAYLIST)
					{
						fetch(files[i], titles[i], descriptions[i]);
					}
					else
					{
						AudioItem item = new AudioItem(files[i], titles[i], type);
						item.description = descriptions[i];
						items.add(item);
					}
				}
				// After a cancel the items stay half filled, but the state CANCELLED makes build
				// return null.
				if (!isCancelled())
				{
					state = PlaylistLoader.LoaderState.DONE;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// One playlist that cannot be fetched, or has a bad URL, fails the whole list;
				// build then returns null.
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/**
		 * @return the playlist, or null when the expansion failed or was cancelled
		 */
		public Playlist build()
		{
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
			{
				return null;
			}
			// The playlist keeps this very list; its current track starts at 0, or -1 when empty.
			Playlist playlist = new Playlist(items);
			playlist.id = path;
			// path must be set. "Audio12/playlist_a" gives "Audio12"; a path without "/" gives ""
			// (indexOf -1 becomes 0).
			playlist.folder = path.substring(0, Math.max(0, path.indexOf('/')));
			playlist.className = className;
			playlist.source = source;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/**
		 * Adds the tracks of an .m3u or .pls playlist. A track listed with the length -1 is a live
		 * stream, any other a remote file. A track without a title of its own gets the entry's.
		 */
		private void fetch(String url, String title, String description) throws IOException
		{
			URL base = new URL(url);
			URLConnection connection = base.openConnection();
			// Both limits are 15 s, so a dead server fails the expansion instead of holding the
			// thread.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Each entry holds {url, title, length}.
			List<String[]> entries = new ArrayList<String[]>();
			TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
			try
			{
				// M3U: an #EXTINF line fills length and title, and the next URL line completes the
				// entry.
				String[] pending = new String[3];
				boolean pls = false;
				boolean first = true;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled())
				{
					line = line.trim();
					if (line.length() == 0)
					{
						continue;
					}
					if (first)
					{
						first = false;
						// The first non-blank line alone picks the format: "[playlist]" in any
						// case means PLS, anything else M3U.
						pls = line.equalsIgnoreCase("[playlist]");
					}
					Matcher matcher = PLS_LINE.matcher(line);
					if (pls && matcher.matches())
					{
						Integer number = Integer.valueOf(matcher.group(2));
						// PLS keys of one entry may come in any order; the TreeMap sorts entries
						// by number, not by place in the file.
						if (!plsEntries.containsKey(number))
						{
							plsEntries.put(number, new String[3]);
						}
						// The key's first letter picks the slot: F 0, T 1, L 2, as in the M3U
						// entries. A repeated key overwrites.
						plsEntries.get(number)["FTL".indexOf(Character.toUpperCase(matcher.group(1).charAt(0)))] = matcher.group(3).trim();
					}
					else if (!pls && line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// 8 is the length of "#EXTINF:". "#EXTINF:-1,Radio One" gives length "-1"
						// and title "Radio One"; with no comma all of it is the length and the
						// title is null.
						pending[2] = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
						pending[1] = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (!pls && !line.startsWith("#"))
					{
						// Any other "#" line is skipped; a plain line is a URL and closes the
						// pending entry, so an #EXTINF with no URL after it is dropped.
						pending[0] = line;
						entries.add(pending);
						pending = new String[3];
					}
				}
			}
			finally
			{
				reader.close();
			}
			// Only one of the two lists is filled, as the first line fixes the format.
			entries.addAll(plsEntries.values());
			for (String[] entry : entries)
			{
				// A PLS entry with no File line is dropped.
				if (entry[0] != null)
				{
					AudioItem item = new AudioItem(new URL(base, entry[0]).toString(),
							entry[1] != null && entry[1].length() > 0 ? entry[1] : title,
							"-1".equals(entry[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE);
					item.description = description;
					items.add(item);
				}
			}
		}
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public PlaylistSource source;
	/**
	 * The asset folder that holds the playlist's bundled tracks.
	 */
	public String folder;
	/**
	 * The class name of the activity that owns the playlist.
	 */
	public String className;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private final List<AudioItem> items;
	/**
	 * The shuffled play order (indexes into items), or null before the first shuffle.
	 */
	private int[] order;
	private int currentIndex;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
		// The first track starts current, or -1 when there is none.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Called before a playlist is compared with the service's. The comparisons keep no state,
	 * so there is nothing to prepare.
	 */
	public static void prepare()
	{
	}

	/**
	 * @return whether a track entry of the section's arrays is a PLAYLIST, which the playlist
	 *         manager must expand
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		int count = resources.getStringArray(filesResId).length;
		for (int i = 0; i < count; i++)
		{
			if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * @return the track at index, or null when there is none
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the current track's index, or -1 when there is none
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Makes the track at index current; an index without a track leaves none current.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even when no track is.
		return index != -1 && index == currentIndex;
	}

	/**
	 * @return the index of this very item object, or -1
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first track at uri, or -1
	 */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * Moves to the previous track of the play order. Before the first one, ALL_TRACKS wraps to
	 * the last; otherwise the first stays current.
	 */
	public void previous()
	{
		if (items.isEmpty())
		{
			return;
		}
		// With no current track positionOf gives -1, so the result is below 0 and the first track
		// of the play order is taken.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			// ALL_TRACKS wraps only when a track was current; with none current the first is
			// always taken.
			position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
	}

	/**
	 * Moves to the next track of the play order. When a track ends (AUTOMATIC), ONE_TRACK keeps
	 * it current. After the last track, ALL_TRACKS wraps to the first; otherwise a MANUAL
	 * advance keeps the last track current and an AUTOMATIC one leaves none current (-1), as
	 * the playlist has been played.
	 */
	public void advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return;
		}
		// ONE_TRACK repeats only when a track ends; a MANUAL advance still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
		{
			return;
		}
		// No current track: -1 + 1 starts at the first of the play order. With 3 tracks, position
		// 3 is past the last.
		int position = positionOf(currentIndex) + 1;
		if (position == items.size())
		{
			if (repeatMode == RepeatMode.ALL_TRACKS)
			{
				position = 0;
			}
			else
			{
				if (reason == AdvanceReason.AUTOMATIC)
				{
					currentIndex = -1;
				}
				return;
			}
		}
		currentIndex = trackAt(position);
	}

	/**
	 * Makes a new random play order that holds every track once, starting with the current
	 * track.
	 */
	public void shuffle()
	{
		int count = items.size();
		int[] shuffled = new int[count];
		for (int i = 0; i < count; i++)
		{
			shuffled[i] = i;
		}
		Random random = new Random();
		// Fisher-Yates: every order is equally likely.
		for (int i = count - 1; i > 0; i--)
		{
			swap(shuffled, i, random.nextInt(i + 1));
		}
		// The current track is swapped to the head so the shuffled play starts with it; with none
		// current (-1) the order stays as drawn.
		for (int i = 0; i < count; i++)
		{
			if (shuffled[i] == currentIndex)
			{
				swap(shuffled, 0, i);
				break;
			}
		}
		order = shuffled;
	}

	/**
	 * @return whether other is the same playlist (the same id), maybe another copy of it
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		// A playlist without an id is never the same as another, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return whether other is this very object
	 */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/**
	 * @return whether other holds the same tracks in the same play order
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		// Arrays.equals treats two null orders as equal, so playlists never shuffled compare by
		// tracks alone.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).matches(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a track index to its place in the play order; in SHUFFLE it builds the order on first
	 * use and gives -1 for an index not in it, -1 included.
	 */
	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return index;
		}
		if (order == null)
		{
			shuffle();
		}
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position)
	{
		// position must lie in 0..size-1.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private static void swap(int[] values, int i, int j)
	{
		int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}

	/**
	 * org.json drops a key put with null, so unset fields are left out and fromJson reads them
	 * back as null.
	 */
	private JSONObject toJson() throws JSONException
	{
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
		{
			tracks.put(new JSONObject()
					.put("uri", item.uri)
					.put("type", item.type.name())
					.put("title", item.title)
					.put("description", item.description)
					.put("artist", item.artist)
					.put("album", item.album)
					.put("year", item.year));
		}
		JSONObject json = new JSONObject()
				.put("id", id)
				.put("title", title)
				.put("description", description)
				.put("author", author)
				.put("artwork", artwork)
				.put("folder", folder)
				.put("className", className)
				.put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex)
				.put("tracks", tracks);
		// source and order are written only when set; fromJson leaves them null when absent.
		if (source != null)
		{
			json.put("source", source.name());
		}
		if (order != null)
		{
			JSONArray shuffled = new JSONArray();
			for (int index : order)
			{
				shuffled.put(index);
			}
			json.put("order", shuffled);
		}
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
					AudioItem.TrackType.valueOf(track.getString("type")));
			item.description = track.optString("description", null);
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.folder = json.optString("folder", null);
		playlist.className = json.optString("className", null);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// A saved index out of range is read as -1, none current.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		if (json.has("source"))
		{
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
		}
		JSONArray shuffled = json.optJSONArray("order");
		if (shuffled != null)
		{
			playlist.order = new int[shuffled.length()];
			for (int i = 0; i < playlist.order.length; i++)
			{
				// The order is restored as saved, so a SHUFFLE playlist resumes the same sequence.
				playlist.order[i] = shuffled.getInt(i);
			}
		}
		return playlist;
	}
}
