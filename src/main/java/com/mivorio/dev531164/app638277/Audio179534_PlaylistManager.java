/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, driven by intents whose action names share one prefix. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so static helpers
 * such as getStatus and isLoadingOrExpanding can report progress to any component holding a
 * context. Results go out as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR) carrying the filename, playlist id or status name as
 * extras. A loaded or expanded playlist becomes the static current playlist, which a later expand
 * or save works on, so a load must succeed before either of those. Cancel intents are acted on in
 * onStartCommand, so they take effect while another request is still running.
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

public class Audio179534_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and readable from other classes; it is set after a
     * successful load or expand and is the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Name of the private preferences file holding the last status, so the status outlives the
     * service instance.
     */
    private static final String PREFS =
            "com.mivorio.dev531164.app638277.Audio179534.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Request actions are this prefix plus action.X and result broadcasts are this prefix plus
     * broadcast.X.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev531164.app638277.Audio179534.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys must be built
     * from these constants and not from the action prefix.
     */
    private static final String EXT_PREFIX =
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
    private static final String EXT_FILENAME = EXT_PREFIX + "FILENAME";
    private static final String EXT_PLAYLIST_ID = EXT_PREFIX + "PLAYLIST_ID";
    private static final String EXT_STATUS = EXT_PREFIX + "STATUS";
    /**
     * When this extra is absent a load defaults to 24 hours; zero or a negative value turns the
     * age check off.
     */
    private static final String EXT_MAX_AGE_MILLISECS = EXT_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXT_SAVE_AFTER_EXPANDING =
            EXT_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the string arrays an expand turns into tracks; each defaults to 0 when
     * absent.
     */
    private static final String EXT_FILES_RES_ID = EXT_PREFIX + "FILES_RES_ID";
    private static final String EXT_TITLES_RES_ID = EXT_PREFIX + "TITLES_RES_ID";
    private static final String EXT_DESCRIPTIONS_RES_ID =
            EXT_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXT_TRACK_TYPES_RES_ID =
            EXT_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Assigned in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The work in progress is kept in fields so that a cancel or onDestroy on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio179534_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio179534_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check, so
     * whatever copy is found is used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179534_PlaylistManager.class);
        intent.putExtra(EXT_FILENAME, filename);
        intent.putExtra(EXT_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the worker thread and returns the playlist only when the loader finished without
     * cancelling or failing and its copy is fresh enough; otherwise it returns null after
     * recording STALE, NOT_FOUND or ERROR_LOADING in the status.
     */
    private Playlist loadPlaylist(final String filenameAndOrUrl, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured against the time the request started
                // rather than when a slow load finished.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filenameAndOrUrl);
                // A cancelled or failed loader is not usable, so nothing is read and null is
                // returned; onHandleIntent reports a cancelled one as cancelled.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;
                    // Negative age means timestamp lies in the future; it is treated as stale too.
                    // For example, with a 24 h limit, a copy 25 h old gives STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist result = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the load before onHandleIntent stores the result as
                    // the current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads whatever setStatus last stored, so it works from any context without the service
     * running, and gives UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences appState = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (appState != null && appState.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    appState.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other code build the broadcast action names, which are this prefix plus broadcast.X.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist value, final String filenameAndOrUrl) {
        if (value == null || filenameAndOrUrl == null || "".equals(filenameAndOrUrl)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filenameAndOrUrl, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field; onDestroy leaves it alone because the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(value);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filenameAndOrUrl);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXT_FILENAME, filenameAndOrUrl);
                    broadcastManager.sendBroadcast(intent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filenameAndOrUrl, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the preferences copy; commit writes synchronously, so a getStatus
     * call right after sees the new value. value must not be null, since its name is stored.
     */
    private void setStatus(final PlaylistStatus value) {
        this.status = value;
        final SharedPreferences appState = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (appState != null) {
            final SharedPreferences.Editor appStateEditor = appState.edit();
            if (appStateEditor != null) {
                appStateEditor.putString(PREFS_STATUS, value.name());
                appStateEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field under EXT_STATUS, so callers set the failing status first;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filenameAndOrUrl, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXT_STATUS, this.status.name());
        if (filenameAndOrUrl != null) {
            intent.putExtra(EXT_FILENAME, filenameAndOrUrl);
        }
        if (playlistId != null) {
            intent.putExtra(EXT_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this re-reads preferences on each call, so it reflects the last
     * status written by any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving (see isSavingOrExpanding), because an expand may end
     * with a save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is cancelled by writing its state directly, except
        // while saving, so a save in progress is not cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; CANCEL intents take effect
     * earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so status queries see the load while it runs;
                // loadPlaylist then overwrites it.
                this.setStatus(PlaylistStatus.LOADING);
                final String filenameAndOrUrl = intent.getStringExtra(EXT_FILENAME);
                // Without the extra, a copy older than 24 h (86,400,000 ms) is stale;
                // createLoadIntent sends 0, which skips the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXT_MAX_AGE_MILLISECS,
                        24L * 3600L * 1000L);
                if (filenameAndOrUrl == null || "".equals(filenameAndOrUrl)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filenameAndOrUrl, null);
                } else {
                    final Playlist result = this.loadPlaylist(filenameAndOrUrl, maxAgeMillisecs);
                    // Cancellation wins over any result: a load that finished just before a cancel
                    // arrived is still reported as CANCELLED_LOADING and is not stored.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filenameAndOrUrl, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                final Intent successIntent = new Intent();
                                successIntent.setAction(
                                        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as the current playlist before the broadcast goes out, so
                                // anything that handles it can already read it through
                                // getCurrentPlaylist.
                                setCurrentPlaylist(result);
                                successIntent.putExtra(EXT_FILENAME, filenameAndOrUrl);
                                successIntent.putExtra(EXT_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(
                                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set in loadPlaylist, for example STALE or NOT_FOUND,
                            // tells receivers why nothing was loaded.
                            notLoadedIntent.putExtra(EXT_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXT_FILENAME, filenameAndOrUrl);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand; with none it
                // fails at once.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    Playlist result = null;
                    final int filesResId = intent.getIntExtra(EXT_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXT_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXT_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXT_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXT_FILENAME);
                    // Only an empty name turns saving off here; a missing name (null) still lets
                    // save be true, and savePlaylist then reports ERROR_SAVING. For example,
                    // SAVE_AFTER_EXPANDING true with no filename gives EXPANDED followed by
                    // ERROR_SAVING.
                    final boolean save = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXT_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any expander
                    // is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's title, description, author and artwork, and the
                                // resource arrays are expanded into its tracks.
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                result = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (result != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded result, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction(
                                    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            successIntent.putExtra(EXT_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast and
                        // moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(result, saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; when there is none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXT_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                ; // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent after a load finishes and before an expand starts.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
