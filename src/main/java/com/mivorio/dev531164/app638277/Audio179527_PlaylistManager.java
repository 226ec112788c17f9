/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. Load reads a
 * file through PlaylistLoader and may reject it as stale. Expand rebuilds the current playlist
 * with tracks from four string-array resources through PlaylistExpander. Save writes the current
 * playlist through PlaylistLoader. The current playlist lives in a static field, so expand and
 * save need an earlier successful load or expand in the same process. Each step records a
 * PlaylistStatus in a field and in shared preferences, which the static query methods read. Cancel
 * intents are caught in onStartCommand on the main thread and flag whichever loader or expander is
 * running.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179527_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by updateStatus. broadcastError and the not-loaded broadcast
     * read it when they build their intents, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;


    /**
     * Set in onCreate, which runs before any intent is handled, so every send in this class finds
     * it non-null.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Intent Filter "Action" identifiers
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.action.";

    /**
     * Load a named playlist from a file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Expand the loaded playlist in memory with tracks from string-array resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Save the loaded playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Cancel any loading/expanding in progress.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";


    /**
     * Extra params identifiers
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A long in milliseconds. A value of 0 or below switches off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The four *_RES_ID extras are ints naming string-array resources, which the expand action
     * reads in parallel.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Carries a PlaylistStatus name so receivers can tell why a request ended.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so every instance of the service in this process shares it. It is set after a
     * successful load or expand, and it is read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Broadcast action identifiers
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.";

    /**
     * Carries the filename and the new playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Carries the status name and the filename. The status is one of STALE, NOT_FOUND,
     * ERROR_LOADING or CANCELLED_LOADING, depending on which path failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries the status name, plus the filename or playlist id when the caller has one.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audio179527_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio179527_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context pContext, String pFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, pContext, Audio179527_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so an old file is still
        // accepted. The one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }



    /**
     * Returns null on cancel, failure, stale cache or IO error; every path also records a status.
     */
    private Playlist loadPlaylist(String pPlaylistFilename, long pCacheMaxAgeMillis) {
        // Kept in a field so that a cancel arriving on the main thread can mark this loader as
        // cancelled while load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long loadingStartTime = System.currentTimeMillis();
                // Cancellation and failure are not thrown. They are read back from the loader's
                // state on the next line.
                loader.load(this, pPlaylistFilename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    updateStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Age is measured against when this load began. A negative age means the saved
                // time lies in the future and is treated as stale as well. Example: max age
                // 86400000 and timestamp 90000000 ms before the start gives stale.
                long cacheAgeMillis = loadingStartTime - loader.timestamp;
                if (pCacheMaxAgeMillis > 0 && (cacheAgeMillis < 0 || cacheAgeMillis > pCacheMaxAgeMillis)) {

                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only when the file was read and is fresh enough, or when the age check
                // is switched off.
                Playlist playlist = loader.readPlaylist(this);

                updateStatus(PlaylistStatus.FRESH);
                // The audio service gets the playlist here. onHandleIntent then stores it as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException notFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    /**
     * Indicates the status of the current playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper pContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = pContext.getSharedPreferences(
                "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs an exact constant name. updateStatus only ever writes pStatus.name(),
            // so values written by this class match.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the intent prefix that all intent should use.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pLoadedPlaylist) {
        loadedPlaylist = pLoadedPlaylist;
    }


    private void savePlaylist(Playlist playlist, String pPlaylistFilename) {
        // An empty or null filename and a missing playlist fail in the same way, with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || pPlaylistFilename == null || "".equals(pPlaylistFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pPlaylistFilename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // The field is replaced by a loader that wraps the playlist for writing. While the status
        // is SAVING, onDestroy leaves this loader running.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, pPlaylistFilename);
            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
            // The success broadcast carries only the filename.
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an IOException, because the success path returns early.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pPlaylistFilename, null);
    }


    private void updateStatus(PlaylistStatus pStatus) {
        status = pStatus;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }


    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time. Each caller calls updateStatus first, so the error
        // broadcast reports the status that was just set.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (pFilename != null) {
            intent.putExtra(EXTRA_FILENAME, pFilename);
        }

        if (pPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Indicates if the playlist manager is currently expanding a playlist or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These three checks read the persisted status, not the field. They can therefore be
        // called without a service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Indicates if the playlist manager is loading or expanding at the moment.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Indicates if the playlist manager is saving or expanding at the moment.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Let it finish if saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Marks a load that is running or pending as cancelled. loadPlaylist and
                // onHandleIntent check for this after load returns.
                loader.state = LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled even during a save.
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
                // Status is LOADING for the whole read, so isLoadingOrExpanding is true until one
                // of the outcomes below overwrites it.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* 1 day */ 60 * 60 * 24 * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxCacheAgeMillis);

                // Cancellation is checked even when a playlist came back. A cancel that arrives
                // after load finishes still ends with CANCELLED_LOADING and no loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that reacts by
                        // sending an expand intent finds the playlist already current.
                        setCurrentPlaylist(loadedPlaylist);

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status was set inside loadPlaylist, for example STALE when the file is
                    // older than the max age.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylistLocal = getCurrentPlaylist();
                String loadedPlaylistId = loadedPlaylistLocal != null ? loadedPlaylistLocal.id : null;
                // Expand works only on a playlist set by an earlier load or expand. Without one it
                // ends with ERROR_EXPANDING.
                if (loadedPlaylistLocal == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of the four ids must name a string-array resource. Resources.getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string check. With the flag set, savePlaylist
                // is still called and then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Once cancelled, the cancellation is reported and handling stops here.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistLocal.id);
                    return;
                } else if (loadedPlaylistLocal != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new PlaylistExpander(loadedPlaylistLocal.id,
                                loadedPlaylistLocal.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander takes over the title, description, author and artwork of the loaded
                            // playlist.
                            expander.title = loadedPlaylistLocal.title;
                            expander.description = loadedPlaylistLocal.description;
                            expander.author = loadedPlaylistLocal.author;
                            expander.artwork = loadedPlaylistLocal.artwork;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, because a cancel during expansion does not throw.
                // In that case the built result is discarded.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    // Status is set to EXPANDED before the save below, so a save-after-expand
                    // moves it on to SAVING and then to SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);

                    // The audio service gets the expanded playlist, and the static loaded
                    // playlist is set to the expanded one below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving happens only after the expanded broadcast has been sent, and on this
                    // same worker thread.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds. This is null until a load or expand has
                // succeeded, and savePlaylist then reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist loadedPlaylistLocal = getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylistLocal, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent. A cancel therefore takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. This leads to onDestroy, which cancels any loader or
                // expander still pending.
                stopSelf();
            }
        }
        // super queues every intent, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
