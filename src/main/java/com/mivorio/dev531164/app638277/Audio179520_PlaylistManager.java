/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers send an ACTION_* intent, and
 * onHandleIntent dispatches it to loadPlaylist, the expand branch or savePlaylist, each of which
 * records progress through setStatus. The status is also written to private SharedPreferences so
 * that the static getStatus helpers can read it from any ContextWrapper. The loaded or expanded
 * playlist is held in a static field that other classes reach through getCurrentPlaylist and
 * setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread, which
 * flags the running loader and expander through volatile fields.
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

public class Audio179520_PlaylistManager extends IntentService {
	
	// For using IntentService
	private static final String 	ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.";
	/**
	 * onStartCommand and onHandleIntent match these actions by exact string equality, and an
	 * intent with any other action does nothing.
	 */
	public static final String 		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String 		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String 		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String 		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras use a prefix without the audio id.
	private static final String 	EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
	/**
	 * Holds a PlaylistStatus name and is attached only to the PLAYLIST_NOT_LOADED and ERROR
	 * broadcasts.
	 */
	public static final String 	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String 	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String 	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String 	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String 	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String 	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String 	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * If this extra is absent, onHandleIntent uses 24 hours, and a value of 0 turns the age check
	 * in loadPlaylist off.
	 */
	private static final String 	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String 	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// For using LocalBroadcastManager
	public static final String 	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	public static final String 	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String 	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String 	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String 	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Shared Preferences
	public static final String 	PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager";
  private static final String   PREFS_KEY_STATUS = "STATUS";

  // The current in-memory Playlist.
	private static Playlist currentPlaylist;
	
	// PlaylistStatus.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand when a cancel arrives, and it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	// Loader and Expander, so they can be cancelled.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader is reassigned by both loadPlaylist and savePlaylist, so a cancel always reaches
	 * whichever loader was created last.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// LocalBroadcastManager
	private LocalBroadcastManager localBroadcastManager;
	
	// Constructor.
	public Audio179520_PlaylistManager() {
		super("Audio179520_PlaylistManager");
	}	
	
