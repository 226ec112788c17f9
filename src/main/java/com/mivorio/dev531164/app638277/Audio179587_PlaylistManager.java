/*
 * Turns queued intents into playlist work on a single worker thread: LOAD reads a playlist file
 * and keeps the result in a static slot, EXPAND builds a larger playlist from string-array
 * resources on top of that slot, and SAVE writes the slot back to a file. Each step first records
 * a status, then sends a local broadcast carrying that status or the playlist id, so the status
 * must be set before any broadcast that reads it. The loader and expander of the running step live
 * in volatile fields, so the main thread can cancel them from onStartCommand or onDestroy while
 * the worker is still inside them. EXPAND and SAVE both depend on an earlier LOAD, or a call to
 * setCurrentPlaylist, having filled the static slot.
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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. The latest PlaylistStatus is also kept in shared preferences, so
 * other components can poll it through getStatus.
 */
public  class Audio179587_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread. No shown code
	 * resets it, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the worker created last, for load and save alike, so the main thread
	 * can mark it cancelled mid-operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private LocalBroadcastManager localBroadcastManager;

	 public Audio179587_PlaylistManager() {
	        super("Audio179587_PlaylistManager");
	    }

	 public static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.LOAD";
	 public static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.EXPAND";
	 public static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.SAVE";
	 public static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.CANCEL";
	
	 public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_LOADED";
	 public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	 public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	 public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_SAVED";
	 public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.ERROR";
	

	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a LOAD intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filenameOfPlaylist) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio179587_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filenameOfPlaylist);
		// A max age of 0 turns the age check in loadPlaylist off, so a LOAD built here accepts a
		// saved file however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Updates the in-memory field read by broadcastError and also persists the name with a
	 * synchronous commit, so a getStatus call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// With a max age of 86,400,000 and a file stamped 3,600,000 ms ago, the age is
					// within range and the playlist is read as FRESH; at 90,000,000 ms, or with a
					// timestamp in the future (negative age), it is STALE and null is returned.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist (no LOAD done yet) or a null or empty filename ends as ERROR_SAVING with
		// an error broadcast, and no write is tried.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field lets onDestroy see that a save is running; it
			// checks the SAVING status so that it does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	 private void broadcastError(String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field rather than taking a parameter, so callers must call setStatus
		// before this to report the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	 }
	    
	   
	    @Override
		public void onCreate() {		
			super.onCreate();
			// Runs before any intent reaches onHandleIntent, so every broadcast sent later has a
			// manager to go through.
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
		}
		@Override
		public void onDestroy() {
			// A loader that is still pending or running is flagged as cancelled unless a save is
			// under way, in which case the write is left to go on.
			if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
			super.onDestroy();
		}
		
		static PlaylistStatus getStatus(ContextWrapper context) {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains(PREFS_STATUS)) {
					String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
					// The stored string must match a PlaylistStatus constant name, since
					// Enum.valueOf throws IllegalArgumentException for any other name.
					result = PlaylistStatus.valueOf(statusString);
				}
			}
			return result;
		}
		


	
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        if (intent != null) {
	        	String action = intent.getAction();
	        	if (ACTION_LOAD.equals(action)) {
	     		   	setStatus(PlaylistStatus.LOADING);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A missing extra means the one-day default; an explicit 0 or a negative value
	        		// disables the age limit.
	        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        		Playlist playlist = null;
	        		if (filename == null || "".equals(filename)) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else {
	        			playlist = loadPlaylist(filename, maxAgeMillisecs);
	        			// Any of the three cancellation signals, including one raised while
	        			// loadPlaylist was running, turns the result into CANCELLED_LOADING, even
	        			// if a playlist was read.
	        			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	        				if (playlist != null) {
	        					if (playlist != null) {
	        						Intent playlistLoadedIntent = new Intent();
	        						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        						// The static slot is filled before the broadcast is sent, so a
	        						// receiver can call getCurrentPlaylist as soon as it gets the
	        						// LOADED action.
	        						currentPlaylist = playlist;
	        						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        						localBroadcastManager.sendBroadcast(playlistLoadedIntent);	
	        					}
	        				}
	        				else {
	        					Intent playlistNotLoadedIntent = new Intent();
	        					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        					// The status here is the one loadPlaylist left behind, for example
	        					// STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why
	        					// nothing was loaded.
	        					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	        					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);	
	        				}
	        			}
	        			else {
	        				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        				broadcastError(filename, null);
	        			}
	        		}
	        	} //LOAD
	        	else if (ACTION_EXPAND.equals(action)) {
	        		setStatus(PlaylistStatus.EXPANDING);
	        		Playlist result = null;
	        		// EXPAND always starts from the playlist held in the static slot; the intent
	        		// supplies only the resource ids of the four string arrays and the save
	        		// options.
	        		Playlist resultToExpand = currentPlaylist;
	        		if (resultToExpand != null) {
	        	
	        			final String playlistId = resultToExpand.id;
	        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
	        					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
	        					descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
	        					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
	        			String filename = intent.getStringExtra(EXTRA_FILENAME);
	        			// Only an empty filename switches saving off here; a null filename with
	        			// the flag set still reaches savePlaylist, which then ends as
	        			// ERROR_SAVING.
	        			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	           			// Checked before any resources are read, so a CANCEL that arrives while
	           			// this intent waits in the queue skips the expansion completely.
	           			if (cancelled) {
	        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			    broadcastError(null, resultToExpand.id);
	        			    return;
	        			}
	        			else {
	        				if (resultToExpand != null) {
	        					Resources resources = getResources();  
	        					if (resources != null) {
	        						expander = new Playlist.PlaylistExpander(resultToExpand.id, resultToExpand.title);
	        						if (expander != null) {
	        							String[] filesData = resources.getStringArray(filesResId), 
	        									titlesData = resources.getStringArray(titlesResId), 
	        									descriptionsData = resources.getStringArray(descrsResId), 
	        									typesData = resources.getStringArray(typesResId);
	        							// The expanded playlist inherits the title, description, author
	        							// and artwork of the one being expanded.
	        							expander.title = resultToExpand.title;
	        							expander.description = resultToExpand.description;
	        							expander.author = resultToExpand.author;
	        							expander.artwork = resultToExpand.artwork;
	        							result = expander.expand(filesData, titlesData, descriptionsData, typesData).build();
	        						}
	        					}
	        				}
	        			}
	        			// The expander's own cancel flag can be set from the main thread while
	        			// expand runs; in that case the built result is thrown away.
	        			if (expander != null && expander.isCancelled()) {
	        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, playlistId);
	        			}
	        			else {
	        				if (result != null) {
	        					setStatus(PlaylistStatus.EXPANDED);	      						
	        					// AudioService receives the expanded playlist.
	        					// currentPlaylist is replaced with the expanded one only
	        					// afterwards.
	        					AudioService.onPlaylistExpanded(result);
	        					if (result != null) {
	        						Intent playlistExpandedIntent = new Intent();
	        						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        						currentPlaylist = result;
	        						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	        						localBroadcastManager.sendBroadcast(playlistExpandedIntent);	
	        					}
	        					// Runs after the EXPANDED broadcast, so receivers learn about the
	        					// expansion first and the saved or error broadcast comes later.
	        					if (saveAfterExpanding) {
	        						savePlaylist(result, filename);
	        					}
	        				}
	        				else {
	        					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        					broadcastError(null, playlistId);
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
	        		// Saves whatever the static slot holds right now, which is the result of the
	        		// last successful LOAD or EXPAND or of setCurrentPlaylist.
	        		Playlist playlistToSave = currentPlaylist;
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		savePlaylist(playlistToSave, filename);
	        	}
	        	else if (ACTION_CANCEL.equals(action)) {
	        		/*
	        		 * Nothing to do here: the CANCEL intent is handled immediately in "onStartCommand",
	        		 * instead of being queued.
	        		 */
	        	}
	        }
	    }
	    
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	// Runs on the main thread before the intent is queued, so a CANCEL can reach work the
	    	// worker thread is already doing.
	    	if (intent != null) {
	    		String action = intent.getAction();
	    		if (ACTION_CANCEL.equals(action)) {
	    			cancelled = true;
	    			if (loader != null) {
	    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    			}
	    			if (expander != null) {
	    				expander.cancel();
	    			}
	    			// The CANCEL intent is still passed to super afterwards, so it is queued too
	    			// and reaches the empty CANCEL branch of onHandleIntent.
	    			stopSelf();
	    		}
	    	}
	    	return super.onStartCommand(intent, flags, startId);
	    }
	    
	    static boolean isExpanding(ContextWrapper context) {
	    	// Reads the persisted status rather than the instance field, so it works without a
	    	// reference to the running service.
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
	    
	    static Playlist getCurrentPlaylist() {
	    	return currentPlaylist;
	    }
	    
	    static void setCurrentPlaylist(Playlist playlist) {
	    	currentPlaylist = playlist;
	    }
	    
	    public static String getActionPrefix() {
	    	// Equal to the part shared by every ACTION_ and BROADCAST_ constant, up to and
	    	// including the dot after the class segment; the EXTRA_ keys use a different prefix.
	    	return PREFS_NAME + ".";
	    }
	    
}
