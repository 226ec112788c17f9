/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent and reporting each outcome through local
 * broadcasts. Every phase change goes through setStatus, which keeps the status in a volatile
 * field and also commits it to private shared preferences, so the static getStatus helpers can
 * read it from any context. The last loaded or expanded playlist sits in a static field shared by
 * all instances; expanding and the plain save action read it, so a load must have succeeded first.
 * Cancel requests are acted on in onStartCommand on the calling thread rather than waiting in the
 * queue behind running work, and they flag whichever loader or expander is held.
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

public class Audio179574_PlaylistManager extends IntentService {

    /**
     * Used both as the stem of every action and broadcast name and as the name of the shared
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179574.PlaylistManager";
    public static String getActionPrefix() {
        // The trailing dot makes the result a true prefix of each action, so ACTION_LOAD begins
        // with getActionPrefix().
        return ACTION_PREFIX + ".";
    }

    // Extras use a prefix without the module name
    private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager";

    // Intent actions
    private static final String ACTION_LOAD =        ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND =      ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE =        ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL =      ACTION_PREFIX + ".action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =          ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =      ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =        ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =           ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =                    ACTION_PREFIX + ".broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILENAME =             EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE =              EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =           EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =     EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =      EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =               EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =          EXTRA_PREFIX + ".extra.PLAYLIST_ID";


    /**
     * 24*60*60*1000 = 86,400,000 fits in an int, so the int product does not overflow before
     * widening to long. It applies only when a load intent has no EXTRA_MAX_AGE; createLoadIntent
     * always supplies 0.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 24*60*60*1000; // 24 hours

    // Stored shared prefs
    private static final String PLAYLIST_STATUS = "STATUS";
    
    /**
     * Set only by the cancel action and never cleared here, so once set, later loads and
     * expansions handled by this service instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name
     * in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because these are written on the worker thread but read in onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    /**
     * Static, so it outlives any single service instance; written by successful loads and
     * expansions and by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when nothing was stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX, android.content.Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /* Static access to the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    /** No-argument constructor so that Android can instantiate the service. */
    public Audio179574_PlaylistManager() {
        super("Audio179574_PlaylistManager");
    }

    /**
     * The loader is left alone while SAVING, so a save in progress is not marked cancelled; a
     * running or pending expander is always cancelled.
     */
    @Override public void onDestroy() {
        // Cancel any in-progress load or expansion
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent to load a playlist. Multiple loads may queue.
     * 
     * @param context the invoking context, eg. activity
     * @param filename the playlist filename to be loaded
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with no data URI, aimed at this service class.
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio179574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // maxAge > 0, so loads queued this way accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    // Cancel action sets the cancelled flag, cancels any in-progress load or
    // expansion and stops the service.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super is still called, so the cancel intent is also queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        final String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE);
            // Empty or missing name fails at once with ERROR_LOADING; a null name is simply left
            // out of the error broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // or leaves LOADING when the loader was cancelled.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins even if a playlist came back; the expander check covers one
                // left over from an earlier expansion on this instance.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Provide the intent with the information it needs
                        loadedPlaylist = playlist;
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    /* No playlist was returned (stale, missing or not loadable),
                     * so broadcast a "not loaded" message with the status.
                     */
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, for example STALE when the file
                    // was too old or NOT_FOUND when it was missing.
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last load or expansion left in the shared field.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Captured so the error broadcasts after expansion can still name the playlist.
                final String playlistId = playlist.id;
                // Missing resource ids default to 0 and are passed as-is to getStringArray below.
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Worked cases: filename "" gives false; null or a non-empty name gives the
                // extra's value, defaulting to false.
                boolean saveAfterExpanding = 
                        ((filename != null) && "".equals(filename)) 
                            ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // Don't expand if the operation was cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = ((playlist != null) ? getResources() : null);
                    if (res != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        expander = new PlaylistExpander(playlist.id, 
                                playlist.title);
                        if (expander != null) {
                            // All four string arrays come from app resources; the expander copies
                            // the loaded playlist's metadata and expand(...).build() yields a new
                            // playlist.
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.title = playlist.title;
                            expander.artwork = playlist.artwork;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if it produced a result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Provide the intent with the information it needs
                        loadedPlaylist = expanded;
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    // Saving runs on the same worker thread after the EXPANDED broadcast and moves
                    // the status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist; a null playlist or missing name ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load finished without failure or cancellation and passed
     * the age test; otherwise it returns null with the reason left in the status. Example: maxAge
     * 86,400,000 and a file stamped 25 hours ago gives age 90,000,000, which exceeds maxAge, so
     * the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading so the load's own duration is not counted as age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING; the caller detects cancellation
                // through isCancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing loaded
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = (now - loader.timestamp);
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if ((maxAge > 0) && ((age < 0L) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be swallowed there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Validates the inputs, then writes through a loader built from the playlist and broadcasts
     * SAVED on success or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, so onDestroy sees it but skips cancelling it because the
            // status is SAVING.
            loader = new PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    // SAVED is only set once save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Provide the intent with the information it needs
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then commits synchronously so getStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, 
                android.content.Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status current at the time of the call, so callers set the error status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Provide the intent with the information it needs
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }
    
}
