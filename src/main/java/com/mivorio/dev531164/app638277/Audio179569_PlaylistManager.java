/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling one
 * request intent at a time, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus that is stored both in a field and in SharedPreferences, so the static query
 * methods can read it without a running instance. The static currentPlaylist ties the requests
 * together: a successful LOAD sets it, EXPAND uses it as its base and then replaces it, and SAVE
 * writes it to a file. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the instance and stops any active loader or expander while the worker thread is still busy with
 * an earlier intent.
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

public class Audio179569_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions are built as ACTION_BASE + "broadcast." + name, so receivers can match
	 * them by the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev531164.app638277.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179569.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BC_ACTION_BASE = ACTION_BASE + "broadcast.";

	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

	private static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_SAVED = BC_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BC_ACTION_ERROR = BC_ACTION_BASE + "ERROR";

	/**
	 * Static so the playlist outlives each service instance, which is destroyed once its queue is
	 * empty, and stays available to later EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both loading and saving, which is why onDestroy checks for SAVING
	 * before it cancels it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio179569_PlaylistManager()
	{
		super("Audio179569_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String playlistPath)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio179569_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistPath);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
	 * IOException. Every case except cancellation sets a status, which onHandleIntent then
	 * reports. Example: with maxAge 86400000 and a file timestamp 90000000 ms before now, age >
	 * maxAge, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the time the load itself takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				loader.load(Audio179569_PlaylistManager.this, filename);

				// A cancelled load sets no status here; onHandleIntent sees the cancel and sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long age = now - loader.timestamp;
				// A negative age means the timestamp is later than now, and that is treated as
				// stale too.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					playlist = loader.readPlaylist(Audio179569_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}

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
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Only a successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all end with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(Audio179569_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the status field into the broadcast, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BC_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they report the last recorded state even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save still in progress is left alone. A load or an expansion is cancelled only while it is
	 * pending or running.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no max-age extra, a file older than 86400000 ms (24 hours) is treated as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the null result, so a cancelled load is reported
				// as a CANCELLED_LOADING error and not as NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				else if (playlist == null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

					return;
				}
				else
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds, so a failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so the whole expansion works from one base even though LOAD requests
			// replace the static field.
			Playlist expansionBasePlaylist = currentPlaylist;
			if (expansionBasePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}

			Playlist expandedPlaylist = null;

			String playlistId = expansionBasePlaylist.id;

			// Each array resource id defaults to 0 when its extra is absent and is passed to
			// getStringArray as it is.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save after expanding. A null filename passes this
			// check, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources res = null;

			// This flag is set by a cancel intent that arrived while an earlier request was
			// running on this instance.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, expansionBasePlaylist.id);
				return;
			}
			else if (expansionBasePlaylist != null && (res = getResources()) != null && (expander = new Playlist.PlaylistExpander(expansionBasePlaylist.id, expansionBasePlaylist.title)) != null)
			{
				final String[] files = res.getStringArray(filesId);
				final String[] titles = res.getStringArray(titlesId);
				final String[] descriptions = res.getStringArray(descriptionsId);
				final String[] trackTypes = res.getStringArray(trackTypesId);

				// The expanded playlist keeps the base playlist's author, title, description and
				// artwork.
				expander.author = expansionBasePlaylist.author;
				expander.title = expansionBasePlaylist.title;
				expander.description = expansionBasePlaylist.description;
				expander.artwork = expansionBasePlaylist.artwork;

				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}

			// Checked after expand returns, because a cancel can arrive while it is running.
			if ((expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlistId);
				return;
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// The order here is: notify AudioService, replace currentPlaylist and broadcast,
				// and only then save the expanded playlist if asked.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BC_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, outputFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
			}

			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again only after it has checked its arguments.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// All the cancel work is done in onStartCommand. The intent still reaches this queue,
			// where it does nothing.
			;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. stopSelf then leads to onDestroy, and the intent is still passed to
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
