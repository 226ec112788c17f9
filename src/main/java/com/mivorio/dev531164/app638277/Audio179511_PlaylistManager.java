/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist, EXPAND builds a structured playlist from string-array resources, and SAVE writes
 * the current one. Every step goes through setStatus, which keeps the status in a field and in
 * SharedPreferences so other components can poll it through the static getters without binding.
 * Results are published in the static loadedPlaylist and announced by local broadcasts. EXPAND and
 * SAVE act on loadedPlaylist, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on
 * in onStartCommand on the main thread, so it reaches the job already running rather than waiting
 * in the queue.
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

public class Audio179511_PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty, and so the static accessors can reach it without an instance.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcaster;

    public Audio179511_PlaylistManager() {
        super("Audio179511_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above 0; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179511_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; in each case except
     * cancel the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long sufficientAgeMS) {

        Playlist.PlaylistLoader task = loader = new Playlist.PlaylistLoader();
        if (task == null) return null;

        Playlist playlist = null;

        try {
            // Taken before load so the age is measured against when this request began.
            long start = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: start 10,000,000 and loader timestamp 9,000,000 give an age of 1,000,000
            // ms, well under the one-day 86,400,000 ms default, so it counts as fresh; a negative
            // age, a timestamp later than start, counts as stale too.
            long age = (start - loader.timestamp);
            if (sufficientAgeMS > 0 && (age < 0 || age > sufficientAgeMS)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is read only after the age check passes; AudioService is handed it
            // before this method returns.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // This catch must stay ahead of IOException, since FileNotFoundException is its
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // SharedPreferences entry for status

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the value setStatus persisted and falls back to UNKNOWN when no status has been
        // stored yet; setStatus always stores a constant's name(), which valueOf turns back.
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS))
            st = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return st;
    }

    // Intents

    public static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179511.PlaylistManager";

    /**
     * The trailing dot makes the prefix match every action and broadcast name, since each is built
     * as ACTION_PREFIX followed by ".".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Shared by setStatus, which writes the status, and getStatus, which reads it from any
     * component.
     */
    private static final String PREFERENCE_FILE = "com.mivorio.dev531164.app638277.Audio179511.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known; see
     * broadcastError.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so CANCEL can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            Playlist.PlaylistLoader task = loader = new Playlist.PlaylistLoader(playlist);
            if (task == null) return;
            try  {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Audio179511_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcast);
                // Success returns here; an IOException falls through to ERROR_SAVING and the error
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the status and record the value in SharedPreferences.
     *
     * @param statusIn the new status
     */
    private void setStatus(PlaylistStatus statusIn) {
        // The field is set before the preference so broadcasts sent right after see the same
        // value.
        status = statusIn;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, statusIn.name());
                // commit() writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers call setStatus first to give the failure
     * reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio179511_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio179511_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so any component with a ContextWrapper can use them
     * without holding this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = getStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = getStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /* IntentService overrides etc. */

    @Override
    public void onCreate() {

        super.onCreate();

        /*
         * Prepare to broadcast updates locally.
         */
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is let finish; only a load is cut short here, while an expander is
        // cancelled regardless of status.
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

    /**
     * Runs on the main thread as each intent arrives, before it is queued; the CANCEL intent still
     * goes on to super and is then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation and stop any running loader or expander.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so a missing filename goes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long sufficientAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, sufficientAgeMS);
                    // Loading was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio179511_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // The status sent here tells why the load did not succeed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio179511_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio179511_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot taken once; playlistId keeps the source id so error broadcasts name it
                // even after playlist is set to null.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist playlist = sourcePlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist from the string-array resources named in the intent.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the expander field so CANCEL or onDestroy can stop it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] levelIds;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                levelIds = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's description, title,
                                // author and artwork.
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                Playlist structuredPlaylist = expander.expand(levelIds, titles, descriptions, trackTypes).build();
                                playlist = structuredPlaylist;
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after expand, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: status, then AudioService, then loadedPlaylist and the broadcast;
                        // a save, if asked for, moves the status on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio179511_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // No playlist was loaded, so the error broadcast carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and makes the checks on the playlist and
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
                return;
            }
        }
    }

}
