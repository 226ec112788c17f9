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
 * Runs one intent at a time on a worker thread, keeping the last operation status both in a field
 * and in shared preferences so other components can read it with getStatus without binding to the
 * service.
 */
public class Audio179577_PlaylistManager extends IntentService {

    /**
     * The common prefix for the actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.";

    /**
     * Action that loads a playlist from the file named in the filename extra.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Indicates that a expand intent has been requested.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action that saves the current playlist to the file named in the filename extra.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Indicates that a cancel intent has been requested. Cancel will interrupt the loading and expanding
     * if either are running.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Indicates that playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Indicates that playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Indicates that playlist save completed successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Indicates that playlist could not be loaded, possibly due to the file not being found or
     * because of an error
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Indicates that a playlist operation failed. The status is sent along, and the filename or
     * the playlist ID where they are known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Extra for the filename of the playlist. */
    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";

    /** Extra for the files array res ID. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for the titles array res ID. */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for the descriptions array res ID. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for the track types array res ID. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for the playlist ID of the playlist. */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra for the status of the playlist. */
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

    /** Extra for the maximum age of the last save, in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra for whether the playlist should be saved after expansion. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The most recently loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /** Preferences file that stores the operation status. */
    private static final String STATUS_PREFS_FILE_NAME = "com.mivorio.dev531164.app638277.Audio179577.PlaylistManager";

    /** Preference key for the status of the current operation. */
    private static final String STATUS_PREF_VALUE = "STATUS";

    /** The storage component used to load or save a playlist. */
    private volatile Playlist.PlaylistLoader storage;

    /** The expander used to expand a playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** The value of the operation status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Interrupt playlist loading or expanding if true. */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast goes through it, so no handler may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a basic IntentService. The workqueue implemented by IntentService is on a separate thread
     * from the application's main thread, so there is no reason to be concerned about running long
     * operations in the handler method.
     */
    public Audio179577_PlaylistManager() {
        // The name labels the worker thread created by IntentService.
        super("Audio179577_PlaylistManager");
    }

    /**
     * Create a load intent that properly sets the extras.
     * @param context The context to use.
     * @param filename The playlist filename.
     * @return The intent to be used.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist made from
        // this intent loads however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename The filename of the XML file holding the playlist.
     * @param maxAge The maximum age, in milliseconds.
     * @return The loaded playlist on success, or null on failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on cancel, failure, stale data and exceptions; onHandleIntent tells those
        // cases apart through the stored status.
        Playlist result = null;

        // Kept in a field, not a local, so onDestroy and onStartCommand can mark it cancelled
        // while it runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the load so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);

                // exit if load was not completed successfully
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // A timestamp later than now gives a negative age, which the check below treats as
                // stale, as it does an age above maxAge.
                final long age = now - storage.timestamp;

                // exit if age failed check
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Reached only when maxAge is positive; with maxAge 86400000 a file saved 25
                    // hours ago is stale.
                    updateStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = storage.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast that onHandleIntent sends
                // afterwards.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other IO errors so receivers of NOT_LOADED can
                // tell them apart by status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the current operation status from storage and return it.
     * @param context The Application or Activity context to use.
     * @return The current operation status from storage.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_VALUE)) {
            // valueOf throws if the stored string is no longer a PlaylistStatus constant, for
            // example after an enum entry is renamed.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_VALUE, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Return the common prefix for actions.
     * @return The common prefix for actions for this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Allow the current playlist to be set from outside this class.
     * @param value The new, loaded playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename of the XML file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null or empty filename, or no current playlist, goes straight to ERROR_SAVING without
        // touching storage.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a load started earlier can no longer be cancelled
            // through it.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage != null) {
                try {
                    this.storage.save(this, filename);
                    success = true;
                    updateStatus(PlaylistStatus.SAVED);

                    // playlist saved, send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also covers the IOException path, which only prints the trace.
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the current operation status in the preferences.
     * @param newStatus The new status to store into the preference store.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns.
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_VALUE, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename The filename of the playlist associated with the error, or null.
     * @param playlistId The playlist ID associated with the error, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call updateStatus first for the error to carry
        // the right status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the most recently loaded or expanded playlist.
     * @return The most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether expanding is in progress.
     * @param context The Application or Activity context to use.
     * @return True if expanding is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, so a status left over from a process killed mid-operation
        // still reads as in progress.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether loading or expanding is in progress.
     * @param context The Application or Activity context to use.
     * @return True if loading or expanding is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether saving or expanding is in progress.
     * @param context The Application or Activity context to use.
     * @return True if saving or expanding is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Prevent loading or expanding from continuing if the service is shutdown, but let the
     * playlist be saved if it is in the process of being saved.
     */
    @Override
    public void onDestroy() {
        // Cancels only by setting the loader state, so a save already running is left to finish.
        if (this.status != PlaylistStatus.SAVING &&
                this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
            // cancel playlist load, but allow save operation to complete
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel expanding if it is running
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent by loading, expanding or saving a playlist.
     * @param intent The intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is one day; createLoadIntent always sends 0,
                // which turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty filename is reported as an error, not as not found.
                if (filename == null || "".equals(filename)) {
                    // no filename given, broadcast error
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist result = loadPlaylist(filename, maxAge);

                // exit if load abandoned
                if (cancelled || (storage != null && storage.isCancelled()) || (this.expander != null &&
                        this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // exit if result is null
                if (result == null) {
                    // tell receivers that the playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (result != null) {
                    // only send broadcast if playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set only after a successful, uncancelled load, so the
                    // expand action below sees only loaded playlists.
                    currentPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // if the playlist has since loaded, save it in this local variable
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // An absent res ID extra leaves 0, and getStringArray throws
                // Resources.NotFoundException for it, which ends the handler without a broadcast.
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist result = null;

                String expandedId = loadedPlaylist.id;

                if (cancelled) {
                    // report the cancellation
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {

                        // create an expander for the loaded playlist
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            filename = intent.getStringExtra(EXTRA_FILENAME);
                            // A null filename still passes this check; savePlaylist then rejects
                            // it with ERROR_SAVING.
                            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.title = loadedPlaylist.title;
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.artwork = loadedPlaylist.artwork;
                            result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // exit on abandon
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedId);
                    return;
                }

                // exit on error
                if (result != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // send a message to AudioService to set data
                    AudioService.onPlaylistExpanded(result);

                    // tell receivers that the playlist is expanded
                    if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Runs after currentPlaylist is replaced, so the expanded playlist is the
                        // one saved.
                        savePlaylist(result, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // save current playlist
                updateStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Cancel execution if a cancel intent arrives.
     *
     * @param intent The Intent supplied to startService(Intent), may be null.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, not in onHandleIntent, because queued intents run
            // one at a time and a cancel would wait behind the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // cancel both the loader and the expander
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels the loader and the
                // expander as well.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
