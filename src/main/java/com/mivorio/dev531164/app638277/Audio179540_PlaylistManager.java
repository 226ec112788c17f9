/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks the work by intent
 * action and hands it to loadPlaylist, the expansion block or savePlaylist. Each step records its
 * progress through setStatus, which keeps the value in a volatile field and in private shared
 * preferences, so the static status helpers can read it from any context. The current playlist is
 * held in a static field that loads and expansions replace before broadcasting, and that saves
 * write out. A cancel intent is acted on in onStartCommand on the main thread, where it can reach
 * the running loader and expander instead of waiting behind them.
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

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev531164.app638277.PlaylistStatus.*;

public class Audio179540_PlaylistManager extends IntentService {
	/**
	 * Common prefix of every action and broadcast name; getActionPrefix returns it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These results go out through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras that receivers read from result broadcasts: EXTRA_STATUS holds a PlaylistStatus name
	 * and EXTRA_PLAYLIST_ID holds the playlist id.
	 */
	protected static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	/**
	 * Extras read only by ACTION_EXPAND; the four resource ids name the string arrays handed to
	 * the expander.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file that keeps the last status under EXTRA_STATUS_KEY, so it outlives the
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179540.PlaylistManager";
	private static final String EXTRA_STATUS_KEY = "STATUS";

	/* Task classes */
	private volatile Playlist.PlaylistLoader loader; // reads and writes playlist files, cancelled on abort
	private volatile Playlist.PlaylistExpander expander; // builds the expanded playlist, cancelled on abort
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and the expand and save actions.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set only in onStartCommand and never cleared, so once set it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio179540_PlaylistManager() {
		super("Audio179540_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist regardless of its age.
	 *
	 * @param context  The Context in which to start the service.
	 * @param filename The filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip its age check; an intent without this extra would
		// get the one-day default in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Called from onHandleIntent() in its own thread. Returns the loaded playlist
	 * instead of broadcasting the result, or null.
	 *
	 * @param filename       name of the playlist file to load
	 * @param maxAgeMillisec maximum accepted age of the file; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		PlaylistStatus status;

		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled header read returns null without setting a status and is reported by
				// the caller's cancel check; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long date = loader.timestamp;
				long age = now - date;
				// Example: with a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms
				// before now has a larger age, so it is STALE and null is returned; a negative
				// age, meaning a future timestamp, is stale too.
				if (maxAgeMillisec > 0) {
					if (age < 0 || age > maxAgeMillisec) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The body is read only after the header passes the age check; AudioService gets
				// the playlist before the caller broadcasts it.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return result;
	}


	/**
	 * Read the playlist status from local storage.
	 *
	 * @param context A context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(EXTRA_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A helper function to check the internal EXPANDING status.
	 *
	 * @param context A context
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper function to check the internal LOADING status.
	 *
	 * @param context A context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads preferences once so both comparisons see the same value.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper function to check the internal SAVING status.
	 *
	 * @param context A context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Whatever is stored here is what a later ACTION_SAVE or ACTION_EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Called from onHandleIntent() in its own thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel during the save targets this loader; onDestroy leaves
			// the loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad arguments or an IOException; broadcastError reads the field just set, so
		// the error carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Save the playlist status on local storage.
	 *
	 * @param newStatus The new value of status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously on the calling thread, so the stored status is in place
		// before any broadcast that follows.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(EXTRA_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* Service methods */

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcasting method uses this manager, so it depends on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, even while onHandleIntent is busy with
		// earlier work, which lets a cancel reach a task already running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still passed on and queued here, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is in progress; a pending or
		// running expander is always cancelled.
		if (status != SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always sets 0.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

			// Checked after loadPlaylist because a cancelled read returns null without setting a
			// status, and a cancel must be reported instead of PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The broadcast carries whatever status loadPlaylist last set, such as STALE or
			// NOT_FOUND.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers calling getCurrentPlaylist get the new
				// playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}


		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);

			// Expansion works on the stored playlist, so a load or setCurrentPlaylist must come
			// first; with none stored the result is ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				// Captured so cancel and error broadcasts name the playlist that went into the
				// expansion.
				final String initialPlaylistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// a cancelled expansion is reported here
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						// Stored in the field so onStartCommand or onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carry the title, description, author and artwork over to the expanded playlist
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;

							expandedPlaylist = expander.expand(fileNames,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand wins over any result, and the broadcast uses the original
				// playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// Order: status, AudioService, stored playlist and broadcast, then an optional
					// save, so a failed save leaves the expanded playlist current with status
					// ERROR_SAVING.
					setStatus(EXPANDED);

					// The audio service gets the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding && !"".equals(filename)) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				}
			}


		} else if (ACTION_SAVE.equals(action)) {
			// Set before savePlaylist, which sets SAVING again only when its arguments pass.
			setStatus(SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// see onStartCommand()
		}
	}


}
