/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time and reporting each result through local broadcasts. onHandleIntent dispatches
 * on the intent action: LOAD reads a file through loadPlaylist, EXPAND builds a larger playlist
 * from the current one plus four resource string arrays, and SAVE writes the current playlist.
 * Each status change goes to a volatile field and to shared preferences, so activities can poll it
 * through the static getStatus helpers without binding. The static currentPlaylist carries the
 * latest result between intents and to callers. A CANCEL request arrives through onStartCommand on
 * the main thread and flags the loader or expander that the worker is using.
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

public class Audio179508_PlaylistManager extends IntentService {
	// Actions this IntentService can perform.
    private static final String ACTION_LOAD
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.action.EXPAND";

    // Broadcast actions sent to receivers within this app.
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.broadcast.ERROR";

    // Intent extra keys:
    private static final String EXTRA_STATUS
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
    		= "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences holding the last status.
    private static final String PREFS_NAME
    		= "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager";

    // Local broadcast manager to send broadcasts WITHIN this app.
    private LocalBroadcastManager broadcastManager;

    // Loads and saves playlists.
    private volatile Playlist.PlaylistLoader loader;

    // Expands the current playlist with tracks from resource arrays.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by onStartCommand on the main thread and read by the worker in onHandleIntent, so
     * it is volatile to make the write visible across threads.
     */
    volatile private boolean cancelRequested;

