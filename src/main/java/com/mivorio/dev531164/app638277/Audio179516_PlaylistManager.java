/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, reporting
 * each outcome through app-local broadcasts and writing a PlaylistStatus to private
 * SharedPreferences that other components poll through the static getStatus helpers. A load reads
 * a file through Playlist.PlaylistLoader, rejects it when older than a maximum age, and keeps the
 * result in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * four string-array resources through Playlist.PlaylistExpander, hands it to AudioService and can
 * then save it. Cancel intents are handled on the main thread in onStartCommand and flag whichever
 * loader or expander the worker is using, which is why those fields are volatile.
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

public class Audio179516_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every broadcast goes through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load and each save; read by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so later load or expand intents on this instance
	 * also end as cancelled until the service is recreated.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; expand and save intents use it, and they
	 * depend on an earlier load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX =
			"com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev531164.app638277.PlaylistManager.";

	/**
	 * Preferences file shared by setStatus and getStatus under the key "STATUS".
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev531164.app638277.Audio179516.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public Audio179516_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audio179516_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only when no save is under way, so a save started by an
		// expand or save intent is not flagged here.
		if(status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a cancel reaches a load or expand already running
		// in onHandleIntent instead of waiting behind it.
		if(intent != null)
			if(ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		// Cancel intents are still queued by super; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist;

				// A null filename leaves the error broadcast without a filename extra; the status
				// sent is ERROR_LOADING.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Checked after loading returns, and an expander left cancelled from an
					// earlier expand also makes this load count as cancelled.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						// A null result arrives with the status loadPlaylist set (STALE, NOT_FOUND
						// or ERROR_LOADING, or FRESH if readPlaylist returned null), which
						// EXTRA_STATUS passes to receivers.
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if(ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if(playlist != null) {
					final String currentPlaylistId = playlist.id;
					// A missing extra yields 0, which is not a valid resource ID, so
					// getStringArray would throw; senders must supply all four IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(newPlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a cancel intent or onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's title, description, author and artwork and then
								// gets the resource arrays.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancellation during expand wins over any playlist it returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

					} else if(newPlaylist != null) {
						// EXPANDED is set before AudioService is told and before the broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers read the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Runs on the same worker thread, so the stored status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(newPlaylist, newPlaylistFilename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}

				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist itself rejects a null playlist or a null or empty filename with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if(ACTION_CANCEL.equals(action)) {
				// Ignore
			}
		}
	}

	/**
	 * Returns null on every failure after setting the status, except cancellation, which leaves
	 * LOADING for the caller's cancel check to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the age is measured against loader.timestamp; with maxAge
				// 86,400,000 and a timestamp 90,000,000 ms before now the playlist is STALE, and a
				// timestamp after now (negative age) is STALE too.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if(loader.isCancelled()) {
					return result;
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				long timeTakenMilliSecs = now - loader.timestamp;

				if(maxAgeInMilliseconds > 0 && (timeTakenMilliSecs < 0 ||
						timeTakenMilliSecs > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// Read only after the age check passes; FRESH is set even if the result is null.
				result = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the playlist and broadcasts.
				AudioService.onPlaylistLoaded(result);

				return result;

			} catch (FileNotFoundException notFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Lets other code supply the playlist that expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String newPlaylistFilename) {
		boolean error = false;
		Exception exception = null;

		if(playlist != null && newPlaylistFilename != null && ! "".equals(newPlaylistFilename)) {

			setStatus(PlaylistStatus.SAVING);

			// The field now holds a save loader; onDestroy sees SAVING and does not flag it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;

			try {
				loader.save(this, newPlaylistFilename);

				// Reached only if save did not throw.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFilename);
				broadcaster.sendBroadcast(broadcastIntent);

			} catch (IOException ioException) {
				exception = ioException;
				error = true;
			}

		} else
			error = true;

		// Every failure path ends here, broadcasting ERROR_SAVING with the filename when it is not
		// null.
		if(error) {
			if(exception != null)
				exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(newPlaylistFilename, null);
		}
	}

	/**
	 * Status is kept in memory for broadcasts and written with commit() so another component
	 * calling getStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		// Updated before the commit so a broadcast sent right after reads the same value.
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// The key must match the one getStatus reads.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {
		// Carries the current status field, so callers must call setStatus first; null arguments
		// are left out as extras.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever written to this preferences file.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(pref != null && pref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted value, so they report the last status written even when the service
	 * is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio179516_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so loads started with this intent never end as
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 * 24 * 60 * 60 * 1000L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
}
