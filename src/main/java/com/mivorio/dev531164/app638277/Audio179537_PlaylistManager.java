/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query methods can read progress from any
 * ContextWrapper without a running instance. A loaded or expanded playlist goes into a static
 * field shared by all instances, and expand and save both start from that field, so a load or
 * setCurrentPlaylist call must come first. A cancel request arrives through onStartCommand on the
 * main thread, which flags the service and the active loader or expander before the cancel intent
 * is queued; the worker checks those flags once loading or expanding returns.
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

public class Audio179537_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is this prefix plus "PlaylistManager.", which is exactly
	 * what getActionPrefix returns, so a receiver can match all of them by that start.
	 */
	private final static String			PREFIX							= "com.mivorio.dev531164.app638277.Audio179537.";
	// Extras use the package prefix without the audio part
	private final static String			EXTRA_PREFIX					= "com.mivorio.dev531164.app638277.";

	private final static String			ACTION_CANCEL					= PREFIX + "PlaylistManager.action.CANCEL";
	private final static String			ACTION_LOAD						= PREFIX + "PlaylistManager.action.LOAD";
	private final static String			ACTION_SAVE						= PREFIX + "PlaylistManager.action.SAVE";
	private final static String			ACTION_EXPAND					= PREFIX + "PlaylistManager.action.EXPAND";

	private final static String			BROADCAST_ERROR					= PREFIX + "PlaylistManager.broadcast.ERROR";
	private final static String			BROADCAST_PLAYLIST_LOADED		= PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String			BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String			BROADCAST_PLAYLIST_EXPANDED		= PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String			BROADCAST_PLAYLIST_SAVED		= PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private final static String			EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String			EXTRA_FILENAME					= EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private final static String			EXTRA_FILES_RES_ID		 		= EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private final static String			EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String			EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private final static String			EXTRA_STATUS					= EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private final static String			EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private final static String			EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String			EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file whose only entry here is PREF_STATUS, written by
	 * setStatus and read by getStatus.
	 */
	private final static String			PLAYLIST_MANAGER_PREFS			= PREFIX + "PlaylistManager";
	private final static String			PREF_STATUS						= "STATUS";

	/**
	 * Shared by every instance and by the static accessors; it is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast copy its
	 * name into their intents.
	 */
	private volatile PlaylistStatus   	status  = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader of the latest load or save, replaced per request, so onStartCommand and
	 * onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio179537_PlaylistManager() {
		super("Audio179537_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file that loads is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179537_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * new enough; otherwise it returns null and leaves the reason in the status. Example: time is
	 * 10000 and the timestamp is 4000, so the age is 6000, which gives FRESH with a limit of
	 * 86400000 and STALE with a limit of 5000.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {			// this should always be true
			long fileAge = 0;
			long time = 0;
			
			try {
				time = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() &&
					!fileHandler.hasFailed()) {
					// Age is measured from just before load; a timestamp in the future gives a
					// negative age, which counts as stale unless the check is disabled.
					fileAge = time - fileHandler.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!fileHandler.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the last name written by
	 * setStatus, converted back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences sharedPreferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return PREFIX + "PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success this sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early; a
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {			// this should never be true
				return;
			}
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The status must be set before broadcastError, which copies the current status name into
		// its intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit stores synchronously, so the new value is in place before any broadcast that follows,
	 * and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		this.status = status;
		
		sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they report the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio179537_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished work when the service is destroyed, except a loader while the status is
	 * SAVING, which is left running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
			fileHandler != null &&
			(fileHandler.isPending() ||
			 fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Do what is specified in the intent
		if (intent != null) {
			final String   	action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is recorded first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent always sets it to 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load sends an
					// error broadcast rather than PLAYLIST_NOT_LOADED.
					if (cancelled ||
						(fileHandler != null &&
						 fileHandler.isCancelled()) ||
						(expander != null &&
						 expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status extra carries the reason loadPlaylist recorded, such as
						// NOT_FOUND or STALE.
						if (playlist == null) {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
						else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Playlist playlist = null;
				String filename = null;
				boolean autoSave = false;
				String playlistId = null;
				// Expansion starts from the shared playlist; when there is none, the request ends
				// with ERROR_EXPANDING and an error broadcast without filename or id.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					// The id is captured before expanding so every error broadcast names the
					// source playlist.
					playlistId = sourcePlaylist.id;
					
					// The four array resource ids default to 0 when their extras are absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename skips the flag; a missing filename still reads it,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] trackFiles = res.getStringArray(filesResId);
									String[] trackTitles = res.getStringArray(titlesResId);
									String[] trackDescriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);
	
									expander.description         = sourcePlaylist.description;
									expander.title          = sourcePlaylist.title;
									expander.author             = sourcePlaylist.author;
									expander.artwork         = sourcePlaylist.artwork;
									
									// The built result replaces currentPlaylist only if the
									// expander was not cancelled and the result is non-null.
									playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, types).build();
								}
							}
						}
					}
				
					// A cancel that reached the expander during expand takes precedence over any
					// playlist it built.
					if (expander != null &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							// After EXPANDED, an auto-save moves the status on to SAVING and then
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Passes the expanded result, and runs before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							if (autoSave) {				// will do its own broadcast for saves
								savePlaylist(playlist, filename);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist;
				// When no playlist is shared, savePlaylist receives null and reports ERROR_SAVING.
				if (currentPlaylist == null) {
					playlist = null;
				}
				else {
					playlist = currentPlaylist;
				}
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Intentionally blank
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel can
	 * reach work already running on the worker thread; the cancel intent is still queued
	 * afterwards and does nothing when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int       	result;
		
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf asks the system to stop the service; onDestroy then cancels any loader or
			// expander still pending or running.
			stopSelf();
		}
		result = super.onStartCommand(intent, flags, startId);
		
		return result;
	}

}
