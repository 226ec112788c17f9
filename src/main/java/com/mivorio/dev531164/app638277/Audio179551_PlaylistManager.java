/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A cancel request is handled in onStartCommand
 * instead, on the main thread, so it can flag the running loader or expander while onHandleIntent
 * is still busy. The current PlaylistStatus is kept both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can read it from other
 * components. The current playlist lives in a static field: a load or an expand replaces it, and a
 * save writes it out.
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
 * Loads and saves playlists.
 */
public class Audio179551_PlaylistManager extends IntentService {

    /* ACTION VALUES */

    private static final String ACTION_CANCEL =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.SAVE";

    /* BROADCAST ACTION VALUES */

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /* EXTRA VALUES */

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist. createLoadIntent passes
     * 0, and onHandleIntent applies its own default when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by the expand action, and it only has an effect when a filename is also supplied.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /* PREFERENCE VALUES */

    private static final String PREFS_NAME =
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager";
    /**
     * Key for the status name. getStatus parses it back with PlaylistStatus.valueOf, so it must
     * always hold an enum constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate. Every broadcast path uses it, so it must be set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel in onStartCommand and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    // playlist currently loaded
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * it as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    @SuppressWarnings("unused")
    public Audio179551_PlaylistManager() {
        super("Audio179551_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the
     * specified playlist, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, unlike the default used when
        // the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio179551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or the loader ended done or failed;
     * on each of those paths except the done one, a matching status is persisted. A
     * result is built only while the loader is neither done nor failed.
     */
    private Playlist loadPlaylist(String filename,
                                          long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus badStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms in the
                    // past, the age exceeds the limit and the playlist is stale. A negative age,
                    // meaning a timestamp in the future, is stale too. With maxAgeMillis 0,
                    // nothing is stale.
                    long age = now - loader.timestamp;
                    boolean stale = maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis);
                    if (stale) {
                        badStatus = PlaylistStatus.STALE;
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    badStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                badStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                badStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (badStatus != null) {
                setStatus(badStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored, so any
     * component with a Context can query it. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null &&
                settings.contains(PREF_STATUS)) {
            String statusText = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusText);
        }
        return readStatus;
    }

    /**
     * The result is the common start of every action and broadcast action constant, though not of
     * the extra keys.
     */
    public static String getActionPrefix() {
        // For example, "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager."
        return PREFS_NAME + ".";
    }

    /**
     * Sets the playlist that is currently loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code make a playlist current, so that a later expand or save request acts on
        // it.
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast. Because loader is replaced here, a cancel or onDestroy
     * arriving during the save acts on this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // The status becomes SAVED before the broadcast, so receivers that call
                    // getStatus already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step. commit writes synchronously on this worker
     * thread, so a getStatus call made right afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the reason, so each caller sets the status first. The
     * filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These predicates read the persisted status, so they work from components that hold no
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = getStatus(context);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = getStatus(context);
        return readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = getStatus(context);
        return readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

	/* OVERRIDES */

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it hands any intent to onHandleIntent, so
        // broadcastManager is ready for every request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The expander is cancelled whatever the status is; only the loader cancellation is skipped
     * during a save.
     */
    @Override
    public void onDestroy() {
        // a running load is stopped unless a save is under way
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // The loader state is set directly rather than through a method, the same way
            // onStartCommand does it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets an in-progress status first, so the static predicates report it while
        // the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // returns null if the playlist is stale (more than the
                    // specified number of milliseconds old) or could not be loaded
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // A loader cancelled during loadPlaylist is reported as cancelled, not as a
                    // failed load.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status sent here is whatever loadPlaylist persisted, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist that an earlier load or setCurrentPlaylist
                // made current.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. The four ids name
                    // string-array resources that are read and passed to expand in this order.
                    int folderId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // "save after expanding" requires filename
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList = null;
                    // A cancel that arrived before this point stops the request before any
                    // resources are read or an expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // unknown filename
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander replaces any earlier one, so a cancel from
                            // onStartCommand or onDestroy reaches this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] folders = res.getStringArray(folderId);
                                String[] titles = res.getStringArray(titleId);
                                String[] descs = res.getStringArray(descId);
                                String[] trackTypes = res.getStringArray(trackTypeId);
                                // Copies the current playlist's metadata onto the expander, so the
                                // expanded playlist keeps its title, description, author and
                                // artwork.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedList =
                                        expander.expand(folders, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even if a list was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // unknown filename
                        broadcastError(null, playlistId);
                    }
                    else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, as the broadcast and
                        // loadedPlaylist use the expanded one too.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedList;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // The save runs only after the expanded broadcast is sent, and
                            // savePlaylist sends its own SAVED or error broadcast.
                            if (saveAfterExpand) {
                                savePlaylist(expandedList, filename);
                            }
                        }
                    }
                    else {
                        // Reached when resources were unavailable or the expansion built no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // unknown filename
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // unknown filenames, playlist id
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for
     * onHandleIntent. That is why a cancel takes effect while another intent is still being
     * handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if load was cancelled, stop any loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if expansion was cancelled, stop any expanding
                if (expander != null) {
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
