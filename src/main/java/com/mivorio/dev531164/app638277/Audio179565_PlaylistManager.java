/*
 * An IntentService that loads, expands and saves the shared playlist, one intent at a time on its
 * worker thread. Every step writes a PlaylistStatus to a private SharedPreferences file, so the
 * static helpers can read the state from any context without a service instance. Results go out as
 * local broadcasts. The playlist lives in the static currentPlaylist: a load sets it, an expand
 * reads it and replaces it, and a save writes it out, so an expand or save needs an earlier
 * successful load or setCurrentPlaylist call. A cancel request is caught in onStartCommand and
 * stops the loader and expander that are running.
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

public class Audio179565_PlaylistManager extends IntentService {
   /**
    * Keys for extras on the outgoing broadcasts; receivers must use the same strings to read them.
    */
   private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
   
   // Actions
   private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   /**
    * Each action is the shared prefix plus a suffix, and the broadcast actions below use the same
    * prefix.
    */
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

   // Used for loading
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * 24 h × 60 min × 60 s × 1000 ms = 86400000. This default applies only when a load intent has
    * no max-age extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // One day

   // Used for expanding
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
    * runs on the worker thread, and both read and write them.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Only onStartCommand assigns this flag, and it sets it to true, so it stays set for the rest
    * of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * The field is static, so the playlist outlives any one service instance and the static
    * accessors can reach it.
    */
   private static Playlist currentPlaylist;
	/**
	 * This is the in-memory copy of the persisted status; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   
	public Audio179565_PlaylistManager() {
		super("Audio179565_PlaylistManager");
   }
   
	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179565_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

   /**
    * Returns a playlist only on a FRESH load. It returns null when the file is stale, missing,
    * fails to load or is cancelled, and in each of those cases except cancellation it records the
    * reason as the status. For example, with maxAgeMS 86400000 and a timestamp two days old, ageMS
    * is 172800000, which is over the limit, so the status becomes STALE.
    */
   private Playlist loadPlaylist(final String filename, long maxAgeMS) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
      
		if (playlistLoader != null) {
         try {
         	// The time is taken before load, so the age is measured from when the request started.
         	long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load that has not failed sets no status here, so it stays LOADING until
            // onHandleIntent reports the cancellation.
            if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
              long ageMS = now - playlistLoader.timestamp;
              // A negative age means the timestamp is later than now; it is treated as stale too.
              if ( (maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS)) ) {
                 setStatus(PlaylistStatus.STALE);
              }
              else {
                 playlist = playlistLoader.readPlaylist(this);
                 setStatus(PlaylistStatus.FRESH);
                 // AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
                 AudioService.onPlaylistLoaded(playlist);
              }
            }
            else if (playlistLoader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         	}
      	}
		return playlist;
		}

   /**
    * Returns UNKNOWN when nothing is stored. The preferences file name and the "STATUS" key must
    * match setStatus, and valueOf requires the stored text to be an exact enum constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
   	PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager", Context.MODE_PRIVATE);
   	if ((prefs != null) && prefs.contains("STATUS"))
   		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
   	return status;
   	}
   
   public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.";
      }
   
   static void setCurrentPlaylist(Playlist playlist) {
   	currentPlaylist = playlist;
   	}
   
   /**
    * On success this sets SAVED, sends PLAYLIST_SAVED and returns early. A null playlist, a null
    * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename) ) {
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = (playlist != null) ? new Playlist.PlaylistLoader(playlist) : null;
         if (playlistLoader == null)
            return;
         try {
	         playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
         	}
         catch (IOException e) {
				e.printStackTrace();
         	}
         }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      }
   
   /**
    * commit writes synchronously, so a later getStatus call from another component sees the new
    * value at once.
    */
   private void setStatus(PlaylistStatus status) {
   	this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
      	SharedPreferences.Editor editor = prefs.edit();
      	if (editor != null) {
         	editor.putString("STATUS", status.name());
         	editor.commit();
         	}
      	}
   	}

   /**
    * The status extra holds whatever status is current, so callers set the failure status before
    * they call this.
    */
   private void broadcastError(String filename, String playlistId) {
   	Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      	intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
      	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
      }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   	}
   
   static boolean isExpanding(ContextWrapper context) {
   	PlaylistStatus playlistStatus = getStatus(context);
   	return (playlistStatus == PlaylistStatus.EXPANDING);
   	}
   
   /**
    * These checks read the persisted status and not the instance field, so they work without a
    * running service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
   	PlaylistStatus playlistStatus = getStatus(context);
   	return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   	}
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
   	PlaylistStatus playlistStatus = getStatus(context);
   	return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   	}
   
   @Override
   public void onCreate() {
   	super.onCreate();
   	// Every broadcast goes through this manager, so the handler methods depend on onCreate having
   	// run first.
   	this.broadcastManager = LocalBroadcastManager.getInstance(this);
   	}
   
   @Override
   public void onDestroy() {
      // The loader is not cancelled during SAVING, so a save in progress can finish when the
      // service is destroyed.
      if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
	      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
      	playlistExpander.cancel();
   	super.onDestroy();
   	}
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
         	// LOADING is persisted before the filename is checked, so even a bad request briefly
         	// shows as loading.
         	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename != null) && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeMS);
            // A loader cancelled during a load is reported as cancelled, and so is a
            // cancelled expander from earlier work.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            	}
            else if (playlist == null) {
					Intent stackIntent = new Intent();
					stackIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					stackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					stackIntent.putExtra(EXTRA_STATUS, status.name());
               stackIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(stackIntent);
               }
            else {
            	Intent stackIntent = new Intent();
					stackIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					stackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is updated before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					stackIntent.putExtra(EXTRA_FILENAME, filename);
					stackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(stackIntent);
            	}
               }
            else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               }
            }
         else if (ACTION_EXPAND.equals(action)) {
         	// The local variable on the next line shadows the static currentPlaylist; the static
         	// field is only written back once the expand succeeds.
         	setStatus(PlaylistStatus.EXPANDING);
         	Playlist currentPlaylist = Audio179565_PlaylistManager.getCurrentPlaylist();
         	if (currentPlaylist != null) {
         	Playlist playlist = null;
         	String playlistId = currentPlaylist.id;
            // Missing resource IDs default to 0, and getStringArray(0) throws
            // Resources.NotFoundException because 0 is never a valid resource ID.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename still passes this test; savePlaylist
            // then rejects it with ERROR_SAVING and an error broadcast.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         	// A cancel that arrived before this intent was handled ends the expand before any
         	// resources are read.
         	if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, currentPlaylist.id);
               return;
         		}
         	else if (currentPlaylist != null) {
            	Resources resources = this.getResources();
               if (resources != null) {
               	playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                  if (playlistExpander != null) {
	               	String[] files = resources.getStringArray(filesResId);
	               	String[] titles = resources.getStringArray(titlesResId);
	                  String[] descriptions = resources.getStringArray(descriptionsResId);
	                  String[] trackTypes = resources.getStringArray(trackTypesResId);
	                  // The expander starts from the current playlist's title, description, author and
	                  // artwork, and adds the tracks from the resources.
	                  playlistExpander.title = currentPlaylist.title;
	                  playlistExpander.description = currentPlaylist.description;
	                  playlistExpander.author= currentPlaylist.author;
	                  playlistExpander.artwork = currentPlaylist.artwork;
	                  playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
               		}
            		}
         			}
            // The expander is checked again after expand, because a cancel from onStartCommand can
            // arrive while it runs.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               }
            else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // The service is notified with the expanded playlist, which then replaces
               // currentPlaylist.
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null) {
	            	Intent stackIntent = new Intent();
					stackIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					stackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio179565_PlaylistManager.currentPlaylist = playlist;
					stackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		         broadcastManager.sendBroadcast(stackIntent);
               	}
  					// The save runs on the same worker thread after PLAYLIST_EXPANDED has gone
  					// out, so receivers hear about the expand first.
  					if (saveAfterExpanding)
     					savePlaylist(playlist, filename);
               }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            	}
            	}
            else {
            	// There is no current playlist, so the error broadcast carries neither a filename
            	// nor a playlist ID.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            	}
         	}
         else if (ACTION_SAVE.equals(action)) {
         	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
         	// The current playlist may be null here, and savePlaylist turns that into
         	// ERROR_SAVING.
         	savePlaylist(Audio179565_PlaylistManager.getCurrentPlaylist(), filename);
				}
         else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
				}
         }
   	}

   /**
    * This runs on the main thread as each start request arrives, before the intent is queued for
    * onHandleIntent, so a cancel reaches the running loader or expander right away instead of
    * waiting behind it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) { // Called for each time startService is called
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      	cancelled = true;
         if (playlistLoader != null)
   	      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      	if (playlistExpander != null)
      		playlistExpander.cancel();
      stopSelf();
   		}
      // The cancel intent is still passed on and queued, so it later reaches the empty
      // ACTION_CANCEL branch in onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   	}

}
