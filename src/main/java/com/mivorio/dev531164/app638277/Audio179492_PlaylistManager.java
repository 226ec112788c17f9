/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, with each request
 * handled in turn on the service's worker thread. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved or error, and error and not-loaded broadcasts carry the status name. The
 * latest loaded or expanded playlist sits in a static field that expand and save read, so those
 * need a prior successful load or a setCurrentPlaylist call. Every status change is also written
 * to private shared preferences, so the static query helpers can read it from any ContextWrapper.
 * Cancel intents are caught in onStartCommand, which flags the current loader or expander so the
 * worker stops.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists
 */
public class Audio179492_PlaylistManager extends IntentService {

	/**
	 * Names the file to read for a load, or to write for a save or a save after expanding; loaded,
	 * saved and error broadcasts echo it back.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";

	private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.LOAD";

	/**
	 * Maximum age of a stored playlist in milliseconds; 0 or less accepts any timestamp.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

	private static final String STATUS_PREF_ID = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so the playlist stays for later intents and other instances; load and expand replace
	 * it on success, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * In-memory copy of the last status, read when building error and not-loaded broadcasts and in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.CANCEL";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Written from onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The running loader or expander is kept in these fields so a cancel or onDestroy can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private static final String STATUS = "STATUS";

	/**
	 * Sets the maximum age to 0, so a load from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio179492_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Matches the action and broadcast constants, which include the Audio179492 segment; the extra
	 * keys lack it and do not start with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREF_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.EXPANDING;
		return getStatus(ctx) == status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus loading = PlaylistStatus.LOADING;
		PlaylistStatus status = getStatus(ctx);
		return status == loading || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus saving = PlaylistStatus.SAVING;
		PlaylistStatus status = getStatus(ctx);
		return status == saving || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler and error path sends through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public Audio179492_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio179492_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check so an empty name ends as ERROR_LOADING rather than
			// staying LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the default is one day; a value of 0 or less skips
			// the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a cancel can arrive while the load runs.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist get
					// the new playlist.
					sharedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				// Reached when loadPlaylist returned null without a cancel; the status it
				// recorded, such as STALE or NOT_FOUND, tells receivers why.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist compressed = sharedPlaylist;
			if (compressed == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String compressedPlaylistId = null;
			Playlist expandedPlaylist = null;
			Resources resources = null;
			int urlsResId, titlesResId, logoUrlsResId, portalUrlsResId;
			urlsResId = titlesResId = logoUrlsResId = portalUrlsResId = 0;
			boolean saveAfterExpanding = false;
			String savedPlaylistFilename = "";
			if (compressed != null) {
				compressedPlaylistId = compressed.id;
				// Each extra gives the ID of a string array resource: the descriptions extra fills
				// logoUrlsResId and the track types extra fills portalUrlsResId; missing extras
				// leave 0.
				urlsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
				logoUrlsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				portalUrlsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename other than the empty string; a null
				// filename passes here but savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding =
					!"".equals(savedPlaylistFilename)
					&& intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			// A cancel that came before this point skips reading resources and expanding.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressed.id);
				return;
			} else if (compressed != null) {
				resources = getResources();
				if (resources != null) {
					// Assigned to the field before expanding so a cancel during expand can call
					// cancel on it.
					expander = new Playlist.PlaylistExpander(compressed.id, compressed.title);
					if (expander != null) {
						String[] urls = resources.getStringArray(urlsResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] logoUrls = resources.getStringArray(logoUrlsResId);
						String[] portalUrls = resources.getStringArray(portalUrlsResId);
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.title = compressed.title;
						currentExpander.description = compressed.description;
						currentExpander.author = compressed.author;
						currentExpander.artwork = compressed.artwork;
						// The four arrays are passed in the order urls, titles, logo URLs, portal
						// URLs.
						expandedPlaylist = currentExpander.expand(urls, titles, logoUrls, portalUrls).build();
					}
				}
			}
			// Checked after expand returns, since cancel only flags the expander and the expand
			// call still returns.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedPlaylistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later save writes the expanded form.
					sharedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// Runs on the same worker thread after the expanded broadcast, moving the
					// status to SAVED or ERROR_SAVING and sending its own broadcast.
					savePlaylist(expandedPlaylist, savedPlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, compressedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist was last loaded, expanded or set; if none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlistToSave = sharedPlaylist;
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, and records which case it was
	 * in the status. The current time is taken before load, so the age includes no time spent
	 * loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field before loading so onStartCommand can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist result = null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - loader.timestamp;
			// Example: with the one-day default of 86,400,000 ms and a timestamp two days old, age
			// is 172,800,000, which is over the limit, so STALE; a timestamp in the future gives a
			// negative age and is also STALE.
			if (maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Called on the worker thread before the loaded broadcast is sent.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone during SAVING so stopping the service does not cut off a
		// save in progress.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from an earlier load, so a cancel now targets the save.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, value.name());
				// commit writes synchronously, so getStatus called after this returns sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the status held in the field, so callers set the status first; every caller here does.
	 */
	private void broadcastError(String filename, String compressedPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (compressedPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, compressedPlaylistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