	/**
	 * The returned intent sets max age 0, so a load started this way accepts cached data of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio179520_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
 				
		// A maximum age of 0 means the cached playlist never expires.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, when the file is missing, or when the data
	 * is stale. The status set here tells the caller which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
  		return null;
  	}
  	Playlist playlist = null;
		try {
			long loadStartedTime = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (loader.isCancelled() || loader.hasFailed()) {
    			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
    			return playlist;
    		}
    		// For example, with maxAgeMillis 86,400,000, data stamped 90,000,000 ms before the
    		// load began counts as STALE. A timestamp in the future gives a negative age and is
    		// also STALE.
    		long ageInMillisSecsOfCacheData = loadStartedTime - loader.timestamp;
    		if (maxAgeMillis > 0 && (ageInMillisSecsOfCacheData < 0 || ageInMillisSecsOfCacheData > maxAgeMillis)) {
    			// Cache is older than the specified maximum age.
    			setStatus(PlaylistStatus.STALE);
      		}
    		else {
        		playlist = loader.readPlaylist(this);        		
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told about the playlist before onHandleIntent stores it in
        		// currentPlaylist and broadcasts it.
        		AudioService.onPlaylistLoaded(playlist);
        	}
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
  	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is not cancelled, so the write can finish. The
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
  	if (intent == null) {
  		return;
  	}
  	
  	Resources resources;
  	String[] files;
  	String[] titles;
  	String[] descriptions;
  	String[] trackTypes;
  	int filesResId;
  	int titlesResId;
  	int descriptionsResId;
  	int trackTypesResId;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
    	setStatus(PlaylistStatus.LOADING);
    	final String filename = intent.getStringExtra(EXTRA_FILENAME); 
    	// The 24-hour default applies only when the extra is absent. createLoadIntent always sets
    	// it to 0.
    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
    	if (null == filename || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(filename, null);
    		return;
    	}
    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    	// A cancel can arrive from onStartCommand while the load runs, so the flags are checked
    	// again after it returns.
    	if (cancelled || (loader != null && loader.isCancelled())
    			|| (expander != null && expander.isCancelled())) {
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
    		return;
    	}
    	// At this point status still holds the reason loadPlaylist left behind, such as STALE or
    	// NOT_FOUND, and that reason is sent to listeners.
    	if (null == playlist) {
    		// Unable to load playlist - notify using Local Broadcast
    		Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);	          
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
    	}
    	
    	if (null != playlist) {
    		Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The static field is updated before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);	          
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
    	}
    } else if (ACTION_EXPAND.equals(action)) {
    	setStatus(PlaylistStatus.EXPANDING);
    	// The static field is read once, so a concurrent setCurrentPlaylist cannot change the
    	// playlist partway through expanding.
    	Playlist oldPlaylist = currentPlaylist;
    	
    	if (null != oldPlaylist) {
    		String playlistId = oldPlaylist.id;
    		boolean saveExpanded = false;
        	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename still passes this check and lets the save flag be read, and
        	// savePlaylist then reports ERROR_SAVING.
        	if (!"".equals(expandedFilename)) {
        		saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
        	}
         	
        	// Make sure we weren't cancelled before expanding.
        	Playlist expandedPlaylist = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError((String) null, oldPlaylist.id);
        		return;
        	}
        	else if (null != oldPlaylist) {
        		
        		resources = getResources();
      		
        		if (null != resources) {
        		
	        		// The expander starts from the old playlist's id and title, so the expanded
	        		// result keeps the same playlist id.
	        		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	
	        		if (null != expander) {
	        			{
		        			files = resources.getStringArray(filesResId);
		        			titles = resources.getStringArray(titlesResId);
		        			descriptions = resources.getStringArray(descriptionsResId);
		        			trackTypes = resources.getStringArray(trackTypesResId);
	        			}
	        		
		        		expander.title = oldPlaylist.title;
		        		expander.description = oldPlaylist.description;
		        		expander.author = oldPlaylist.author;
		        		expander.artwork = oldPlaylist.artwork;
		        		// The expander copies title, description, author and artwork from the old
		        		// playlist, so the expanded playlist keeps them while gaining the new
		        		// items.
		        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        		}
	           	}
        	}
        	
        	// A cancel raised during expand or build takes priority over a built result.
        	if ((expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError((String) null, playlistId);
        		return;
        	}
        	else if (null != expandedPlaylist) {
            	setStatus(PlaylistStatus.EXPANDED);
            	
            	// AudioService is notified first, then currentPlaylist is replaced and the
            	// EXPANDED broadcast is sent.
            	AudioService.onPlaylistExpanded(expandedPlaylist);
        		// Broadcast message with updated playlist.
            	if (null != expandedPlaylist) {
            		Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
            	}

        		// The save runs after the EXPANDED broadcast, so listeners get that broadcast
        		// before SAVED or ERROR, and the status moves from EXPANDED to SAVING.
        		if (saveExpanded) {
	   	    		savePlaylist(expandedPlaylist, expandedFilename); 
	        	}
        	} else {
        		// Expanding failed...
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError((String) null, playlistId);
        		return;
        	}
    	}
    	else {
    		// Reached when no playlist has been loaded or set yet, so no playlist id is available
    		// for the error broadcast.
    		setStatus(PlaylistStatus.ERROR_EXPANDING);

	  		broadcastError(null, null);
        	return;
    	}
    } else if (ACTION_SAVE.equals(action)) {
    	setStatus(PlaylistStatus.SAVING);
    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
 		// Saves whatever currentPlaylist holds at this moment, and a null playlist ends in
 		// ERROR_SAVING.
 		savePlaylist(currentPlaylist , filename);		
    } else if(ACTION_CANCEL.equals(action)) {
    	// Cancelling is handled in onStartCommand().
    }
  }

	/**
	 * The status goes SAVING, then SAVED or ERROR_SAVING, and each outcome sends exactly one
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onStartCommand cancel this save, while onDestroy leaves
		// it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
    		return;
    	}
    	try {
    		loader.save(this, filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
    	
		setStatus(PlaylistStatus.SAVED);
		
		// Broadcast a message to alert the listeners of the save.
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);         
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
		return;
	}
  
  /**
   * The broadcast reads the status field, so callers must call setStatus before this method to
   * report the correct reason.
   */
  private void broadcastError(String filename, String playlistId) {
  	Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    //Add relevant info to the intent.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // This runs on the main thread, before the intent is queued, so it can flag work already
	  // running on the worker thread. The cancel intent still reaches onHandleIntent, which
	  // ignores it.
	  if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		  cancelled = true;
		  if (null != loader) {
   			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  }
		  if (null != expander) {
			  expander.cancel();
		  }
		  stopSelf();
	  }
	  return super.onStartCommand(intent, flags, startId);
  }
  
  static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
  }

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
  
  /**
   * commit() writes synchronously on the calling worker thread, so the stored status is updated
   * before the next step runs.
   */
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
	  
	  SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  if (settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null) {
	    	editor.putString(PREFS_KEY_STATUS, status.name());
	    	editor.commit();
	    }
	  }
  }
	  		  
  /**
   * Returns UNKNOWN if no status has been stored yet. A stored value must be a PlaylistStatus
   * constant name, because valueOf throws for any other string.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
	  PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  if  (settings != null && settings.contains(PREFS_KEY_STATUS)) {
		  result = PlaylistStatus.valueOf(
		    settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));  
	  }
	  return result;
  }
  
  public static String getActionPrefix() {
	  return ACTION_PREFIX;
  }
  
  /**
   * These helpers read the persisted status, not the instance field, so they work without a
   * reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
	  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
	  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	  
  }

  static boolean isExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
	  return status == PlaylistStatus.EXPANDING;
  }
	   
}
