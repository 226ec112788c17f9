/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll progress through the
 * static status helpers without binding to the service. A load reads a file through
 * PlaylistLoader, can reject it by age, and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from that current one plus four string-array resources, and it can
 * go on to save the result. A cancel intent is caught in onStartCommand on the main thread, where
 * it flags the service and cancels whichever loader or expander is in progress.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179505_PlaylistManager extends IntentService {
	static final String ACTION_LOAD =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_EXPAND =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_SAVE =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.CANCEL";

	/**
	 * Serves both as the shared-preferences file name that holds the status and, with a trailing
	 * dot, as the action prefix.
	 */
	static final String PREFS_KEY = "com.mivorio.dev531164.app638277.Audio179505.PlaylistManager";

	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		"com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	static final String PREF_STATUS = "STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// ---------------------------------------------------------------------

	public Audio179505_PlaylistManager() {
		super("Audio179505_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only tests the age
		// when maxAge is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
	 * error; every path except a cancel sets a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus reason = null;
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp 172,800,000 ms before now,
					// age exceeds maxAge and the result is STALE; a timestamp in the future gives
					// a negative age, which is also STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0 &&
						(age < 0 ||
						 age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached on a cancel without failure, with the status still LOADING;
				// onHandleIntent then turns it into CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				reason = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				reason = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(reason);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name, while setStatus only stores name().
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	/**
	 * The ACTION_ and BROADCAST_ names begin with this prefix; the EXTRA_ names use a different
	 * stem and do not.
	 */
	public static String getActionPrefix() {
		return PREFS_KEY + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running so the write is not
		// cancelled midway.
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist to write it, replacing any load loader held in the
		// field.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously so getStatus in another component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so callers in other components need only a Context,
	 * not the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through this manager, and onCreate always runs before
		// onHandleIntent, so it is ready by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread when the service stops, including after stopSelf from a cancel.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------------

	private volatile PlaylistLoader loader;
	/**
	 * Both hold the most recent worker object, written on the worker thread and cancelled from the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistExpander expander;

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on a single worker thread, so a load,
		// an expand and a save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true to other components for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel during loading wins even
				// if a playlist was read.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist left by an earlier LOAD or EXPAND; with none,
				// the outer else reports ERROR_EXPANDING without an id.
				Playlist playlistBase = getCurrentPlaylist();
				if (playlistBase != null) {
					final String playlistId = playlistBase.id;
					// Each id defaults to 0, which names no resource, so callers must send all
					// four ids for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save; a missing (null) filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBase.id);
						return;
					} else if (playlistBase != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a CANCEL that arrives mid-expansion can reach
							// it.
							expander = new PlaylistExpander(playlistBase.id, playlistBase.title);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								expander.title = playlistBase.title;
								expander.description = playlistBase.description;
								expander.author = playlistBase.author;
								expander.artwork = playlistBase.artwork;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel during expansion discards the built playlist and leaves
					// currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notifies the audio service with the expanded playlist, as the broadcast
						// and currentPlaylist use.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't do anything here, action is read in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a load or expand already in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so any later LOAD or EXPAND this instance
				// handles ends as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
