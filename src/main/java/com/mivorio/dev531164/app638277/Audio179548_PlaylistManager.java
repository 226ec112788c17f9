package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step writes
 * its status to shared preferences, so other components can read it with getStatus without
 * binding to the service.
 */
public class Audio179548_PlaylistManager
extends IntentService
{
	/**
	 * Action and broadcast names are built from these prefixes, so changing one changes the names
	 * that senders and receivers must match.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.action.";
	private static final String BROADCAST_BASE = "com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.";
	/**
	 * Unlike the other prefixes, this one has no "Audio179548" segment. Callers building extras
	 * must use this exact string.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
	private static final String PREFS_BASE = "com.mivorio.dev531164.app638277.Audio179548.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * The last playlist that was loaded or expanded.
	 */
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio179548_PlaylistManager() {
		super("Audio179548_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179548_PlaylistManager.class);
		intent.putExtra(EXTRA_BASE + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
		// default is one day.
		intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading and expanding that are still going on when the service is destroyed.
	 * A loader is not cancelled while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		// Cancel any reading
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by setting its state field directly, while the expander uses
			// cancel().
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any expanding
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running task had finished. The flags are still set before the intent is queued.
		if (intent != null) {
			String action = intent.getAction();
			// This is to interrupt previous stuff
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Signal to the loader to stop reading
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				// Signal to the expander to stop expanding
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
				// The default of 86400000 ms is one day. A value of 0 or less disables the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before the cancel is still reported as an error.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							// Broadcast success. Include file that was loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before broadcasting, so receivers that
							// call getCurrentPlaylist see the new playlist.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
							broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Nothing was loaded, so broadcast that the playlist was not loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, depending on why
						// loadPlaylist returned null.
						broadcast.putExtra(EXTRA_BASE + "STATUS", status.name());
						broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// No file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = lastPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				boolean saveAfter = false;
				if (source != null) {
					playlistId = source.id;
					// Create references to the source data arrays for the Expander.
					final int filesResId = intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
					// A null filename makes saveAfter true when the flag is set. savePlaylist then
					// rejects the null filename with ERROR_SAVING.
					saveAfter = !"".equals(filename =
							intent.getStringExtra(EXTRA_BASE + "FILENAME")) &&
							intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);
					// When cancelled here, the cancellation is reported and handling stops.
					if (cancelled) {
						// Cancelled before the expander was created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					// There must be a previous playlist
					else if (source != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] subtitles = res.getStringArray(descriptionsResId);
								String[] tracktypes = res.getStringArray(trackTypesResId);

								// Copy the current playlist's title, description, author and artwork
								playlistExpander.title = source.title;
								playlistExpander.description = source.description;
								playlistExpander.author = source.author;
								playlistExpander.artwork = source.artwork;

								playlist = playlistExpander.expand(files, titles, subtitles, tracktypes).build();
							}
						}
					}
				} else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Check for cancellation
				if (playlistExpander != null && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					// Success
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// Broadcast success
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					// Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_BASE + "FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	// Returns the loaded playlist, or null if it could not be loaded, was cancelled or is too old.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			PlaylistLoader loader = playlistLoader;
			// The age is measured from the time before loading started.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long savedMillis = playlistLoader.timestamp;
				long millisOld = currentTimeMillis - savedMillis;
				// A negative age means the save time is in the future, and that is also treated as
				// stale. Example: maxAge 86400000 and age 90000000 gives STALE.
				if (maxAgeMillis > 0 && (millisOld < 0 || millisOld > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// No saved file yet; playlist is null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// Get the name from the preferences and create the enum
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PREFS_BASE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or an empty name before a loader is created, so onDestroy
		// never sees a saving loader for invalid input.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field. While status is SAVING, onDestroy leaves this loader
		// running.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			PlaylistLoader loader = playlistLoader;
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast success.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Save the status to the preferences.
		SharedPreferences preferences = getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcasts the current status as an error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the kind of error only from this status name, so setStatus must be
		// called before this method.
		broadcast.putExtra(EXTRA_BASE + "STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
