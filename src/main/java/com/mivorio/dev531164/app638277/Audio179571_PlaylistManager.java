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
 * IntentService handling load, expand and save requests one at a time on a worker thread; each
 * step's status is persisted in shared preferences so other components can poll it through
 * getStatus without binding.
 */
public class Audio179571_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.";
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179571.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static so the loaded or expanded playlist outlives this service instance; later EXPAND and
     * SAVE intents read it from here.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio179571_PlaylistManager() {
        super("Audio179571_PlaylistManager");
    }

    // Intent creators

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context  A Context to create the Intent
     * @param filename The playlist to load
     * @return Intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio179571_PlaylistManager.class);
        result.putExtra(Audio179571_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a load created here
        // always accepts the stored copy.
        result.putExtra(Audio179571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before read so the age measures how old the file was when the load
                // started, not after the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Max age 0 or less accepts any timestamp; otherwise a negative age, from a
                    // timestamp in the future, counts as stale, as does anything older than the
                    // limit.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Stale playlists are not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying the STALE status.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name does not match a
                // current PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns the prefix used by this Service in its intent actions and broadcasts.
     *
     * @return The prefix for this Service
     */
    public static String getActionPrefix() {
        return PREFIX;
    }


    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given Playlist to storage under the given filename.
     * A broadcast is made if the playlist is written successfully or if an error occurs.
     *
     * @param playlist The Playlist to write
     * @param filename The filename to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING status and
        // error broadcast below.
        if (playlist == null || filename == null || "".equals(filename)) {

        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                final Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(message);
                // Returns early so the error status and broadcast after the try block run only on
                // failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Sets a new status and stores it in the shared preferences
     *
     * @param status The status to set
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously so a getStatus call from another component sees the
                // new status at once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the error status before calling this, since the broadcast carries whatever
        // status is current.
        message.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(message);
    }

    /**
     * Returns the current playlist.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns true if the PlaylistManager is expanding a playlist
     *
     * @param context The context from which this is being called
     * @return True if the PlaylistManager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is loading or expanding a playlist
     *
     * @param context The context from which this is being called
     * @return True if the PlaylistManager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is saving or expanding a playlist
     *
     * @param context The context from which this is being called
     * @return True if the PlaylistManager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left running so the file is not left half written when the
        // service is destroyed.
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
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because a cancel arrives through onStartCommand on another
                // thread while loadPlaylist runs.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the current playlist; failures leave the
                        // previous one in place.
                        currentPlaylist = playlist;
                        message.putExtra(EXTRA_FILENAME, filename);
                        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(message);
                    }
                } else {
                    final Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_STATUS, this.status.name());
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(message);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Error, we can't find a playlist to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }
                // The id is kept because playlist is reassigned to the expanded result or null
                // below.
                String playlistId = playlist.id;

                // Get the parameters
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports it as a save
                // error.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);

                    return;
                } else {
                    // Get the resources
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // Expand the playlist
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Checked after expanding because a cancel from onStartCommand can stop the
                // expander mid-run.
                if ((expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // The service is told about the expanded playlist, which also becomes current
                    // below.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the result
                    if (playlist != null) {
                        final Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(message);
                    }

                    // Save the expanded playlist if asked to
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, so this only marks the status earlier for
                // callers polling it.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is handled here, before it is queued for onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting these flags here lets a cancel reach the load or expansion already
                // running on the worker thread instead of waiting behind it in the queue.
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
        return super.onStartCommand(intent, flags, startId);
    }
}
