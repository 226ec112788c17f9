/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It keeps each
 * step's outcome as a status string in shared preferences and reports results through local
 * broadcasts. onHandleIntent picks the work by action suffix: LOAD goes to loadPlaylist, EXPAND to
 * a PlaylistExpander, and SAVE to savePlaylist. Results land in the static currentPlaylist, which
 * EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL
 * intents are handled in onStartCommand on the main thread, which sets the volatile cancelled flag
 * and the loader or expander state that the worker checks after each step.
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

public class Audio179567_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is written after a fresh load or a
     * successful expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last setStatus value. broadcastError and the not-loaded broadcast send
     * its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy change
     * their state on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance.
     */
    private volatile boolean cancelled;

    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * preferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, so a load
     * started this way never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio179567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio179567_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they still give the last value
     * written after this service has finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns; every failure falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can cancel it; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }

        // Could not save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * The broadcast carries the current status name, so the status must be set to the failure
     * reason before this is called.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify any listeners that the operation failed or was cancelled
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancel, failure, missing file, staleness or I/O error, and sets the status
     * to match each case. A plain cancel leaves the status at LOADING, and the caller then
     * overwrites it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured against the start of
                // the request.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed while loading
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example with a max age of 86,400,000: a timestamp 1,000 ms before now gives age
                // 1,000, which is FRESH. A timestamp in the future gives a negative age, which is
                // STALE unless the max age is 0 or less.
                long age = now - loader.timestamp;

                // A max age of zero or less means the playlist never goes stale
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent publishes currentPlaylist and
                    // sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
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


    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; getStatus and
        // setStatus must use the same name.
        SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences write, so broadcasts from this instance report
        // the new value straight away.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes at once, so a getStatus from another component straight after
                // sees the new value.
                editor.commit();
            }
        }
    }

    public Audio179567_PlaylistManager() {
        super("Audio179567_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so it depends on onCreate having run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still running in onHandleIntent. The CANCEL intent
        // itself is still passed on to super.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; a pending or running
        // load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is missing;
                // createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result counts only if nothing was cancelled. Otherwise the status
                    // becomes CANCELLED_LOADING, replacing whatever loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If the playlist was not found, wasn't loaded or is stale, notify any listeners that it wasn't loaded
                        if (playlist != null) {
                            // Notify any listeners that the playlist is loaded
                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on a fresh load; a stale, missing
                                // or failed load keeps the previous playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {

                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Here status is the one loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so listeners can tell why.
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());

                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist; if it is null the request ends at
                // ERROR_EXPANDING below.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown id, so callers must supply all
                    // four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String upDir = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");

                    // A missing filename is null, which passes the empty-string test. In that case
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(upDir) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before expansion starts gives CANCELLED_EXPANDING and
                    // an error broadcast, and no resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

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

                                // Builds a new playlist from the four parallel arrays, with the
                                // source playlist's id, title and other metadata.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the success check, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same worker call, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, upDir);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio179567_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
