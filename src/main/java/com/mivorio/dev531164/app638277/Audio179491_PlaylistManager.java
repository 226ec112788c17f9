/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, chosen by the intent action. Each step
 * records its progress as a PlaylistStatus, both in a field and in SharedPreferences so other
 * components can poll it through the static helpers, and each result goes out as a local
 * broadcast. The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * jobs read. A CANCEL intent is caught in onStartCommand on the main thread and sets flags that
 * the running job checks.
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

public class Audio179491_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, so every broadcast in this class relies on onCreate having run;
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance between intents; LOAD and EXPAND
	 * replace it and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio179491_PlaylistManager() {
		super("Audio179491_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist. Without the extra, onHandleIntent
	 * defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.LOAD",
			null, context, Audio179491_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is not stale; every
	 * other path returns null after setting the status (ERROR_LOADING, STALE, NOT_FOUND), except
	 * cancellation, which leaves it for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before the load, so the age is measured from when this request started rather
			// than when reading ended.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long age = now - loader.timestamp;
			// With the default one-day maxAge (86,400,000 ms), a file stamped two days earlier
			// gives age 172,800,000 and is STALE; a stamp in the future gives a negative age and
			// is also STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so any component with a context can check progress without
	 * binding; an absent key gives UNKNOWN, while a stored string that no enum constant has would
	 * make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
	 * broadcast when the playlist or filename is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(
				"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(
				"android.intent.category.DEFAULT");
			intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				filename);

			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 * broadcastError reads this.status, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, plus the filename and playlist id only when given, so
	 * receivers can tell which job failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(
			"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.ERROR");
		intent.addCategory(
			"android.intent.category.DEFAULT");
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone so a write in progress is not cut short; loaders
		// doing anything else are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.LOAD".equals(action)) {

			// Set first so isLoadingOrExpanding reports true for the whole job, including the
			// early error exit below.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent.
			long maxAge = intent.getLongExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading, so a cancel that arrived mid-load turns any result, even a
			// loaded playlist, into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent broadCast = new Intent();
					broadCast.setAction(
						"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadCast.addCategory(
						"android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					broadCast.putExtra(
						"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
						filename);
					broadCast.putExtra(
						"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);

					broadcaster.sendBroadcast(broadCast);
				}

				return;
			}

			// The STATUS extra here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can decide whether to retry.
			Intent broadCast = new Intent();
			broadCast.setAction(
				"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadCast.addCategory(
				"android.intent.category.DEFAULT");
			broadCast.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS",
				status.name());
			broadCast.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				filename);

			broadcaster.sendBroadcast(broadCast);
		}
		else
			if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist old = currentPlaylist;
				if (old == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcast at the end names the original playlist even when
				// expansion produces nothing.
				String id = old.id;

				// Each id defaults to 0, which is not a valid resource, so getStringArray would
				// throw; callers must supply all four arrays.
				int filesId = intent.getIntExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
					0);
				int titlesId = intent.getIntExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
					0);
				int descriptionsId = intent.getIntExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesId = intent.getIntExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);

				String filename = intent.getStringExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				// A null filename still allows saving here; savePlaylist then sets ERROR_SAVING
				// and broadcasts an error.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old.id);
					return;
				}
				else if (old != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the old playlist's id and metadata, so the
						// built playlist keeps the same id, title, author, description and
						// artwork.
						expander = new Playlist.PlaylistExpander(old.id,
							old.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId),
								titles = res.getStringArray(titlesId),
								descriptions = res.getStringArray(descriptionsId),
								trackTypes = res.getStringArray(trackTypesId);
							expander.title = old.title;
							expander.author = old.author;
							expander.description = old.description;
							expander.artwork = old.artwork;

							playlist = expander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old.id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadCast = new Intent();
						broadCast.setAction(
							"com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadCast.addCategory(
							"android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						broadCast.putExtra(
							"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

						broadcaster.sendBroadcast(broadCast);
					}

					// Saving runs after the EXPANDED broadcast, so receivers may see EXPANDED and
					// then SAVING, SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else {
				if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.SAVE".equals(action)) {

					// savePlaylist saves whatever currentPlaylist holds; with none loaded it
					// records ERROR_SAVING instead.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(
						currentPlaylist,
						intent.getStringExtra(
							"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME"));
				}
				else {
					if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.CANCEL".equals(action)) {
						// Cancellation is handled in onStartCommand.
					}
				}
			}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here because IntentService queues intents behind the running job; catching
		// CANCEL on the main thread lets it reach the loader and expander while they work.
		if (intent != null
			&& "com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent later does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
