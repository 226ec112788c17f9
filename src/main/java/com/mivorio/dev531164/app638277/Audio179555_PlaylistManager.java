/*
 * Runs playlist work on the IntentService worker thread and reports each outcome by local
 * broadcast. onHandleIntent handles LOAD, EXPAND and SAVE. LOAD goes through loadPlaylist, which
 * accepts the saved playlist only if its age fits the requested freshness. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and can save it afterwards.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as getStatus can read progress from any context. CANCEL is handled in
 * onStartCommand on the main thread, so it can stop a loader or expander that is already running.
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

public class Audio179555_PlaylistManager extends IntentService {
     /**
      * Static, so it outlives each service instance: LOAD and EXPAND replace it on success, and
      * EXPAND and SAVE read it.
      */
     private static Playlist currentPlaylist;
     /**
      * Volatile because the worker thread writes this field while onStartCommand and onDestroy
      * read it on the main thread.
      */
     private volatile Playlist.PlaylistExpander expander;
     private volatile Playlist.PlaylistLoader loader;
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private LocalBroadcastManager broadcastManager;
     /**
      * Set by a CANCEL intent and never reset within this instance, so a LOAD or EXPAND handled
      * afterwards by the same instance is reported as cancelled.
      */
     private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running, so destroying the service does not cut off
        // a file being written; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
    
	    super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so a getStatus call right after sees the new name; the
        // preferences name must match the one in getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored; valueOf throws IllegalArgumentException
     * for a stored name that is not a constant, but setStatus only stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) { 
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * The ERROR broadcast carries the current status name, so receivers can tell, for example,
     * ERROR_SAVING from CANCELLED_EXPANDING; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    
    /**
     * Returns a playlist only in the FRESH case; otherwise it returns null and the status says why
     * (STALE, NOT_FOUND, ERROR_LOADING). A cancelled load that did not fail leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long freshness) {
        
        Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before loading, so the age is measured from the start of the load.
                // Example: freshness 86400000 and a timestamp two hours earlier give age 7200000,
                // which is within range, so FRESH; a timestamp later than now gives a negative age
                // and STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive freshness accepts a saved playlist of any age
                    if (freshness <= 0L || age >= 0L && age <= freshness) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is caught before the general IOException because it is a
                // subclass, which keeps NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
   
    /**
     * A null playlist, or a null or empty filename, is rejected as ERROR_SAVING. Setting SAVING
     * first also stops onDestroy from cancelling the new saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio179555_PlaylistManager() {
        super("Audio179555_PlaylistManager");
   }

    
    /**
     * Prefix for the action and broadcast strings, such as prefix plus "action.LOAD"; the extra
     * keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.";
    }

    
    /**
     * MAX_AGE 0 makes loadPlaylist accept a saved playlist of any age. Without the extra,
     * onHandleIntent defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.LOAD", null, context, Audio179555_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    

    /**
     * onHandleIntent runs one intent at a time on the worker, so CANCEL must act here on the main
     * thread to reach running work. Every intent, CANCEL included, is still passed to super and
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service; onDestroy then cancels anything still running, unless a save
                // is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null, loadedPlaylist = null;

                String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    loadedPlaylist = playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so cancellation wins over a loaded result: that
                    // playlist is dropped and currentPlaylist is left unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {

                        // Covers stale, missing and failed loads; the STATUS extra tells receivers
                        // which one happened.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a concurrent setCurrentPlaylist cannot change the source halfway
                // through.
                Playlist source = currentPlaylist;

                if (source != null) {
                    Playlist playlistToAdd = null;

                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so the save is still attempted, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && 
                        intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's title, description, author and artwork, and the
                                // tracks of the resource arrays are added.
                                expander.title = source.title;
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                playlistToAdd = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, so currentPlaylist stays
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (playlistToAdd != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlistToAdd);
                        if (playlistToAdd != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistToAdd;
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistToAdd.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlistToAdd, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, source.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set before the inputs are checked; savePlaylist then replaces it
                // with SAVING, SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
