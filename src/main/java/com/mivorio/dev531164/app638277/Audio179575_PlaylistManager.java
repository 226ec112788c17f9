/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents from the action and
 * extra keys defined here, and createLoadIntent is the ready-made one for loading. onStartCommand
 * catches cancel requests on the main thread before the queue reaches them, and flags the running
 * loader or expander. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status helpers can query progress from any context. A
 * successful load or expand stores its result in a static playlist shared by all instances. A
 * later expand or save reads that playlist, so each depends on an earlier load or
 * setCurrentPlaylist call.
 */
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

public class Audio179575_PlaylistManager extends IntentService {
	// Constants
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179575.";
	/**
	 * Extras and the preferences file use this shorter prefix, so their keys do not start with
	 * getActionPrefix().
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev531164.app638277.";

	// IntentService Action Constants
	public static String getActionPrefix() {
		// Returns ACTION_PREFIX plus "PlaylistManager.", which is the common start of every action
		// and broadcast name below.
		return ACTION_PREFIX + "PlaylistManager.";
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	
	// Broadcast Action Constants
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	/**
	 * Every broadcast sent here adds CATEGORY_DEFAULT, so a receiver's intent filter must list
	 * that category as well as the action to match.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Broadcast Extra Constants
	// For Loading
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	// For Expanding
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these four extras names a string-array resource; EXPAND reads the arrays and passes
	 * them to the expander in this order.
	 */
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not empty; see the saveExpanded test in
	 * onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// For All
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the PlaylistStatus name, taken from the status field at the moment of the broadcast.
	 */
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	
	// Local Constants
	private static final String SHARED_PREFS = PACKAGE_PREFIX + "Audio179575.PlaylistManager";
	/**
	 * Stored as the enum constant's name, so getStatus can restore it with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";  // from enum PlaylistStatus
	private static final long ONE_DAY_MILLISECS = 86400000L;  // 24hrs x 60min x 60sec x 1000ms

	// Private Members
	private volatile PlaylistLoader loader = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * replaces these objects on the worker thread; the cancel path acts on whichever loader or
	 * expander the worker created last.
	 */
	private volatile PlaylistExpander expander = null;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
	 * and the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	// Static Members
	private static Playlist playlist = null;

	// Components
 	private LocalBroadcastManager broadcastManager;


	/**
	 * IntentService needs a no-argument constructor; the name passed to super labels its worker
	 * thread.
	 */
	public Audio179575_PlaylistManager() {
		super("Audio179575_PlaylistManager");
	}

	/*
	 * Primary Methods
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent to this service with no data URI; the max age of zero makes the load
		// accept a saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179575_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes and the stored copy is young enough. A
	 * null return leaves a status for the caller to report, except after cancellation, which
	 * leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Read before load, so the time spent loading does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) { return null; }  // Cancelled, no errors
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
				// Example: with maxAge 86400000 and a timestamp 3600000 ms before now, the age is
				// 3600000 and the playlist is FRESH; a timestamp later than now gives a negative
				// age, which counts as STALE unless maxAge is zero or less.
				long playlistAge = now - loader.timestamp;
				if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current or
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any component even when no instance of the service
	 * exists, and it returns UNKNOWN when nothing has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Successful loads and expands also call this, so a playlist set by a caller is replaced by
	 * the next one the service produces.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		Audio179575_PlaylistManager.playlist = pl;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Rejected input or an IOException ends in
	 * ERROR_SAVING and an error broadcast, which carries the filename when it is non-null; on
	 * success the SAVED broadcast carries the filename too.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Helper Methods
	 */

	private void setStatus(PlaylistStatus status) {
		// Writes both the field and the preference; commit returns only after the write, so a
		// getStatus call made afterwards from another component already sees the new value.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS , status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always sends the current status field, so callers set the error status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);					
	}

	static Playlist getCurrentPlaylist() { return playlist; }

	/**
	 * These helpers read the stored status rather than the field, so they answer with whatever
	 * status was written last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Override Methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because broadcasts are sent only from onHandleIntent and its helpers, which
		// run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel if still running
		if (status != PlaylistStatus.SAVING) {  // Saving cannot be canceled
			// A save in progress is left to finish; a running or pending load is stopped by
			// setting its state directly to CANCELLED.
			if (loader != null && (loader.isRunning() || loader.isPending())) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
		}
		// The expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after
		// an EXPAND sees the expanded playlist if the expansion succeeded.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports it
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent always supplies
				// zero.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist came back.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast new Playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored as current before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets this playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);					
							}
						} else {
							// Playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status that loadPlaylist left, such as STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the request ends in ERROR_EXPANDING, and the error
				// broadcast carries neither a filename nor an id.
				final Playlist playlist = Audio179575_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Id of the playlist before expanding, used in error broadcasts
					final String ofPlaylistId = playlist.id;
					// Expand the Playlist
					final Playlist expandedPlaylist;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename turns saving off, while a null filename passes
					// this test and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveExpanded = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL received before this request started stops it here, before any
					// resources are read.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {  // Expand the playlist
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry over the playlist's properties
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.artwork = playlist.artwork; 
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// The cancel check comes first, so a cancelled expansion is reported as
					// cancelled even if expand still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist == null) {  // Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ofPlaylistId);
					} else {
						// EXPANDED is stored before AudioService is notified, so isExpanding
						// already returns false when it receives the playlist, which becomes
						// current only after that call.
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is passed the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast new Playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
						// Save if requested
						if (saveExpanded) { savePlaylist(expandedPlaylist, filename); }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; the playlist saved is
				// whichever one is current when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// The CANCEL intent still goes on to super, which queues it like any other; onHandleIntent
		// then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
