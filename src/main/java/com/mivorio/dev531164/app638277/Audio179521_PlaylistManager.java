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
 * IntentService that runs load, expand and save requests one at a time on a worker thread, records
 * each status change in Shared Preferences and reports results through local broadcasts; cancel
 * requests are handled on the main thread in onStartCommand so they can interrupt running work.
 */
public class Audio179521_PlaylistManager extends IntentService {

    // *******************************************************************************************
    // Intent actions
    // *******************************************************************************************

    /**
     * Action to load a playlist from entries in a file.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist to a file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any pending work.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.action.CANCEL";

    // *******************************************************************************************
    // Intent extra data
    // *******************************************************************************************

    /**
     * Extra data specifying the name of a file containing track details that should be loaded as a playlist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";

    /**
     * Extra data specifying the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra data specifying the maximum age (in milliseconds) of a saved playlist before it is considered 'stale'.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra data specifying the res-id of a String Array of files used when expanding.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra data specifying the res-id of a String Array of titles used when expanding.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra data specifying the res-id of a String Array of descriptions used when expanding.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra data specifying the res-id of a String Array of track types used when expanding.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra data indicating whether the expanded playlist should be saved afterwards.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra data containing the playlist status.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

    // *******************************************************************************************
    // Broadcast actions
    // *******************************************************************************************

    /**
     * Broadcast action indicating that a playlist has finished loading.
     */
    public static final String PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that a playlist has been saved.
     */
    public static final String PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action indicating that a playlist has been expanded.
     */
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action indicating that an error occurred or work was cancelled.
     */
    public static final String ERROR = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast action indicating that a playlist was not loaded.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // *******************************************************************************************
    // Shared Preferences
    // *******************************************************************************************

    /**
     * Base name returned by {@link #getActionPrefix()}.
     */
    public static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager.";

    /**
     * Name of the Shared Preferences file holding the status.
     */
    public static final String STATUS_PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179521.PlaylistManager";

    /**
     * Shared Preference key for the playlist loader status.
     */
    public static final String PREF_STATUS = "STATUS";

    // *******************************************************************************************
    // Internal
    // *******************************************************************************************

    /**
     * BroadcastManager used to send status broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether or not pending work has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor. Required by {@link IntentService}.
     */
    public Audio179521_PlaylistManager() {
        // The name given to the superclass is used for the worker thread.
        super("Audio179521_PlaylistManager");
    }

    /**
     * Returns an Intent for loading a playlist using an IntentService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is; without this extra the default of one
        // day would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, which is the only way a cancel
        // can reach work that onHandleIntent is still running; the cancel intent itself is still
        // queued afterwards and does nothing there.
        if(intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    // Setting the loader state directly marks it cancelled so loadPlaylist and
                    // onHandleIntent see isCancelled() once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running loader and expander.
                stopSelf();
            }
        // The superclass call queues the intent for onHandleIntent; skipping it would stop every
        // action, not just cancel, from being handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not cut short when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; the saved file name is sent back with PLAYLIST_SAVED on success.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The save loader replaces the field, so a cancel arriving now targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            final Intent bcastIntent = new Intent();
            bcastIntent.setAction(PLAYLIST_SAVED);
            bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws an IOException; a successful save returns above.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, stale, not found or
     * hit an I/O error; each case except cancel sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if(loader != null)
            try {
                // The time is taken before loading so the age is measured against the moment the
                // request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.hasFailed() && !loader.isCancelled())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if((loader.isCancelled() || loader.hasFailed()))
                    return loadedPlaylist;
                // Example: a file saved at 1,000 ms and read at now = 90,000 ms has age 89,000;
                // with a max age of 86,400,000 it is fresh. A negative age, from a save time in
                // the future, counts as stale unless the check is disabled.
                final long age = now - loader.timestamp;
                // A max age of zero or less accepts any age.
                if(maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                    loadedPlaylist = loader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // The playlist is published to AudioService before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
                updateStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
                return loadedPlaylist;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
        return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // **********************************************************************************
            // Load playlist
            // **********************************************************************************
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the max age defaults to 86,400,000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (file == null || "".equals(file)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(file, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is still reported as cancelled and not stored as current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(PLAYLIST_LOADED);
                            bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Only a fully loaded, non-cancelled playlist becomes the current one
                            // used by expand and save.
                            currentPlaylist = loadedPlaylist;
                            bcastIntent.putExtra(EXTRA_FILENAME, file);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            // **********************************************************************************
            // Expand playlist
            // **********************************************************************************
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the last loaded or expanded playlist; with none,
                // ERROR_EXPANDING is broadcast with no id.
                final Playlist loadedPlaylist = currentPlaylist;
                if(loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // A missing res-id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename still passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    if(cancelled) {
                        expandedPlaylist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else
                    if(loadedPlaylist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's title, description, author and artwork and
                                // expand adds the tracks of the resource arrays.
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    // A cancel that reached the expander during expand wins over any result it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the optional
                            // save, so a later ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // Saving changes the status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // **********************************************************************************
            // Save playlist
            // **********************************************************************************
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // **********************************************************************************
            // Cancel
            // **********************************************************************************
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Updates the status of the loader and saves the status in Shared Preferences so that it can be read by
     * {@link #getStatus(ContextWrapper)}.
     *
     * @param playlistStatus The playlist status.
     */
    private void updateStatus(final PlaylistStatus playlistStatus) {
        // The volatile field serves this instance; the preference copy lets other components read
        // the status through getStatus without a service reference.
        status = playlistStatus;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                // commit writes synchronously so a reader on another thread sees the new status
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that no longer matches a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(ERROR);
        bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The error carries the status set just before the call, which tells receivers which step
        // failed or was cancelled.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Returns the base name {@link #PREFS_NAME}.
     */
    public static String getActionPrefix() {
        return PREFS_NAME;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving because an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
