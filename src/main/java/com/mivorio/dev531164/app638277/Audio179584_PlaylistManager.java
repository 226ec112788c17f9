/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * handler records its progress through setStatus. That method keeps the status in a volatile field
 * for this instance and persists it to private shared preferences, so the static is... queries can
 * read it without a service instance. A loaded or expanded playlist is stored in a static field
 * before its broadcast, so a later expand or save intent works on what the previous one produced.
 * Cancel intents are acted on in onStartCommand, on the main thread, which flags the service and
 * cancels the current loader and expander.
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

public class Audio179584_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build names from the same prefix to match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179584.PlaylistManager.";
    }

    // Actions and Intents
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Cancel is acted on in onStartCommand as soon as it arrives; onHandleIntent only sees it
     * later and does nothing with it.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts
    private static String getPlaylistLoadedBroadcast() {
        // Sent only after the loaded playlist has been stored as current; it carries the filename
        // and the playlist id.
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }
    private static String getPlaylistNotLoadedBroadcast() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }
    private static String getPlaylistExpandedBroadcast() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }
    private static String getPlaylistSavedBroadcast() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }
    /**
     * Carries the status at send time and, when known, the filename or the playlist id.
     */
    private static String getErrorBroadcast() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    // Extras
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 3,600,000 ms per hour, so the default age limit below is 86,400,000 ms.
     */
    private static final long MILLISECONDS_PER_HOUR = 1000 * 60 * 60;
    private static final long DEFAULT_MAX_AGE = 24 * MILLISECONDS_PER_HOUR;
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app638277.Audio179584.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand cancels these from the main thread while onHandleIntent
     * replaces and runs them on the worker thread; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError reads it, so it must be set before
     * any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; getCurrentPlaylist and the expand and save
     * handlers all share it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio179584_PlaylistManager() {
        super("Audio179584_PlaylistManager");
    }
    
    // Load
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the load succeeds and the file is fresh enough; every other
        // outcome returns null and leaves the reason in status. A cancelled load that has not
        // failed sets no status here, so LOADING stays until onHandleIntent replaces it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 25 hours old
                    // gives an age of 90,000,000 ms and is STALE. A maxAge of 0 or less accepts
                    // any age, and a timestamp later than now gives a negative age and is also
                    // STALE unless the limit is off.
                    long age = now - loader.timestamp;
                    // Check that it's fresh enough
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        // Read only after the age check, so a stale file is not turned into a
                        // playlist here.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the broadcast and before the playlist
                        // becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException, its superclass, so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Static methods
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value, so it works from any context even when the service is not
        // running; with no stored value it returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may end in a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load or expand succeeds here or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Handlers and Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any work still in progress
        if ((status != PlaylistStatus.SAVING) && loader != null) {
            // Reached only when status is not SAVING, so a save running on the worker thread is
            // not marked cancelled; the expander below is cancelled whatever the status.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. Each branch first
        // persists the status for its action, so the static queries report work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent sends 0, which
                // means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist that loaded is dropped when
                    // the service flag, the loader or an expander left over from an earlier intent
                    // is cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bc = new Intent();
                            bc.setAction(getPlaylistLoadedBroadcast());
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            bc.putExtra(EXTRA_FILENAME, filename);
                            bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bc);
                        }
                    } else {
                        Intent bc = new Intent();
                        bc.setAction(getPlaylistNotLoadedBroadcast());
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why there is no playlist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bc.putExtra(EXTRA_STATUS, status.name());
                        bc.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the current static playlist, so an expand needs an earlier successful
                // load or expand.
                Playlist loadedPlaylist = getCurrentPlaylist();

                // We can expand, save, or both
                if (loadedPlaylist != null) {
                    // Kept so the error broadcasts below can still name the playlist.
                    final String playlistId = loadedPlaylist.id;

                    // Retrieve resource ids
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist expandedPlaylist = null;

                    // Retrieve 'save after expanding' flag
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With the flag set, a null filename also makes this true; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any expansion; the return also skips the save.
                    if (cancelled) {
                        // Service has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Expand playlist
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = loadedPlaylist.description;
                                    expander.title = loadedPlaylist.title;
                                    expander.author = loadedPlaylist.author;
                                    expander.artwork = loadedPlaylist.artwork;

                                    // The four arrays are passed in this order, and the result of
                                    // expand is built into the new playlist.
                                    expandedPlaylist = expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    ).build();
                                }
                            }
                        }
                    }

                    // Now save, if requested
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that arrives during expand takes priority over any built
                        // playlist, so nothing is stored, broadcast as expanded or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist, which also replaces the
                        // static playlist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent bc = new Intent();
                            bc.setAction(getPlaylistExpandedBroadcast());
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            bc.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bc);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast and
                        // moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // We handle it in onStartCommand
            }
        }
    }

    // Save
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename fall through to the error broadcast at the
        // end, as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save playlist
            loader = new Playlist.PlaylistLoader(playlist);
            // Replaces the loader field, so a cancel from onStartCommand during the save sets this
            // saving loader's state to CANCELLED, while onDestroy skips it because status is
            // SAVING.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getPlaylistSavedBroadcast());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // Returns so the success path never reaches the error status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Broadcast helper methods
    private void broadcastError(String filename, String loadedPlaylistId) {
        // Uses the status field as the reason, which is why every caller sets the status before
        // calling this.
        Intent intent = new Intent();
        intent.setAction(getErrorBroadcast());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (loadedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Status helper methods
    private void setStatus(PlaylistStatus status) {
        // The field is updated first for this instance; commit writes synchronously, so getStatus
        // in another component sees the new value once this returns.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Service helper methods
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; a maxAge of 0 makes loadPlaylist accept a file of
        // any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179584_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);      // No max age

        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel reaches the loader and the
        // expander while onHandleIntent is still busy on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, cancel included, is passed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
