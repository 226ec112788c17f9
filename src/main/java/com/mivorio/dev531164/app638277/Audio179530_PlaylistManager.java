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
 *
 * IntentService that manages the loading, expanding and saving of the
 * playlist from/to files.
 * <p>
 * Loading and expanding can be cancelled and the state of whatever process is
 * underway can be obtained by checking the status of the manager.
 * <p>
 * Static helper methods allow the calling activity to check the status of the
 * manager.
 * <p>
 * {@link android.support.v4.content.LocalBroadcastManager} is used to notify
 * listeners of any changes to the state of the manager.
 *
 */
public class Audio179530_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, while extras use extraPkg below; the two strings
     * differ, so senders and receivers must build each name from the matching constant.
     */
    private static final String pkg = getActionPrefix();
    private static final String extraPkg = "com.mivorio.dev531164.app638277.PlaylistManager.";
    private static final String ACTION_LOAD = pkg + "action.LOAD";
    private static final String ACTION_EXPAND = pkg + "action.EXPAND";
    private static final String ACTION_SAVE = pkg + "action.SAVE";
    private static final String ACTION_CANCEL = pkg + "action.CANCEL";
    private static final String EXTRA_STATUS = extraPkg
            + "extra.STATUS";
    private static final String EXTRA_FILENAME = extraPkg
            + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPkg
            + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = extraPkg
            + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPkg
            + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPkg
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPkg
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPkg
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPkg
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = pkg
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = pkg
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = pkg
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = pkg
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = pkg
            + "broadcast.ERROR";
    private static final String SETTINGS_NAME = "com.mivorio.dev531164.app638277.Audio179530.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Kept in memory for broadcasts; setStatus also persists it so other components can read it
     * through getStatus without binding to the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives each service instance, which IntentService destroys
     * once its queue is empty; an expand request relies on a playlist left here by an earlier
     * load.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile. It is never reset, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.
     *
     */
    public Audio179530_PlaylistManager() {
        super(Audio179530_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load the playlist.
     *
     * @param context The context.
     * @param filename The load filename.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio179530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so an explicit load always reads the file;
        // an intent without this extra would instead get the one day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file to a playlist
     *
     * @param filename The filename.
     * @param maxAgeMillisecs The max age in milliseconds. If <= 0 ignore.
     * @return The playlist or <code>null</code> if error occurred (inspect
     * status).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel a
        // read in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get current time
                long now = System.currentTimeMillis();

                // Load playlist details
                loader.load(this, filename);

                // If cancelled or failed then there is no playlist
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Playlist is null
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Calculate playlist age
                    long age = now - loader.timestamp;

                    // If no max age has been specified or the playlist is
                    // within it then load the playlist
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the LOADED broadcast is sent by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the loaded playlist
        return playlist;
    }

    /**
     * Saves the playlist.
     *
     * @param playlist The playlist.
     * @param filename The save filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing name fails without touching the file system and reports ERROR_SAVING
        // with no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel arriving during a save can still mark this
            // writer cancelled; onDestroy leaves it alone only while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Gets the playlist manager status.
     *
     * @param context The context.
     * @return The PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME,
                MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws if the stored name no longer matches an enum constant, for example
            // after a constant is renamed.
            result = PlaylistStatus.valueOf(settings.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the playlist manager status.
     *
     * @param status The playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save playlist manager status
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, this.status.name());
                // commit writes synchronously so that a status read in another component right
                // after this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error occurred with specified result details.
     *
     * @param filename The filename that caused the error.
     * @param playlistId The current playlist id.  Null if not set.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners tell the kind of failure apart by this status name, so setStatus must run
        // before every broadcastError call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179530.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, which can still say LOADING or EXPANDING if the process died
        // mid operation.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the loader or expander is in the process of loading or expanding
        // then cancel that now. If in the process of saving the save
        // operation is allowed to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get filename and max age (default one day)
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one day default applies only when the extra is missing; createLoadIntent
                // always supplies zero.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // If the filename is null or empty then set status, notify
                // listeners and fail
                if (filename == null || "".equals(filename)) {
                    // Update status and notify listeners
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist.
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                    // If the playlist loading or expanding has been cancelled
                    // then notify listeners of the cancellation
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Update status and notify listeners
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // If the result is not null then notify
                        if (result != null) {
                            // If result is not null then update the current
                            // playlist and notify listeners
                            if (result != null) {
                                Intent resultIntent = new Intent();
                                resultIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the playlist later expand and save requests work on.
                                currentPlaylist = result;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        result.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                        else {
                            // Playlist not loaded (e.g. stale or not found)
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist so
                            // listeners can decide whether to expand from resources.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Update status and notify listeners
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist loadedPlaylist = currentPlaylist;

                // If loaded playlist not null then get details for expanding,
                // otherwise fail
                if (loadedPlaylist != null) {
                    // Get the playlist id and the resources to expand
                    String playlistId = loadedPlaylist.id;
                    // Zero is the default for a missing resource id; getStringArray with it throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // broadcasts a save error.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist from the resource arrays in this
                    // thread
                    Playlist progressPlaylist = null;

                    // A cancel already received skips expanding entirely.
                    if (cancelled) {
                        // Update status and notify listeners
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Header fields are copied so the built playlist keeps the
                                // title, description, author and artwork of the loaded one.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.title = loadedPlaylist.title;
                                expander.artwork = loadedPlaylist.artwork;

                                progressPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the playlist expanding has been cancelled then
                    // inform listeners of the cancelled status.
                    if (expander != null && expander.isCancelled()) {
                        // Update status and notify listeners
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Get result. The expanded playlist may be null if
                        // there was a problem expanding it.
                        boolean savePlaylist = false;
                        if (progressPlaylist != null) {
                            // Set the status to expanded
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service that the playlist
                            // expanded
                            AudioService
                                    .onPlaylistExpanded(progressPlaylist);

                            // Notify listeners about the expanded playlist
                            if (progressPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = progressPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        progressPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }

                            // Set flag to save playlist if necessary
                            savePlaylist = saveAfterExpanding;
                        }
                        else {
                            // Update status and notify listeners
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                        // If expanded then save the expanded playlist last
                        if (savePlaylist) {
                            // Saving runs last, only after the EXPANDED broadcast, so listeners
                            // see the expanded playlist even if the save fails.
                            savePlaylist(progressPlaylist, filename);
                        }
                    }
                }
                else {
                    // Update status and notify listeners
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Update status and notify listeners
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded this saves nothing and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process action
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handled here rather than in onHandleIntent because that runs on the single
                // worker thread and would only see the cancel after the current load or expand had
                // finished.
                cancelled = true;

                // Cancel any loading or expanding
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Finished so stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
