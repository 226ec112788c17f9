/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status saved in shared preferences. Callers send LOAD, EXPAND,
 * SAVE or CANCEL intents; onHandleIntent handles them one at a time on a worker thread, while
 * CANCEL is also caught early in onStartCommand so it can reach work already running. The most
 * recent playlist is kept in a static field: LOAD replaces it, EXPAND reads it and replaces it
 * with the expanded result, and SAVE writes it out. Every status change goes through setStatus, so
 * other components can read it with getStatus and the isXxx helpers even when the service is not
 * running.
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

public class Audio179579_PlaylistManager extends IntentService {
	/**
	 * The status is stored as a PlaylistStatus name under the STATUS key of this private
	 * preferences file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives each service instance; EXPAND only works after a LOAD or a
	 * setCurrentPlaylist call has filled it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	private volatile boolean _cancelIt;
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	
	public Audio179579_PlaylistManager() {
		super("Audio179579_PlaylistManager");
	}
	
	/**
	 * Every ACTION_ and broadcast action string starts with this prefix, but the EXTRA_ keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179579.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist sharedPlaylist) {
		Audio179579_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check; an intent without this extra gets a limit of
	 * 86,400,000 ms (24 h) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the stored copy loads and is fresh enough; otherwise it
	 * returns null and records the reason as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			PlaylistStatus status;
			try {
				// The time is read before loading, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!(_loader.isCancelled() || _loader.hasFailed())) {
					// With a 24 h limit and a timestamp 2 h old, age is 7,200,000 ms, which is
					// within the limit, so the result is FRESH; a timestamp in the future gives a
					// negative age and is treated as STALE.
					long age = now - _loader.timestamp;
					// A max age of 0 or less disables the staleness check
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = _loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null here without changing the status, which stays as
				// the caller set it.
				return result;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return result;
	}

	/**
	 * Reads the last status written by setStatus and returns UNKNOWN if none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the result is SAVED plus a saved broadcast, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is kept in _loader, which is why onDestroy leaves it alone while
			// the status is SAVING.
			if ((_loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					_loader.save(this, filename);
					PlaylistStatus status = PlaylistStatus.SAVED;
					setStatus(status);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from _status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the queued intent would only reach
		// onHandleIntent after the current work finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			_cancelIt = true;
			if (_loader != null) {
				_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}
			Audio179579_PlaylistManager.this.stopSelf();
		}
		// The cancel intent is still queued; the empty CANCEL branch in onHandleIntent ignores it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A load still pending or running is marked cancelled, but a save in progress is left to
		// finish; any active expansion is always cancelled.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null) {
				if (_loader.isRunning() || _loader.isPending()) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isPending() || _expander.isRunning()) {
				_expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel outranks any playlist already loaded, so receivers get
					// CANCELLED_LOADING and not a loaded broadcast.
					if (_cancelIt || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist gets the new one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Callers must pass all four array resource ids, because getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) still lets the flag through, since only "" is
					// excluded; the later savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// _cancelIt is set by a CANCEL intent that arrived before this expansion
					// started.
					if (_cancelIt) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							_expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (_expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
					    		_expander.title = playlist.title;
					    		_expander.description = playlist.description;
					    		_expander.author = playlist.author;
					    		_expander.artwork = playlist.artwork;
								// The four arrays are handed over in this order: files, titles,
								// descriptions, track types.
								expandedPlaylist = _expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel detected during expansion outranks any result the expansion built.
					if (_expander != null && _expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the playlist as it is after expansion.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is replaced before the
							// broadcast.
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker after the expanded broadcast, so the
						// status then moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Intents are handled in order, so a SAVE queued after an EXPAND writes the
				// expanded playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
