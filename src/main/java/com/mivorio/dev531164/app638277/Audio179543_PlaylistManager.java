/*
 * Loads, expands and saves a shared current playlist as queued intents, handled one at a time on
 * the IntentService worker thread, and reports each outcome as a local broadcast. Each load,
 * expand and save step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static status predicates can answer from any component. A successful
 * load or expand replaces the static current playlist, which later expand and save requests work
 * on, so one of these or setCurrentPlaylist has to come first. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the cancelled field and the live loader and
 * expander. The worker checks those flags after loading and around expanding.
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

/**
 * Each queued intent runs to completion before the next starts, so load, expand and save never
 * overlap within one instance, while onStartCommand and onDestroy run on the main thread alongside
 * the worker.
 */
public class Audio179543_PlaylistManager extends IntentService {
    /**
     * onHandleIntent acts only when the intent's action equals one of these exactly; any other
     * action is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    public Audio179543_PlaylistManager() {
        super("Audio179543_PlaylistManager");
    }

    /**
     * Static so it outlives service instances and is visible to the static accessors; it is
     * replaced after a successful load or expand, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcasts read this field, while other components
     * read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the parsed playlist and sets FRESH only when the file loads, is neither cancelled
     * nor failed, and passes the age check; other paths return null with NOT_FOUND, STALE or
     * ERROR_LOADING recorded, except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation returns null without changing the status, so the caller's
                // cancellation check decides what is reported; a failure sets ERROR_LOADING.
                if (loader.isCancelled()) return playlist;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Age runs from the loader's timestamp to the start of the load: timeNow 100000
                // and timestamp 40000 give 60000, which is STALE for a max age of 50000, and a
                // timestamp after timeNow gives a negative age that is also STALE.
                long timeFromFileLastModified = timeNow - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (timeFromFileLastModified < 0 || timeFromFileLastModified > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The service is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works without a service instance; a missing key gives
     * UNKNOWN, and the preferences name must match the one in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = aContext.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179543.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can test actions
     * against it; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179543.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that expand and save operate on without a load.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Needs a non-null playlist and a non-empty filename; success records SAVED and broadcasts the
     * filename, while bad arguments or an IOException record ERROR_SAVING and broadcast an error
     * carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, which is why onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so by the time a broadcast goes out, getStatus in a
        // receiver already returns the new value.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179543.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null && (editor = settings.edit()) != null) {
            editor.putString(KEY_STATUS, status.name());
            editor.commit();
        }
    }

    /**
     * Copies the current status field into the intent, so setStatus must be called first for the
     * error to carry the right reason.
     */
    private void broadcastError(String filename, String playlistIdString) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdString != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdString);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These predicates read the persisted status rather than the field, so they reflect the last
     * value written by any instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // result is sent; every broadcast stays inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs after a cancel's stopSelf or when the service stops; a pending or running loader is
        // marked CANCELLED unless a save is in progress, and any pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even an invalid request
                // shows as loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, one day; createLoadIntent sends 0,
                // which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked here because loadPlaylist returns null on cancellation without
                    // setting a status; the cancelled flag and loader state are set by
                    // onStartCommand on the main thread.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status field carries the reason recorded by loadPlaylist, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist with the track data from the given resource arrays.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistIdString = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must be supplied, since the 0 default names no resource and
                    // getStringArray throws Resources.NotFoundException for it, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicit empty filename disables the save; a missing filename with
                    // the flag set still calls savePlaylist, which then records ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding starts skips reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand or onDestroy can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand overrides any result, so the expanded playlist is
                    // dropped and the current one stays.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdString);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, the same one that becomes currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the current playlist is replaced before the
                            // broadcast is sent.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the broadcast; savePlaylist then moves the
                        // persisted status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (autoSave) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdString);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // the worker is still inside onHandleIntent; stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
