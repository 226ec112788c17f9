/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by the intent
 * action. Load goes through loadPlaylist. Expand builds a new playlist from four string-array
 * resources and may then call savePlaylist. Save writes the static current playlist. Each step
 * records a PlaylistStatus with setStatus, which also stores it in shared preferences so static
 * helpers such as isLoadingOrExpanding can read it from any context. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179546_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; setStatus also persists it so other components can read it
     * through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance in the process. Load and expand replace it on success, save and
     * expand read it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy, hence volatile. It
     * holds the loader of the latest load or save, not only a loader that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast below relies on it, so no request may be handled
     * before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio179546_PlaylistManager() {
        super("Audio179546_PlaylistManager");
    }

    /**
     * Builds a load request whose max age is 0, which makes loadPlaylist skip the staleness check.
     * Without that extra, onHandleIntent would fall back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
     * an I/O error; status is set to match in every case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that time spent reading does not count towards the file's
                // age.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null and leaves the status at LOADING. onHandleIntent
                // then notices the cancel and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                if (maxAgeMillis > 0) {
                    // Example: a timestamp of 900,000 and a start of 1,000,000 give an age of
                    // 100,000 ms, well under the one-day default of 86,400,000. A timestamp after
                    // the start gives a negative age, which is also treated as stale.
                    long ageMillis = timeBeforeLoading - loader.timestamp;
                    if (ageMillis < 0 || ageMillis>maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no current playlist, fails at once. broadcastError then
        // reports ERROR_SAVING because the status is set first.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Builds a loader around the playlist to write it. It replaces the loader field, so a
        // later cancel or onDestroy sees this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Tell any interested components
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                // Sent only after save returns without an exception, and carries the filename so
                // receivers can tell which save finished.
                localBroadcastManager.sendBroadcast(intentBroadcast);
            } catch (FileNotFoundException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences file name is the action prefix without its trailing dot; getStatus must
        // use the same name or it will never see the stored status.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        // commit writes synchronously on the worker thread, so the stored status is current before
        // any broadcast that follows it.
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(KEY_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        // Falls back to UNKNOWN when nothing has been stored yet. The stored value is the enum
        // name written by setStatus, and valueOf throws IllegalArgumentException on any other
        // string.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Returns the prefix with a trailing dot. The action and broadcast names append to it, and
        // the preferences name strips the dot.
        return "com.mivorio.dev531164.app638277" + ".Audio179546." + "PlaylistManager.";
    }

    private void broadcastError(String filename, String playlistId) {
        // Tell any interested components
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at call time, so callers set the failure status before
        // calling this.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may end in a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so the write is not cut short.
        // Otherwise a running or pending loader is marked cancelled, and a running or pending
        // expander is cancelled in either case.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A request without the max-age extra gets the one-day default; createLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result, so a cancel flagged by the service, the loader or
                    // an expander left from an earlier expand wins even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Tell any interested components
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Tell any interested components
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason loadPlaylist set, such as NOT_FOUND, STALE
                        // or ERROR_LOADING, so receivers can tell why nothing loaded.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // The four resource ids default to 0, which is not a valid resource id. An expand
                // request must therefore carry all four arrays, or getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" turns saving off even when the flag is true. A missing
                // (null) filename with the flag true still tries to save, and savePlaylist then
                // fails with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this request was handled stops the expand before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander copies the current playlist's title, author, artwork
                            // and description, so the expanded playlist keeps them.
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }

                    }
                }

                // Cancellation is checked first, so a cancel during the expand discards any
                // result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist); // Notify AudioService there are new tracks

                    // Tell any interested components
                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before the broadcast, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }

                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here keeps onDestroy from cancelling the loader. savePlaylist
                // checks the playlist and filename itself and replaces this status with
                // ERROR_SAVING when either is missing.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    // The following actions can be used to get the service to perform tasks
    private static final String ACTION_LOAD = getActionPrefix() + "action." + "LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action." + "EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action." + "SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
     * request is still running on the worker thread.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action." + "CANCEL";

    // The following broadcasts can be used to find out when specific messages have been sent
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast." + "ERROR";

    // Key for preferences
    private static final String KEY_STATUS = "STATUS";

    // The following extras can be attached to the intents to define the task that needs to be done.
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "FILENAME";
    /**
     * Extra names use a prefix without the Audio179546 part, unlike the action and broadcast
     * names.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager." + "extra." + "STATUS";

    // default
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    // Cancel the current task
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread alongside any request the worker thread is handling. It
            // flags the current loader and expander and asks the service to stop.
            if (ACTION_CANCEL.equals(action)) {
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

        // The cancel intent is still queued. If it reaches onHandleIntent, no branch matches it
        // and nothing happens.
        return super.onStartCommand(intent, flags, startId);
    }
}
