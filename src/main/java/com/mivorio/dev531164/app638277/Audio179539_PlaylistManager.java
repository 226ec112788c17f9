/*
 * Runs playlist work one request at a time on a background IntentService thread: LOAD reads a
 * saved playlist file, SAVE writes the current playlist, EXPAND builds a full playlist from
 * string-array resources, and CANCEL stops work in progress. The current playlist lives in a
 * static field shared by every instance and by the static accessors, so SAVE and EXPAND only do
 * work after a LOAD or setCurrentPlaylist has stored one. Each step writes its status to private
 * SharedPreferences so other components can poll it through the static helpers. Results go out as
 * local broadcasts carrying the filename, playlist id or status name.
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

public class Audio179539_PlaylistManager extends IntentService {

	
	/**
	 * Holds the last value written by setStatus. broadcastError and the not-loaded broadcast read
	 * it, so each caller sets a status before sending them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it is volatile, like the loader and expander fields that both threads
	 * touch.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance (an IntentService stops itself once
	 * its queue is empty) and stays visible to getCurrentPlaylist callers.
	 */
	private static Playlist lastPlaylist;

	public Audio179539_PlaylistManager() {
		super("Audio179539_PlaylistManager");
	}

	/**
	 * Reads the value persisted by setStatus rather than the instance field, so it works from any
	 * component without a running service. With no stored key it returns UNKNOWN, and a stored
	 * name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager",MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// Builds the Intent that asks this service to load a playlist file.
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.LOAD", null, context, Audio179539_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a load started
		// through this intent accepts a file of any age.
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Returns null in every case except a successful read within the age limit. A cancelled loader
	 * leaves the status at LOADING and returns null, and onHandleIntent then reports
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load runs, so the age is measured from when loading started.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliSecs = timeNow - loader.timestamp;
					// A negative age means the saved timestamp lies after timeNow. Example: with
					// the default 86,400,000 ms and a file saved 90,000,000 ms before timeNow, the
					// age exceeds the maximum and the status becomes STALE.
					if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
						// saved playlist is older than the allowed maximum age
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						com.mivorio.dev531164.app638277.AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again because the EXPAND path calls this method while the status is EXPANDED.
			// onDestroy reads SAVING to leave this loader's state untouched.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit is synchronous, so getStatus on another component sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager",MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}			
	}
	
	/**
	 * The broadcast carries status.name(), so every caller sets the error status first. A null
	 * filename or id just leaves that extra out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write is not marked cancelled.
		// Loading work and any running or pending expander are cancelled.
		if (this.status != PlaylistStatus.SAVING) {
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
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent doesn't get called for each subsequent 
		// start command when other work is being executed.
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL acts here on the main thread because onHandleIntent would only see it after
			// the queued work ahead of it. It sets the flag, marks the loader and expander
			// cancelled and calls stopSelf.
			if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	        	stopSelf();
	        }
		}
		// The intent is still passed on, so CANCEL also enters the queue, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
	
  @Override
  protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				// The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// extra is absent. createLoadIntent always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation takes priority over any result: even a playlist that was read
				// before the cancel arrived is not stored or broadcast, and CANCELLED_LOADING is
				// reported.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					// Tell listeners that no playlist was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) so
					// listeners can tell why.
					broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Stored before broadcasting so receivers calling getCurrentPlaylist see the
	                	// new playlist.
	                	lastPlaylist = playlist;
	                	broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
	                	broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is current. With none stored, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				savePlaylist(playlist, fileName);
			} else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = lastPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = unexpandedPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing. The four arrays are
				// read and passed to expand together.
				int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				// Only an empty string turns saving off here. A null filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// A CANCEL already handled by this instance stops expansion before any resources
				// are read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = unexpandedPlaylist.description;
								currentExpander.title = unexpandedPlaylist.title;
								currentExpander.author = unexpandedPlaylist.author;
								currentExpander.artwork = unexpandedPlaylist.artwork;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel that arrives while expand runs is detected here, after the fact, and
				// the built playlist is neither stored nor broadcast.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Passes the expanded result.
						com.mivorio.dev531164.app638277.AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded playlist becomes the current one.
		            		lastPlaylist = playlist;
		            		broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast. savePlaylist then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING, so the final status
						// shows the save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