    // Most recently loaded or expanded playlist.
    static private Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
     * broadcast read it for EXTRA_STATUS, so setStatus must run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio179508_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio179508_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when
     * maxAgeMilliSecs > 0. An intent built without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
   }

    /**
     * Returns the playlist only when the load is neither cancelled, failed nor stale; otherwise it
     * returns null and the status records why. The caller sets LOADING beforehand, and a cancelled
     * load leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist loadedPlaylist = null;
    	// Stored in a field rather than a local so onStartCommand and onDestroy can mark it
    	// cancelled while load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {

    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled load leaves the status at LOADING here, and onHandleIntent then
    			// reports the cancellation; a failed load is marked ERROR_LOADING.
    			if (loader.isCancelled()) {
    				// Do nothing, status will be reported as cancelling and broadcast below
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
    				// Example: with maxAgeMilliSecs = 86,400,000 (one day) and a file timestamp
    				// two days old, fileAge is 172,800,000, which exceeds the limit, so the status
    				// is STALE and null is returned. A timestamp in the future gives a negative
    				// age and is also STALE.
    				long fileAge = (now - loader.timestamp);
    				if (maxAgeMilliSecs > 0
    						&& (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					loadedPlaylist = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService is told about the playlist here, before onHandleIntent
    					// sends the LOADED broadcast.
    					AudioService.onPlaylistLoaded(loadedPlaylist);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must stay before the IOException one because FileNotFoundException is
    			// its subclass. It maps a missing file to NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loadedPlaylist;
    }

    /**
     * Reads the persisted status name, defaulting to UNKNOWN when no status was ever written.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    // Common prefix of this service's action names.
    public static String getActionPrefix() {
    	// Matches the start of every ACTION_ and BROADCAST_ACTION_ string above, but not the
    	// EXTRA_ keys, which lack the Audio179508 segment.
    	return "com.mivorio.dev531164.app638277.Audio179508.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any one service instance and is the one EXPAND and SAVE act
     * on.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio179508_PlaylistManager.currentPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	boolean fileSaved = false;
    	// A null playlist, or a null or empty filename, skips writing and falls through to
    	// ERROR_SAVING with an error broadcast. An IOException from save takes the same path.
    	if (playlist != null && filename != null && ! "".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING,
    		// so a write in progress is not flagged.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				fileSaved = true;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}    		
    	}
		if (fileSaved) {
			setStatus(PlaylistStatus.SAVED);
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Updates memory first, then persists under the key "STATUS" that getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}    	
    }

    /**
     * Carries the current status, so callers set the error or cancel status first. Null filename
     * or playlist id is left out of the intent rather than put as a null extra.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);    	
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call made by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	    // Initializes a local broadcast manager instance.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancellation is signalled by writing the loader state directly. The expander instead
		// exposes cancel().
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An intent without this extra gets one day as its staleness limit.
	            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            // A missing or empty filename is rejected before any file access, with
	            // ERROR_LOADING.
	            if (filename == null || "".equals(filename)) {
	            	// Invalid filename
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
		            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

		            // Checked before the null test because a cancelled load also returns null but
		            // leaves the status at LOADING. A cancelled expander from an earlier EXPAND
		            // intent counts here too.
		            if (cancelRequested 
		            		|| (loader != null && loader.isCancelled())
		            		|| (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (loadedPlaylist == null) {
		            	// Error, not found, or stale
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status here is ERROR_LOADING, NOT_FOUND or STALE, as set inside
			            // loadPlaylist.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
		            } else {
		            	// Notify anyone waiting for a loaded playlist
		            	if (loadedPlaylist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is set before the broadcast goes out, so receivers
				            // calling getCurrentPlaylist see the new playlist.
				            currentPlaylist = loadedPlaylist;
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				            // Broadcasts the Intent to receivers in this app.
				            broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            }
	            }
	        } 
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	    		String originalPlaylistId = null;
	    		Playlist expandedPlaylist = null;
	    		// EXPAND works on a snapshot of currentPlaylist. With none loaded it goes straight
	    		// to ERROR_EXPANDING with no ids in the broadcast.
	    		Playlist originalPlaylist = currentPlaylist;
	    		if (originalPlaylist != null) {
	    			originalPlaylistId = originalPlaylist.id;
	    			// Each of the four resource ids must name a string array.
	    			// Resources.getStringArray throws Resources.NotFoundException for an id that
	    			// does not exist, such as the default 0, and nothing here catches it.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename disables saving. A null filename passes this test, and
		            // savePlaylist then takes its ERROR_SAVING path.
		            final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			        // A cancel already requested stops before any resource is read.
			        if (cancelRequested) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalPlaylist.id);
		            	return;
			        } else if (originalPlaylist != null) {
			        	Resources resources = getResources();
			        	if (resources != null) {
			        		// Kept in a field so onStartCommand or onDestroy can cancel it while
			        		// expand runs.
			        		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
			        		if (expander != null) {
			        			String[] newFileNames = resources.getStringArray(filesResId);
			        			String[] newTitles = resources.getStringArray(titlesResId);
			        			String[] newDescriptions = resources.getStringArray(descriptionsResId);
			        			String[] newTrackTypes = resources.getStringArray(trackTypesResId);

			        			// Pass the original playlist's data to the expander.
			        			expander.title = originalPlaylist.title;
			        			expander.description = originalPlaylist.description;
			        			expander.author = originalPlaylist.author;
			        			expander.artwork = originalPlaylist.artwork;

			        			expandedPlaylist = expander.expand(newFileNames, newTitles, newDescriptions, newTrackTypes).build();
			        		}
			        	}
			        }

	    			// A cancelled expander wins over any playlist it may have built.
	    			if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalPlaylistId);
	    			} else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// Notify anyone waiting for an expanded playlist
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (expandedPlaylist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is replaced before the broadcast, as in LOAD, and
				            // after AudioService has been given the expanded playlist.
				            currentPlaylist = expandedPlaylist;
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
		            	}
	    				// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
	    				// the persisted status ends as the save result rather than EXPANDED.
	    				if (saveAfterExpanding) {
			            	savePlaylist(expandedPlaylist, filename);
		    			}
	    			} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	// Error
		            	broadcastError(null, originalPlaylistId);
	    			}
	    		} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	    		}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVING is also set inside savePlaylist, but only when its arguments are valid.
	        	// Setting it here first marks every SAVE intent, even one that fails at once.
	        	setStatus(PlaylistStatus.SAVING);
	    		Playlist playlist = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Nothing to do here; cancellation is handled in onStartCommand().
	        }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy instead of waiting behind it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelRequested = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// stopSelf() without a start id asks for the whole service to stop, which leads to
    		// onDestroy.
    		stopSelf();
    	}
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
