/*
 * Runs playlist jobs one at a time on the IntentService worker thread. The jobs are loading a
 * stored playlist with an age check, expanding the current playlist from string-array resources,
 * and saving it; a cancel action can stop them. Each job moves a status through setStatus, which
 * keeps it in a field and in shared preferences so the static getStatus and is* helpers can read
 * it from any component of the app. Results go out as local broadcasts whose extras carry the
 * filename, the playlist id or the status name. The static currentPlaylist is the shared hand-off:
 * load and expand set it just before broadcasting, save and expand read it, and callers read or
 * replace it through the static accessors.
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

public class Audio179572_PlaylistManager extends IntentService {

    // Shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager";
    /**
     * Key under which setStatus writes the status enum's name and getStatus reads it back.
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    // Parameters:
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; createLoadIntent always sets the extra, so
     * this default only applies to load intents built some other way.
     */
    private static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 24 * 1000 * 60 * 60L;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expander resources
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //
    // Actions:
    //

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.action.CANCEL";

    // Broadcast actions:
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An error broadcast always carries EXTRA_STATUS with the status name, plus the filename or
     * playlist id when they are known.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.broadcast.ERROR";


    // Local broadcaster
    private LocalBroadcastManager broadcastManager;

    // Playlist loader
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Like cancelled and status below, these are written on the worker thread and read on the main
     * thread by onStartCommand and onDestroy; volatile makes the latest object or value visible
     * across the two threads.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Cancelled flag
    private volatile boolean cancelled;

    // Current Playlist
    private static Playlist currentPlaylist;

    // Keep track of the status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Audio179572_PlaylistManager() {
        super("Audio179572_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, possibly while onHandleIntent is still
     * working; a loader that is saving is left alone, and only a running or pending load or
     * expansion is told to stop.
     */
    @Override
    public void onDestroy() {
        // Make sure to cancel the loader if it is running and not saving.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignore null intent
        if (intent == null)
            return;

        // The action picks one of four jobs; an intent with any other action does nothing.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Zero or a negative value turns off the age check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);
            // Validate. Bail if invalid.
            if (filename == null || "".equals(filename)) {
                // A null filename is left out of the error broadcast, while an empty one is sent
                // as is.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return; // cannot provide a file to load
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel from onStartCommand can land while loadPlaylist runs, so any of the three
            // flags turns the result into a CANCELLED_LOADING error, even when a playlist was
            // read.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                // The loader has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result means the playlist was stale, missing or failed; loadPlaylist has
            // already set that status, and the not-loaded broadcast carries it.
            if (playlist != null)
                broadcastPlaylistLoaded(playlist, filename);
            else
                broadcastPlaylistNotLoaded(filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the job works on one playlist even if setCurrentPlaylist
            // replaces the static meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the error broadcasts below can name the playlist.
            final String playlistId = playlist.id;

            // Expand resources
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Save filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save after expanding
            final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            // Validate. Bail if invalid.
            Playlist newPlaylist = null;
            // Checked before any resources are read, so a cancel that is already flagged stops the
            // job at once.
            if (cancelled) {
                // The expander has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Init the expander
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        // Get the resources
                        final String[] filenames = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Set some properties
                        expander.title = playlist.title;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        // Expand the playlist and retrieve the result
                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation wins over a built result, so a playlist finished just before the cancel
            // is dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                // The order is status, then AudioService, then the broadcast, which sets
                // currentPlaylist, then an optional save of newPlaylist under the intent's
                // filename.
                setStatus(PlaylistStatus.EXPANDED);
                // Update the service
                AudioService.onPlaylistExpanded(newPlaylist);
                // Broadcast it so others can use the new version.
                broadcastPlaylistExpanded(newPlaylist);
                // Save the playlist if the flag is set
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist reports ERROR_SAVING itself when currentPlaylist is null or the
            // filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued; queued intents are
        // handled one by one, so a cancel must act here to reach the job that is running now.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag as cancelled
                cancelled = true;
                // If the storage is running the cancelled flag will be checked in onHandleIntent.
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stop this service from running
                stopSelf();
            }
        }
        // super still queues the intent, cancel included; its copy then reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load replaces storage, so a cancel reaches this loader.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Open the stored playlist
                final long startTime = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent
                // then sees isCancelled and sets CANCELLED_LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    // Verify age
                    final long age = startTime - storage.timestamp;
                    // Example: with a max age of 50,000 and an age of 60,000 the status becomes
                    // STALE and null is returned; a timestamp later than the start time gives a
                    // negative age, which is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Return null
                    } else {
                        // The playlist is only read after the timestamp passes, and AudioService
                        // hears of it before the loaded broadcast goes out.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first; a missing
                // file gives NOT_FOUND and a null result.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure gives ERROR_LOADING and a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED, broadcasts and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage with a loader that wraps the playlist, so a cancel from
            // onStartCommand applies to it, while onDestroy skips it during SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Retrieves the current status.
     *
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored key the result is UNKNOWN; a stored name goes through valueOf, which
        // throws IllegalArgumentException if it names no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCES_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field feeds EXTRA_STATUS in the broadcasts; the preference copy serves readers outside
     * this instance.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        // Save it to shared preferences
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, s.name());
                // Written with commit rather than apply so getStatus in another component sees
                // the value at once.
                editor.commit(); // Apply the changes
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist get the loaded playlist;
        // the broadcast itself carries only the filename and the id.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must allow either extra to be absent.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the static is updated before the broadcast goes out.
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context  The context.
     * @param filename The filename of the playlist. This must be provided.
     * @return An intent for starting this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this service class explicitly, with ACTION_LOAD and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieves the current playlist
     *
     * @return The current playlist. Don't change it!
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it returns whatever the last load, expand or setCurrentPlaylist left, across
        // service instances; it is null until one of them runs.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name of the shared preferences followed by a dot, for use as a prefix.
     *
     * @return The prefix.
     */
    static public String getActionPrefix() {
        // It equals PREFERENCES_NAME plus "."; every ACTION_ and BROADCAST_ name begins with it,
        // while the EXTRA_ keys use a different prefix.
        return "com.mivorio.dev531164.app638277.Audio179572.PlaylistManager.";
    }

    /**
     * Checks whether the manager is currently loading a playlist.
     *
     * @return true if the manager is loading a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a service instance;
        // it is also true while EXPANDING.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the manager is currently saving a playlist.
     *
     * @return true if the manager is saving a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // Also reads the persisted status and is true while EXPANDING as well as SAVING.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the manager is currently expanding a playlist.
     *
     * @param context The context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

}
