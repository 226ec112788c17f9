/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and can reject
 * it as stale, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query methods can read progress from any component;
 * outcomes go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read later, so EXPAND needs a prior load or a call to setCurrentPlaylist. A
 * CANCEL intent is acted on in onStartCommand, on the main thread, so it can reach work already
 * running on the worker.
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

import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179499_PlaylistManager extends IntentService {

	
	/**
	 * Shared by every instance and by callers of the static accessors. LOAD and EXPAND replace it
	 * on success, and EXPAND and SAVE read it, so null here ends EXPAND as ERROR_EXPANDING and
	 * SAVE as ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These four are written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set in onCreate before any intent is handled; every broadcast goes through it, so they are
	 * delivered only inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio179499_PlaylistManager() {
		super("Audio179499_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
		
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio179499_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on any failure and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING); on cancellation status stays LOADING, for the caller to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// Taken before load(), so the age below is measured from when loading began.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled or failed loader after load() reads nothing; the caller reports a
			// cancellation, and a failure alone is recorded as ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with maxAge of one day (86,400,000 ms) and a timestamp 90,000,000 ms before
			// now, diff exceeds maxAge and the result is STALE; a timestamp in the future gives a
			// negative diff and is STALE too.
			long diff = now-loader.timestamp;
			if (maxAge > 0l) {
				if ((diff < 0l) || (diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent replaces
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the value setStatus committed, so it reflects the latest step of any instance; it is
	 * UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX_NO_PERIOD, MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(pk_status))
				ps = PlaylistStatus.valueOf(settings.getString(pk_status, PlaylistStatus.UNKNOWN.name()));
		return ps;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
 		super.onCreate();
 		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null ? intent.getAction() : "");
		// Handled here because the worker processes intents one at a time, so a cancel queued
		// behind a running LOAD or EXPAND would only run after it finished. Marking the loader and
		// cancelling the expander lets the running work notice the request.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader belongs to savePlaylist and is left alone, so destroying the
		// service does not mark a running save as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending())
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the preferences file that holds the status under the key pk_status.
	 */
	static final String ACTION_PREFIX_NO_PERIOD = "com.mivorio.dev531164.app638277.Audio179499.PlaylistManager";
	
	static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String pk_status = "STATUS";

	
	/**
	 * Handles the LOAD, EXPAND, SAVE and CANCEL actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day, while createLoadIntent passes 0, which disables the
			// age check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				// Checked after loading, so a cancel that arrives during load() is reported as
				// CANCELLED_LOADING and replaces whatever status loadPlaylist set.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else {
					if (loadedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if (loadedPlaylist != null) {
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						}
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						// A null result carries the status loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist expandedPlaylist = null;
			
			Playlist thePlaylist = currentPlaylist;
			if (thePlaylist != null) {
				playlistId = thePlaylist.id;
				// Each id must name a string array because getStringArray is called on all four
				// below; the default 0 is never a valid resource id.
				final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns off saving after expansion.
				if (!("".equals(fileName))) 
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion began stops here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylist.id);
					return;
				}
				else if (thePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(thePlaylist.id, thePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(resIdFiles);
							String[] titles = res.getStringArray(resIdTitles);
							String[] descriptions = res.getStringArray(resIdDescriptions);
							String[] trackTypes = res.getStringArray(resIdTrackTypes);
							// The current playlist's header fields are copied onto the expander so
							// the built playlist keeps them.
							expander.title = thePlaylist.title; 
							expander.description = thePlaylist.description; 
							expander.author = thePlaylist.author;
							expander.artwork = thePlaylist.artwork;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand() takes precedence over a built result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes it.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast with the same filename, so the status
						// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// A null currentPlaylist or an empty filename ends as ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//See onStartCommand
		}
	}
	
	/**
	 * Saves the given Playlist object into the file specified in the 'fileName' parameter.
	 * 
	 * @param playlist The content to be saved
	 * @param fileName The name of the file to store it in
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save reaches this loader, and
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error path below, which runs only when save() throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and commits synchronously, so getStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX_NO_PERIOD, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(pk_status, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the failure status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
