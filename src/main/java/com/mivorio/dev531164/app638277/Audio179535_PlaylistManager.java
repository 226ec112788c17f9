/*
 * Background service that loads, expands and saves a playlist one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Callers start it
 * with LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent dispatches them; loadPlaylist and
 * savePlaylist do the file work through Playlist.PlaylistLoader, and expansion builds a new
 * playlist with Playlist.PlaylistExpander from string-array resources. The playlist in memory is a
 * static shared by every instance and by callers. Progress is mirrored into shared preferences so
 * the static helpers can read it without a service instance. CANCEL is caught in onStartCommand
 * before it is queued, so it can reach work that is already running.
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

public class Audio179535_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; volatile makes the
	 * write visible there. Nothing in this class resets it, so once set it stays true for this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the job in progress so onStartCommand and onDestroy, which run on the main thread, can
	 * cancel it. Each new load or save replaces loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
	 * broadcast read this field, not preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist currently held in memory
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

	public Audio179535_PlaylistManager() {
		super("Audio179535_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted.
	 * Leaving the extra out would instead apply the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeds and the saved copy is fresh. Otherwise it
	 * returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with the status unchanged
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus failStatus = null;
			try {
				// Load playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Don't continue if cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from the time taken just before load to loader.timestamp.
				// Example: with maxAgeMillis 86400000 and a timestamp two days old, ageMillis is
				// 172800000, over the limit, so the status becomes STALE and null is returned. A
				// timestamp in the future gives a negative age, which is also STALE unless
				// maxAgeMillis is 0 or less.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					// Only a fresh copy is read. AudioService hears of it before onHandleIntent
					// sends its broadcast.
					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfex) {
				// A missing file is kept apart from other IO errors, so the NOT_LOADED broadcast
				// carries NOT_FOUND rather than ERROR_LOADING.
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Status is left untouched on the early return for cancel, so it stays LOADING
			// until the caller sets it.
			if (failStatus != null) setStatus(failStatus);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Last known playlist status, stored in shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored value must be a PlaylistStatus name; setStatus writes name(), and valueOf
		// throws IllegalArgumentException for any other string.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on. It is held in memory only, not
	 * written to preferences.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING with an error broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Putting the save in loader lets onDestroy see it, and onDestroy leaves the loader
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// Couldn't save - broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * a later getStatus from another component reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called before this. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they describe the last request even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so all handlers rely on onCreate having run
		// first, which the service lifecycle ensures.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the limit is 86400000 ms, one day. A value of 0 or less,
			// as createLoadIntent sets, accepts a copy of any age.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			// A missing or empty filename fails before any loader is created and reports
			// ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load and broadcast playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If the loading was cancelled, don't broadcast playlist loaded
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// A cancel seen on the flag, on the loader, or on an expander left over from an
				// earlier EXPAND turns the result into CANCELLED_LOADING, even when a playlist was
				// read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Broadcast playlist loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the shared current one before receivers are told
				// about it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// Broadcast playlist not loaded
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local, so the rest of this branch uses one object even if
			// setCurrentPlaylist replaces the static meanwhile.
			final Playlist currentPlaylist = Audio179535_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;
			// All four ids must name string-array resources. The default 0 is not a valid resource
			// id, and getStringArray throws Resources.NotFoundException for an invalid id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string check, so with the flag set savePlaylist
			// still runs and reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand and broadcast playlist
			Playlist expandedPlaylist = null;
			if (cancelled) { // Cancelled?
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title, and gets its
					// author, description and artwork copied in before the resource arrays are
					// expanded into it.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expander.title = currentPlaylist.title;
						expander.artwork = currentPlaylist.artwork;

						Playlist.PlaylistExpander newPlaylistBuilder = expander.expand(
								files, titles, descriptions, trackTypes);

						expandedPlaylist = newPlaylistBuilder.build();
					}
				}
			}
			// Don't broadcast/save expanded playlist if cancelled
			if (expander != null && expander.isCancelled()) {
				// Broadcast error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			// Steps run in this order: AudioService is notified, then the shared playlist is
			// replaced and the broadcast is sent, and only then does the optional save run. That
			// save overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Passes the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Broadcast playlist expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio179535_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
				return;
			}
			// Couldn't expand - broadcast error
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlaylistId);
			return;

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is shared at this moment; if there is none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a cancel reaches work
			// already running on the worker thread instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Quit at next checkpoint
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to the IntentService queue; the CANCEL
		// branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
