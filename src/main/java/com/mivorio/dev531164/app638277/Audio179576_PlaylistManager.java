/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast under the action prefix. Each action first
 * records a status through setStatus, which writes it both to a field and to a private preferences
 * file, so the static query methods can read progress from any component. A playlist that loads or
 * expands successfully is stored in the static currentPlaylist, which EXPAND uses as its source
 * and SAVE writes out. A CANCEL intent is acted on in onStartCommand on the main thread, flagging
 * the running loader or expander instead of waiting its turn in the queue.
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

/**
 * Runs one intent at a time on a worker thread. Status is kept both in a field and in shared
 * preferences so other components can poll it through getStatus without binding to the service.
 */
public class Audio179576_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; set after a successful load or expand
	 * and by setCurrentPlaylist, and read as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD handler checks it after loading and
	 * the EXPAND handler before expanding.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The intent names this service by class, so starting it queues a LOAD on this service
	 * directly.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio179576_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
		// A max age of zero accepts a saved playlist of any age
		loadIntent.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, 0L);
		return (loadIntent);
	}

	/**
	 * Returns the playlist only when the loader finished, was not cancelled and its saved data is
	 * new enough. Every other outcome returns null and records the reason in the status, except
	 * cancellation, which leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's saved timestamp to the moment loading began; for
					// example, a start of 100000 and a timestamp of 40000 give an age of 60000.
					long age = startTime - loader.timestamp;
					// A positive maxAge rejects data older than itself or stamped in the future.
					// With the default 86400000, an age of 60000 is fresh and 90000000 is stale; a
					// maxAge of 0 skips the check.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	/**
	 * Reads the status last committed by setStatus from the same preferences file and returns
	 * UNKNOWN if none has been written. valueOf needs one of the enum's names, and setStatus only
	 * ever writes those.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String stateStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stateStr);
			}
		}
		return (status);
	}

	public static String getActionPrefix() {
		return ("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.");
	}

	/**
	 * Extra keys use this prefix, which differs from the action prefix; senders must build keys
	 * from the same strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
	private static final String STATUS = "STATUS";
	private static final String FILENAME = "FILENAME";
	private static final String PLAYLIST_ID = "PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "FILES_RES_ID";
	private static final String TITLES_RES_ID = "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename or an IOException,
	 * leaves error true, so it ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcasts this instance sends; the preference copy is what getStatus
	 * returns to other components. commit writes synchronously, so a poll made right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status with whichever of filename and playlist ID is non-null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PREFIX + STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * IntentService uses this name for the worker thread it creates.
	 */
	public Audio179576_PlaylistManager() {
		super("Audio179576_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * These checks read the persisted status, so any component with a ContextWrapper can use them
	 * without holding a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An expander that is pending or running is cancelled whatever the status, unlike the
		// loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a status first so pollers
	 * can see the work in progress, then broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a CANCEL that arrived during the
					// load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one applies.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if (source != null) {
					boolean save = false;
					String saveFilename = "";
					Playlist expanded = null;
					String sourceId = source.id;
					// A missing resource-ID extra reads as 0, which is not a valid resource ID, so
					// callers must supply all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
					// Saving needs both the flag and a filename that is not empty. A null filename
					// passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					save = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding, so a CANCEL
							// that arrives during expand can reach it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.title = source.title;
								expander.author = source.author;
								expander.artwork = source.artwork;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist here means a later SAVE or EXPAND
							// acts on the expanded version.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the front of the
				// queue.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent. The intent is still passed
		// to super and queued, and onHandleIntent then ignores it.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
