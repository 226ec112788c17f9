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
 *	This service manages a single playlist: it loads, expands and saves it, reports the results
 *	with local broadcasts and keeps its current status in the shared preferences.
 *
 * LOADING:
 * 		Start the service with createLoadIntent() and wait for a broadcast telling you that the
 * 		loading has completed or failed.
 *
 * CANCELLING:
 *		Send ACTION_CANCEL; it is handled at once in onStartCommand().
 *
 * READING THE STATUS
 * 		Use:
 * 			getStatus(ContextWrapper)
 * 		or
 * 			isExpanding(ContextWrapper)
 * 			isLoadingOrExpanding(ContextWrapper)
 * 			isSavingOrExpanding(ContextWrapper)
 */
public class Audio179522_PlaylistManager extends IntentService {
	private static final String
				/**
				 *	Actions that can be requested:
				 */
				ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.action.LOAD",
				ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.action.SAVE",
				ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.action.EXPAND",
				ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.action.CANCEL",
				/**
				 *	Broadcasts that can be sent back
				 */
				BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.broadcast.PLAYLIST_LOADED",
				BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.broadcast.PLAYLIST_SAVED",
				BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager.broadcast.ERROR",
				/**
				 *	Extras
				 */
				EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS",
				EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID",
				EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
				EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
				EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				/**
				 *	Oldest saved file accepted when loading; 0 or less accepts a file of any age
				 */
				EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
				/**
				 *	Saved Preferences
				 */
				SHARED_PREFERENCES_NAME = "com.mivorio.dev531164.app638277.Audio179522.PlaylistManager",
				PREF_STATUS = "STATUS";

	public Audio179522_PlaylistManager() {
		super("Audio179522_PlaylistManager");
	}

	/**
	 *	Set this to true if cancel is called
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179522_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, fileName);

		// A zero age turns off the staleness check in loadPlaylist(), so any saved file is
		// accepted; without this extra onHandleIntent() would fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 *	Try and load a file as a playlist. Returns null if the file is older than maxAgeMilliseconds,
	 *	if the loading is cancelled or fails, or if no file was found.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist ans = null;
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					long softStartTimeMillis = System.currentTimeMillis();
					loader.load(Audio179522_PlaylistManager.this, fileName);
						if ((!loader.isCancelled()) && (!loader.hasFailed())) {
							// Age of the saved file measured from just before loading; a negative
							// delta means the file claims a time in the future and is treated as
							// stale too.
							long delta = softStartTimeMillis - loader.timestamp;
							// With a limit of 0 or less, neither a future nor an old timestamp
							// rejects the file.
							if ((maxAgeMilliseconds > 0) && ((delta < 0) || (delta > maxAgeMilliseconds))) {
								setStatus(PlaylistStatus.STALE);
								return null;
							}
								ans = loader.readPlaylist(Audio179522_PlaylistManager.this);
								setStatus(PlaylistStatus.FRESH);
								// The status is FRESH before AudioService hears of the playlist,
								// so a status read during that call already reports success.
								AudioService.onPlaylistLoaded(ans);
						} else if (loader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
				} catch (FileNotFoundException e){
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return ans;
	}

	/**
	 *	Reads the latest status saved to the preferences by this service.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus ans = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored value is an enum name written by setStatus(); valueOf() throws if it
				// ever holds a name that PlaylistStatus lacks.
				ans = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ans;
	}

	/**
	 *	Base name of the preferences used by this class.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers build keys by appending to this name.
		return SHARED_PREFERENCES_NAME +".";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist, null name or empty name is reported as ERROR_SAVING with an error
		// broadcast, never as a silent no-op.
		if ((p != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 *	Current status of this service, also saved to the preferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;

    /**
     * The field is updated first so broadcastError() and the status extras report the new value
     * even if the preferences cannot be written.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus() from another component sees the
				// new status as soon as this returns.
				ed.commit();
			}
		}
	}

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 *	These read the status saved by getStatus().
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean ans = false;
		PlaylistStatus status = getStatus(wrapper);
		ans = (status == PlaylistStatus.EXPANDING);
		return ans;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean ans = false;
		PlaylistStatus status = getStatus(wrapper);
		ans = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return ans;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean ans = false;
		PlaylistStatus status = getStatus(wrapper);
		ans = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return ans;
	}

	/**
	 *	Called when this is activated - does nothing except get a broadcastManager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never cancelled on destroy, so a playlist file is not left half
		// written; loads and expansions are.
		if (this.status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				// The state is set directly rather than through a method; the loader is expected
				// to check it while running.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 *	Based on the intent, do these things depending on the action:
	 *
	 *		LOAD	Load a playlist from a file
	 *		EXPAND	Expand the current playlist from resource arrays, and save it if asked to
	 *		SAVE	Save the current playlist to a file with this name
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 24 * 60 * 60 * 1000 = 86,400,000 ms are
				// rejected; createLoadIntent() always passes 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));  // A whole day!
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist p = loadPlaylist(fileName, maxAgeMilliseconds);
					// Any cancel flag, whether from the service or either worker, turns the
					// outcome into CANCELLED_LOADING, even if a playlist was already loaded.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (p != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
							loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
								loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(loadedBroadcast);
						} else {
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING as set by loadPlaylist().
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					// Kept here so the error broadcasts below can name the playlist even when
					// expansion fails or is cancelled.
					String id = current.id;  // Broadcast with errors, also when the expansion is cancelled
					boolean saveIt = false;
					int playlistLabes5id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int	labelsId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						validChoicesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving can be requested without a
					// name; savePlaylist() then reports ERROR_SAVING.
					saveIt = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, current.id);
						return;
					} else if (current != null) {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] playlistLabes5i, labels, descriptions, validChoicesS;
								// Each resource id defaults to 0 when its extra is missing, which
								// getStringArray() rejects with an exception.
								playlistLabes5i = r.getStringArray(playlistLabes5id);
								labels = r.getStringArray(labelsId);
								descriptions = r.getStringArray(descriptionsId);
								validChoicesS = r.getStringArray(validChoicesId);
								expander.title = current.title;
								expander.description = current.description;
								expander.author = current.author;
								expander.artwork = current.artwork;
								p = expander.expand(playlistLabes5i, labels, descriptions, validChoicesS).build();
							}
						}
					}
					// The expander may be left over from an earlier intent, so a past cancellation
					// also marks this expansion as cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the current playlist all use the
						// expanded one.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// Saving happens after the expanded broadcast, so receivers hear EXPANDED
						// before SAVING and SAVED.
						if (saveIt) {
							savePlaylist(p, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 *	Handles a cancel request at once instead of queueing it, so the running #loader and/or #expander can be stopped
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Other actions reach onHandleIntent() in order through the superclass; a cancel must
			// act on work already running.
			if (ACTION_CANCEL.equals(action)) {  // Only check for this: other actions are in the queue
				// The flag is never reset, so every later intent handled by this instance counts
				// as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy(), which cancels the workers again
				// unless a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
