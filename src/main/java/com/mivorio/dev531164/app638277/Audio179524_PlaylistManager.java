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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio179524_PlaylistManager extends IntentService {
	
	/* Action to load playlist */
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.action.LOAD";
	/* Action to expand playlist */
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.action.EXPAND";
	/* Action to save playlist */
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.action.SAVE";
	/* Action to cancel loading or expanding */
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.action.CANCEL";
	
	/* Broadcast when playlist loaded */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/* Broadcast when loading requested playlist failed */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/* Broadcast when loaded playlist was expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/* Broadcast when playlist has been saved */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/* Broadcast when error occurred */
	static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.broadcast.ERROR";

	/* Name of playlist file to load */
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	/* Maximum age of playlist file */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/* Playlist ID to use for resulting playlist after it is expanded */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	/* Playlist status (used in error handling) */
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	/* Resource ID of string array containing names of media files */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	/* Resource ID of string array containing item titles */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	/* Resource ID of string array containing item descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/* Resource ID of string array containing item types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/* Save expanded playlist after expanding? */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Playlist loader */
	private volatile Playlist.PlaylistLoader loader = null;
	/* Playlist expander */
	private volatile Playlist.PlaylistExpander expander = null;
	/* Playlist loading status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * so it must stay volatile. Once true it is never reset on this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio179524_PlaylistManager() {
		super("Audio179524_PlaylistManager");
	}
	
	/**
	 * Creates an intent to request the service to load a playlist.  The caller should use the
	 * return value to call Context.startService().
	 * @param context - context to create intent with
	 * @param filename - filename of playlist file
	 * @return intent to request loading of the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179524_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so playlists loaded through this
		// intent are never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified playlist file only if it is not older than the specified maximum age in milliseconds.
	 * If the file is older than this, it will not be loaded and null will be returned.
	 * If maxAgeMillisecs <= 0 no age check will be done
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return loaded playlist, if successful and not older than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before opening so that onStartCommand and onDestroy can mark this
		// loader as cancelled while it is still reading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try  {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the playlist null and the status at LOADING, while a
				// failed load leaves it null with ERROR_LOADING.
				// The caller then checks for cancellation before it treats the null as "not
				// loaded".
				if (loader.isCancelled()) { // Nothing to read
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The timestamp is compared with the time taken before load(). A negative age
					// means a timestamp in the future, and the file is treated as stale.
					long fileAge = loadStartTime - loader.timestamp;
					// Because && binds tighter than ||, the test reads "no limit, or 0 <= age <=
					// limit". With a limit of 86400000 ms, a file that is 90000000 ms old is
					// marked STALE and not read.
					if ((maxAgeMillisecs <= 0) || (fileAge >= 0) && (fileAge <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						/* Handled in return value */
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Read playlist status from shared preferences
	 * @param context
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179524.PlaylistManager", Context.MODE_PRIVATE);
		if ((statusPrefs != null) && (statusPrefs.contains("STATUS")))  {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			currentStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * Prefix for any action entry
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179524.PlaylistManager.";
	}

	/* Last loaded or expanded playlist */
	private static Playlist loadedPlaylist;
	static void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/* Local broadcast manager */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Saves the specified playlist to the specified file.
	 * @param playlist - playlist to save
	 * @param filename - playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected along with null, so the error broadcast may carry an empty
		// name but never a missing playlist.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					/* Send name of saved file */
					saved.putExtra(EXTRA_FILENAME, filename);
					// This broadcast is sent only after save() returns without throwing. On
					// IOException the error broadcast is sent instead.
					localBroadcastManager.sendBroadcast(saved);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates status in shared preferences and keeps local copy
	 * @param newStatus - new loading status
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is kept for broadcastError on this instance. The preference is kept so that
		// the static is* checks can read the status from other components.
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179524.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEd = statusPrefs.edit();
			if (statusPrefsEd != null) {
				statusPrefsEd.putString("STATUS", newStatus.name());
				// commit() is synchronous, so a getStatus call right after this sees the new
				// value. This runs on the worker thread, except when called from the main thread.
				statusPrefsEd.commit();
			}
		}
	}

	/**
	 * Broadcasts appropriate error message based on the current playlist status
	 * @param filename - playlist filename (optional, can be null)
	 * @param playlistId - playlist ID (optional, can be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver tells the kind of failure apart only by this status name, so updateStatus
		// must run before every call.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Get last loaded or expanded playlist (may be null)
	 * @return loadedPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Is a playlist being expanded?
	 * @param context
	 * @return true if playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is a playlist currently being loaded or expanded?
	 * @param context
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is a playlist currently being saved or expanded?
	 * @param context
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted. Only a loader that is still opening or reading
		// gets cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if ((cancelled)
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPl == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoaded);
					} else {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							/* Make playlist available to broadcast receiver */
							setCurrentPlaylist(loadedPl);
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPl.id);
							localBroadcastManager.sendBroadcast(loaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPl = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descResId = 0;
				int trackTypesResId = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				if (pl != null) {
					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !("".equals(saveFilename))
						&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				}
				if (pl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = pl.id;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								// Resource IDs default to 0 when absent. getStringArray(0) throws
								// Resources.NotFoundException, which is not caught here.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								/* Carry the playlist's settings over to the expanded playlist */
								expander.title = pl.title;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.artwork = pl.artwork;
								expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a built result, so a playlist expanded
					// just before cancel is discarded.
					if ((expander != null) && (expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPl != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist, which receivers get
						// through the static field.
						AudioService.onPlaylistExpanded(expandedPl);
						if (expandedPl != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								/* Make expanded playlist available to broadcast receiver */
								setCurrentPlaylist(expandedPl);
								expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
								localBroadcastManager.sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							// Saving runs only after the EXPANDED broadcast, so receivers see the
							// expanded playlist before SAVING is recorded.
							savePlaylist(expandedPl, saveFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before the null checks. savePlaylist may override it at once
				// with ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				/* Save currently loaded playlist */
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* Nothing to handle here - handled in onStartCommand */
			}
		}
	}

	/**
	 * Override to handle cancel command
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
			&& (ACTION_CANCEL.equals(intent.getAction()))) {
			// This runs on the main thread ahead of the queued work. It flags the loader and
			// expander being used right now by the worker thread.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() does not interrupt onHandleIntent. The worker sees the cancellation
			// through the flags set above.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
