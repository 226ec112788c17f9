/*
 * Loads, expands and saves one playlist in the background, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents that onHandleIntent handles one at a time on the worker thread. A successful load is
 * stored in the static currentPlaylist, which EXPAND and SAVE later read, so those actions need a
 * playlist loaded first or set through setCurrentPlaylist. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, which the static query methods read for other
 * components. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * CANCEL is acted on in onStartCommand, which sets volatile flags that the worker checks between
 * steps.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio179517_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names share one prefix, so getActionPrefix() must stay a plain constant
    * that static initialisation can call.
    */
   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179517.PlaylistManager";
   /**
    * Created in onCreate; every result and error broadcast goes through it, so the broadcasts stay
    * inside the app process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
    * the worker is currently using.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Mirrors the last status written by setStatus; error and not-loaded broadcasts send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so it outlives a single service instance and is shared between intents and other
    * components through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public Audio179517_PlaylistManager() {
      super(Audio179517_PlaylistManager.class.getSimpleName());
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when the
    * value is above 0; an intent without this extra gets one day instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, (Uri)null, context, Audio179517_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null on cancel, failure, stale data or a missing file; the persisted status records
    * which one, except that a cancel after load leaves it at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Used only when an exception is caught; the first catch replaces it with NOT_FOUND.
      PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Holds the current time and then has the loader's timestamp subtracted, giving the
            // age of the stored data: now 10,000 and timestamp 4,000 give 6,000 ms, which is STALE
            // with a max age of 5,000.
            long elapsed = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load that has not failed returns null without changing the status;
            // onHandleIntent then reports CANCELLED_LOADING.
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            elapsed -= this.loader.timestamp;
            // A negative age, meaning a timestamp later than now, is also treated as stale.
            if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            // The playlist is only read once the age check has passed.
            Playlist playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores currentPlaylist and broadcasts the
            // result.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return null;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
    * if the stored string matches no PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * The prefix ends with a dot because the constants append names directly, so ACTION_LOAD
    * becomes the prefix followed by "action.LOAD".
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev531164.app638277.Audio179517.PlaylistManager.";
   }

   /**
    * Lets other components replace the shared playlist, for example before sending EXPAND or SAVE,
    * both of which read it.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename leads straight to ERROR_SAVING and an error
    * broadcast. On success the status becomes SAVED and the saved broadcast carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         // SAVING is set before the loader is replaced, so onDestroy sees it and leaves this
         // loader running instead of cancelling it.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, (String)null);
            return;
         }

         this.setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra(EXTRA_FILENAME, filename);
         this.broadcastManager.sendBroadcast(intent);
         return;
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, (String)null);
   }

   // The status is also persisted so that other components can query it via getStatus().
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the new status is stored before any following
            // broadcast lets a receiver call getStatus.
            editor.commit();
         }

      }
   }

   /**
    * The status extra lets receivers tell cancellation apart from the various errors; filename and
    * id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These queries read only the persisted status, so they work from any component and still
    * report the last status after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set up before any onHandleIntent call, because every handler sends broadcasts through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader used for saving is not cancelled while the status is SAVING. Otherwise a running
      // or pending loader is cancelled by setting its state directly.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age is one day, 86,400,000 ms; createLoadIntent passes 0
            // to switch the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS));
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked before the null result, so a cancelled load is reported
               // as CANCELLED_LOADING through the error broadcast rather than as not loaded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, (String)null);
                  return;
               }

               // The status sent here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               if(playlist == null) {
                  Intent notLoaded = new Intent();
                  notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  notLoaded.addCategory("android.intent.category.DEFAULT");
                  notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                  notLoaded.putExtra(EXTRA_FILENAME, filename);
                  this.broadcastManager.sendBroadcast(notLoaded);
                  return;
               }

               if(playlist != null) {
                  Intent loaded = new Intent();
                  loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                  loaded.addCategory("android.intent.category.DEFAULT");
                  // The shared playlist is set before the broadcast, so receivers that call
                  // getCurrentPlaylist see the new one.
                  currentPlaylist = playlist;
                  loaded.putExtra(EXTRA_FILENAME, filename);
                  loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(loaded);
                  return;
               }
            } else {
               // Reached for a null or empty filename; no load is attempted.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, (String)null);
            }
         } else if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if(playlist != null) {
               String playlistId = playlist.id;
               // Each resource id names a string array that is read below and passed to the
               // expander.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding;
               // Saving is requested only when the extra is true and the filename is not empty; a
               // null filename still passes, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A cancel that arrives before expansion starts skips reading the resources
               // entirely.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlist.id);
                  return;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the loaded playlist's metadata onto the expander before expanding
                        // and building the new playlist.
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.author = playlist.author;
                        playlistExpander.title = playlist.title;
                        playlistExpander.description = playlist.description;
                        playlistExpander.artwork = playlist.artwork;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancel during expansion takes priority over any result, so nothing is stored or
               // broadcast as expanded.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService, currentPlaylist and the broadcast all use the expanded playlist.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
               }
               return;
            }

            // Reached when no playlist has been loaded or set, so the error broadcast carries
            // neither a filename nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
         } else if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         } else {
            // CANCEL intents are still queued and reach this branch, but onStartCommand has
            // already handled them, so there is nothing left to do.
            ACTION_CANCEL.equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so it can reach a loader or
      // expander that the worker is still using. stopSelf asks the service to stop, and onDestroy
      // then repeats the cancellation checks.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
      // thread.
      return super.onStartCommand(intent, flags, startId);
   }
}
