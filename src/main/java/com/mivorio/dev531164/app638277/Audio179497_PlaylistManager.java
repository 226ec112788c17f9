/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus in the volatile status
 * field and also in SharedPreferences under "STATUS", so the static getStatus and is* helpers can
 * read progress without a service instance. The result of a load or an expand is kept in the
 * static currentPlaylist, which EXPAND and SAVE use as their input, so a load or
 * setCurrentPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread: it sets the cancelled flag and cancels the live loader and expander, and onHandleIntent
 * checks for this after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous tasks in a
 * service on a separate handler thread.
 */
public class Audio179497_PlaylistManager extends IntentService {

    /**
     * Prefix for every action, extra and broadcast string below.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev531164.app638277";

    /**
     * Also names the SharedPreferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER_ID = PACKAGE_NAME + ".Audio179497.PlaylistManager";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ID + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ID + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ID + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ID + ".action.CANCEL";

    /**
     * Extra keys are used both on incoming intents and on outgoing broadcasts: FILENAME,
     * PLAYLIST_ID and STATUS are attached to results.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Each of these is sent through broadcastManager with CATEGORY_DEFAULT, so receivers
     * registered with LocalBroadcastManager are the only ones that get them.
     */
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ID + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_SAVED";
    /**
     * Static, so the playlist outlives each service instance; a successful load or expand writes
     * it, and setCurrentPlaylist can also set it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Audio179497_PlaylistManager() {
        super("Audio179497_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179497_PlaylistManager.class);
        intent.putExtra(Audio179497_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio179497_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when status ends as FRESH; stale, missing, failed or cancelled loads
     * give null. Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
     * start, age is greater than the limit, so status is STALE and null is returned; a timestamp
     * after start gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status, so the caller's cancel
                // check decides what is broadcast; a failed load is marked ERROR_LOADING.
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = start - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts it and sets
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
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
     * Reads the persisted value, so any context can query it; returns UNKNOWN when the key is
     * absent. valueOf throws on a name that is not a constant, and in this class setStatus is the
     * only writer of the key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the extra keys, which
     * leave out the Audio179497 segment.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio179497.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio179497_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast, and so does an IOException; on success SAVED is broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error handling below from running after a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and getStatus calls from other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this method; filename and
     * playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the field, so they work from
     * other components.
     */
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is stopped unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist source;
        String playlistId;
        String filename;
        int filesRes;
        int titlesRes;
        int descriptionsRes;
        int trackTypesRes;
        boolean saveAfterExpanding;
        Intent intentOut;

        // IntentService may deliver null when the process is restarted; in that case nothing is
        // done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Saved before the filename is checked, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent passes 0, which
            // turns the age check off entirely.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the outcome status itself, and the branches below broadcast that
            // status.
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked first, so a playlist that finishes loading as a cancel
            // arrives is dropped, not broadcast; an expander left over from an earlier expand on
            // this instance counts too.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                {
                    if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful load.
                        Audio179497_PlaylistManager.currentPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                }
            } else {
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why
                // nothing was loaded.
                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on the current playlist, never on a file.
            source = Audio179497_PlaylistManager.currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = source.id;
            // The four resource ids name parallel string arrays that are handed together to
            // expand.
            filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before the expansion starts is reported with the source
            // playlist's id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
                return;
            } else if (source != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        final String playlistFiles[] = resources.getStringArray(filesRes);
                        final String titles[] = resources.getStringArray(titlesRes);
                        final String descriptions[] = resources.getStringArray(descriptionsRes);
                        final String trackTypes[] = resources.getStringArray(trackTypesRes);

                        // Use the existing meta data (titles, descriptions, etc)
                        expander.title = source.title;
                        // The metadata is copied from the source, so the expanded playlist keeps
                        // the source's title, description, author and artwork.
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.artwork = source.artwork;
                        // Expand the playlist with the resource arrays
                        playlist = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Checked after expand returns, so a cancel during expansion reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notifies with the expanded playlist, before currentPlaylist is replaced by it.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    intentOut = new Intent();
                    intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source as currentPlaylist, so a later
                    // SAVE writes the expanded version.
                    Audio179497_PlaylistManager.currentPlaylist = playlist;
                    intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentOut);
                }
                // Runs on the same worker thread, so status goes EXPANDED, then SAVING, then SAVED
                // or ERROR_SAVING, and a second broadcast follows the EXPANDED one.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well, since savePlaylist only sets SAVING itself when its inputs are
            // valid.
            setStatus(PlaylistStatus.SAVING);
            String fileNameOut = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio179497_PlaylistManager.currentPlaylist, fileNameOut);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy; the cancel intent is still passed to super and later reaches onHandleIntent,
     * which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
