/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static query methods can read
 * it from any context. A load reads a file through a PlaylistLoader, checks the file's age and
 * stores the result in the static currentPlaylist. An expand builds a new playlist on top of
 * currentPlaylist from four string-array resources and can then save it. A cancel intent is
 * handled on the main thread as it arrives: it marks the running loader or expander cancelled and
 * stops the service.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179536_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 * It is never reset, so once set, each later load or expand handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcast extras and onDestroy read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader of the latest load or save; the main thread may set its state to CANCELLED while
	 * the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; a successful load or expand sets it, and expand
     * and save both work on whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Constructor for the Playlist management service
	 */
	public Audio179536_PlaylistManager() {
		super("Audio179536_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio179536_PlaylistManager.ACTION_LOAD,
				null, ctx, Audio179536_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from the given file, unless the file is older than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before the read, so the age is measured from when loading started.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null without changing the status, which stays LOADING;
				// a failed read returns null with ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
				    if (!loader.isCancelled()) {
				        setStatus(PlaylistStatus.ERROR_LOADING);
				    }
				    return playlist;
				}
		        long age = now - loader.timestamp;
		        // Example: with a limit of 86400000 ms and a file timestamp 90000000 ms before
		        // now, the age exceeds the limit and the result is STALE; a negative age, from a
		        // timestamp in the future, is also treated as stale.
		        if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return null;
		        }
				// The playlist is built only after the age check has passed.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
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
	 * Gets the status of the playlist load/expand/save operation.
	 * @param ctxWrapper the context wrapper, usually an activity or service. 
	 * @return the playlist manger status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		// Reads the value that setStatus committed, so it reflects the service's last step even
		// from another component or after the service has stopped; it returns UNKNOWN if nothing
		// was ever written, and valueOf throws IllegalArgumentException if the stored string names
		// no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	/**
	 * These helpers derive from the persisted status, so they stay true until the service's next
	 * setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Private preferences file that holds the single "STATUS" key.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager";
    
    /**
     * Shared by the request actions and the broadcast actions below; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.";

	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
    /**
     * Broadcast actions go through LocalBroadcastManager, so they reach only receivers inside this
     * app's process.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the string arrays used by an expand; each defaults to 0 when the extra is
	 * missing.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit blocks the worker thread until the value is written to disk.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString("STATUS", status.name());
	            editor.commit();
            }
        }        
    }
    
    /**
     * onCreate runs before any intent is handled, so broadcastManager is set for every send below.
     */
    @Override
    public void onCreate(){
    	super.onCreate();
    	// Get the LocalBroadcastManager instance
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Receivers learn which step failed from the status name in EXTRA_STATUS; filename and
     * playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        // Puts the status into the Intent
        intent.setAction(Audio179536_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio179536_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(Audio179536_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio179536_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist and broadcasts PLAYLIST_SAVED intent.
     * @param filename The filename to which the playlist is saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, which happens when nothing has been loaded, or a missing filename fails
    	// at once with ERROR_SAVING and never touches the loader.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
    	}
    	// SAVING is set before the loader is replaced, so onDestroy leaves this save running
    	// instead of cancelling it.
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field, so a cancel intent arriving during the save marks this save
    	// loader cancelled.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
        try {
			loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);

		    // Notifies listeners of the playlist saved.
	        Intent intent = new Intent();
	        intent.setAction(Audio179536_PlaylistManager.ACTION_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(Audio179536_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            // The return skips the error path below, which is reached only when save throws
            // IOException.
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}    	
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    
    @Override
    public void onDestroy() {
    	// Unfinished loader work is cancelled unless a save is running, and any unfinished
    	// expansion is cancelled; the worker thread sees both changes through the volatile fields.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored and the status is left unchanged.
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so a missing filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default limit is one day (86400000 ms); createLoadIntent
            // always supplies 0 instead.
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;                
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
            // Cancellation is checked after loadPlaylist returns, so a cancelled load sends
            // ACTION_ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED, even if a
            // playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            // A null result here means the file was stale, not found or failed to read;
            // EXTRA_STATUS tells receivers which.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                // Notifies listeners of the playlist loaded.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of currentPlaylist; if nothing was loaded, the code falls through
            // to ERROR_EXPANDING with neither filename nor id.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                String playlistId = playlist.id;
                Resources resources = null;
                int itemsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after the expand; a null filename does not,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked once before the expansion starts and again afterwards
                // through expander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // expand is running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.description = playlist.description;
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.expand(
                                    resources.getStringArray(itemsResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId))
                                    .build();
                        }
                    }
                }
                // A cancellation during the expansion takes priority over a null result.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // EXPANDED is set before the broadcast; an optional save then moves the status on
                // to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Passes the expanded playlist; currentPlaylist is replaced with the expanded one
                // only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Notifies listeners of the playlist expanded.
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(expandedIntent);                        
                }
                // Saves the expanded playlist, which by now is also currentPlaylist, under the
                // filename from the same intent.
                if (saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            // Reached only when no playlist had been loaded.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, null);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or changes it to ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * load or expand is still running on the worker thread instead of waiting in the queue behind
     * it. The cancel intent is still passed to super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (Audio179536_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
