/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time. Progress is kept as a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can report it to other components without binding to
 * the service. Results go out as local broadcasts, and a successful load or expand replaces the
 * static current playlist, which later expand and save requests work on. A cancel request is
 * handled in onStartCommand on the main thread, so it can mark the running loader or expander
 * cancelled while the worker is still busy.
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

public class Audio167532_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of every action and broadcast name, exposed through getActionPrefix so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio167532.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio167532_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio167532.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is written after a successful load or
	 * expand and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;

	}

	// The status is persisted so that it can be queried outside of the service
	static PlaylistStatus getStatus(ContextWrapper context)	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains(PREFS_STATUS))) {
			String statusName = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and cleared nowhere, so every later load or expand handled by
	 * this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio167532_PlaylistManager() {
		super("Audio167532_PlaylistManager");
	}

	/**
	 * Returns null on every failure and sets the matching status; only the FRESH path reaches the
	 * AudioService notification.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// The start time is taken before loading, so the file age does not include the time
			// spent reading it.
			long startTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			long fileAgeInMilliSecs = startTime - loader.timestamp;
			// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms before the start, the
			// age exceeds the limit and the result is STALE; a negative age, meaning a timestamp
			// after the start, is also STALE.
			if (maxAgeInMillisecs > 0L && (
					(fileAgeInMilliSecs < 0L) || (fileAgeInMilliSecs > maxAgeInMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return result;
		}
		catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		AudioService.onPlaylistLoaded(result);
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException.
		if (playlist !=null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy can see it; onDestroy does not mark the loader
			// cancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
                e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS,newStatus.name());
				// commit writes synchronously, so getStatus in another component already sees the
				// new value when the following broadcast arrives.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred, since one error action
		// serves loading, expanding and saving.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio167532_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; intents from
			// createLoadIntent always carry 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName,null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after loading returns, so a cancel that arrived meanwhile reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled ||
					((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName,null);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				if (playlist != null) {
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Reached for NOT_FOUND, STALE and ERROR_LOADING; the status extra lets receivers tell
			// them apart.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id defaults to 0 when its extra is missing and is passed unchanged to
			// getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag extra and a non-empty name; a null name passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ((! "".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// A cancel during expansion wins over the built result, which is then dropped.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Order matters: status becomes EXPANDED, AudioService is handed the playlist, the
			// current playlist is replaced and announced, and only then the optional save moves
			// the status on to SAVING and SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current when this intent is handled, which may be an
			// expanded one from an earlier intent in the queue.
			savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// Cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
				(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
