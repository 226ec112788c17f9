/*
 * An IntentService that loads, expands, saves and cancels a playlist. Intents carry action strings
 * and extras, the work runs on the service's worker thread, and outcomes go out as local
 * broadcasts. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences through setStatus, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from other components. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE work from, so a LOAD or a
 * setCurrentPlaylist call has to come first. A CANCEL arrives through onStartCommand on the main
 * thread, where it sets the cancelled flag and marks the loader and expander so the worker thread
 * can see it.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179580_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix returns it, so
	 * receivers filter on these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179580" + ".PlaylistManager.";
	
	// Extras use a prefix without the audio item number
	private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A long extra. A value of 0 or less turns off the staleness check in loadPlaylist, and
	 * onHandleIntent uses one day (86,400,000 ms) when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts, so receivers can tell why
	 * an action ended.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Boolean, default false. It is ignored when FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read or mark it on the main thread while the
	 * worker thread uses it. Each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only in onStartCommand. The LOAD and EXPAND paths check it after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * The in-memory copy, used for broadcast extras. Static readers see only the copy persisted by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio179580_PlaylistManager()
	{
		super("Audio179580_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the load skip the staleness check and accept a file of any age. The
	 * one-day default applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179580_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and the status
	 * records which one. On success the status becomes FRESH and AudioService is told before the
	 * caller broadcasts.
	 */
	private Playlist loadPlaylist(String fileName, long max_age_in_millisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				long lastUpdateAge = 0;

				loader.load(this, fileName);
					
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A failed load is marked as a loading error; a cancelled load returns null
					// without setting a status, so the status stays LOADING unless the caller changes it.
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// If a maximum age of the playlist is specified and the playlist was not updated within that time frame,
				// set the status to "STALE" and return null

				lastUpdateAge = now - loader.timestamp;
				// Example: with a max age of 86,400,000 ms and a file timestamp 25 hours old, the
				// age is 90,000,000 ms, which is above the limit, so the status is STALE. A
				// negative age, meaning a timestamp in the future, also counts as stale.
				if (max_age_in_millisecs > 0 && (lastUpdateAge < 0 || lastUpdateAge > max_age_in_millisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Retrieve the playlist from the file source

				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value that setStatus committed, and returns UNKNOWN when no key is stored. Enum
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179580" + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Current playlist

	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing loader means cancel requests now reach the save loader, though onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the saved playlist

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);

			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated first, so a broadcastError that follows reports this status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179580" + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows. Other processes or components reading it through getStatus then see
				// the new value.
				e.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so setStatus must be called before it. Null file names and
	 * ids are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding, because an expand may
		// end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public void onCreate()
	{
		super.onCreate();

		// Every broadcast sent by this service depends on this manager, and the framework calls
		// onCreate before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks the loader cancelled only when the status is not SAVING and the loader is pending or
	 * running, so a save in progress is not flagged. A pending or running expander is cancelled
	 * unconditionally.
	 */
	public void onDestroy()
	{
		// cancel anything that might be left opened
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		Playlist playlist;
		String fileName = null;

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is written before the file name is checked, so isLoadingOrExpanding reports
			// true from the start of the request.
			setStatus(PlaylistStatus.LOADING);

			fileName = intent.getStringExtra(EXTRA_FILENAME);
			long max_age_in_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			playlist = loadPlaylist(fileName, max_age_in_millisecs);
			// A cancelled load comes back from loadPlaylist as null without a status of its own,
			// and this check turns it into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null)
			{
				// Broadcast the loaded playlist

				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				// Broadcast that the playlist was not loaded

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			playlist = null;
			
			// The id is captured before expanding so error broadcasts name the playlist being
			// expanded. It is null when no playlist is current.
			String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
			// All four ids must name string-array resources, because they are passed straight to
			// getStringArray.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set to true and a file name that is not empty. A null name
			// passes this test and is then rejected by savePlaylist.
			boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else
			{
				Resources r = getResources();
				
				if (r != null)
				{
					// A fresh expander is built from the current playlist's id and title, and its
					// metadata is copied over before expand runs.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null)
					{
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] files = r.getStringArray(filesResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						
						expander.description = currentPlaylist.description;
						expander.title = currentPlaylist.title;
						expander.author = currentPlaylist.author;
						expander.artwork = currentPlaylist.artwork;
						// Note the argument order: files, titles, descriptions, trackTypes. It
						// differs from the order the arrays are read in.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		
			if (playlist != null)
			{
				// EXPANDED is set before the broadcast. A later save then replaces it with SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified with the newly expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				// Broadcast the expanded playlist
				
				if (playlist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current, so a later SAVE writes the expanded
					// version.
					currentPlaylist = playlist;
					
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				if (save)
				{
					savePlaylist(playlist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself. Without a current playlist it ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Service already gets a onStartCommand so this isn't necessary
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
	 * expander that an earlier intent is still using. The CANCEL intent is still passed on to the
	 * queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This cancellation works if the service is still running already
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
