/*
 * Loads, expands and saves playlists as queued requests on the IntentService worker thread, and
 * reports each outcome by local broadcast. Each step sets a status, and setStatus also writes it
 * to shared preferences so other components can poll it through the static getters. A loaded or
 * expanded playlist is kept in a static field that expand and save read, so a load (or
 * setCurrentPlaylist) must come before either has anything to work on. Cancel requests are caught
 * in onStartCommand, which sets flags and stops the service; the handlers check those flags only
 * after a step finishes.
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

public class Audio179523_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is set when a load or expand is broadcast
	 * or through setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker,
	 * hence volatile; nothing here resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and every save; onDestroy and a cancel request mark whichever loader
	 * is current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Kept in memory so error broadcasts can report it; setStatus mirrors each change into shared
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Audio179523_PlaylistManager() {
		super("Audio179523_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only receivers registered with LocalBroadcastManager in this process get these
		// broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loader if it's still running, unless it's saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expander if it's still running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 h, or 86,400,000 ms; createLoadIntent passes
				// 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand may arrive during loading, so the flag and both
					// workers are checked; a cancelled load sends an error broadcast even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
					// A null here covers not found, stale and failed loads; the status set in
					// loadPlaylist, sent as EXTRA_STATUS, tells them apart.
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist,filename);
					} else {
						// Broadcast failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename extra is added only when it is non-null, so an empty name is
					// sent but a null one is not.
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the static playlist; with none loaded, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Each of the four ids must name a string-array resource; a missing extra gives 0,
				// for which getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when the flag is set, and savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is seeded with the playlist's id and title before its other
						// fields are copied.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's title, description, author and artwork, and the
							// resource arrays are passed to expand.
							expander.title = playlistToExpand.title;
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;
							expandedPlaylist = expander.expand(fileNames,titles,descs,trackTypes).build();
						}
					}
				}

				// A cancel arriving during expand shows up here through the expander, after expand
				// has already returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then broadcastPlaylistExpanded makes the
					// expanded playlist the static current one, so a later save writes the
					// expanded version.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					if (saveAfterExpanding) {
						// savePlaylist sets its own status, so a successful save leaves SAVED, not
						// EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current gets written; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and passed the age check;
	 * other paths return null after setting a status that says why, except a cancel, which leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(Audio179523_PlaylistManager.this,filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, the age
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also stale; a limit of 0 or less skips the check.
				long ageMillis = now - loader.timestamp;
				if (maxLoadAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxLoadAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Playlist loading succeeded
				playlist = loader.readPlaylist(Audio179523_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// currentPlaylist is not set here; broadcastPlaylistLoaded sets it afterwards.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				if (true) e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success broadcasts SAVED and returns early; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel now targets this save's loader; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio179523_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				if (true) e.printStackTrace();
			}
		}
		// If we get here then the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * commit writes synchronously, so getStatus, which reads the same preferences, sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Besides broadcasting, this makes the loaded playlist the static current one that expand and
	 * save depend on.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlist != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name lets receivers tell cancels, not-found, stale and failed steps
	 * apart; filename and id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		final Playlist playlist = currentPlaylist;
		return playlist;
	}

	/**
	 * A maximum age of 0 means loads started through this intent accept a file of any age.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD,null,context, Audio179523_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS,0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives, before the IntentService queues it, so a
	 * cancel takes effect at once instead of waiting behind the running job. The cancel intent
	 * still goes to super, is queued and reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop service and cleanup
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
