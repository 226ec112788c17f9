/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the operation by the Intent action, and reports each outcome as a local broadcast while
 * keeping a PlaylistStatus in shared preferences. LOAD reads a named file and, if it is fresh
 * enough, makes it the static current playlist; EXPAND rebuilds that current playlist from four
 * string-array resources and can then save it; SAVE writes the current playlist to a named file.
 * EXPAND and SAVE act on currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must
 * come first. CANCEL is handled on the main thread in onStartCommand, and volatile fields carry
 * the cancellation to the worker. Static helpers let other components read the status and build
 * load intents without binding.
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
 * Loads, expands and saves a {@link Playlist} on a background worker thread, the operation and its parameters being specified via an Intent.
 * <p/>
 * Results are sent as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED on success,
 * ERROR otherwise. The current status is also kept in shared preferences.
 */
public class Audio179547_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix exposes
     * it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    /**
     * Private preferences file holding only the KEY_STATUS entry; setStatus writes it and
     * getStatus reads it.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179547.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These actions select the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_BASE + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use a different prefix from the actions and broadcasts.
    private static final String EXTRA_BASE = "com.mivorio.dev531164.app638277.PlaylistManager.";
    /**
     * The four resource-id extras name string arrays handed to the expander; a missing extra reads
     * as 0, for which getStringArray throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts so receivers can tell
     * which outcome occurred.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds for a LOAD; 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * The status field is mirrored into shared preferences by setStatus, so other components can
     * read it through getStatus without binding to the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps; nothing
     * in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives from one service instance to the next; LOAD and EXPAND replace it on
     * success, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS)) {
            String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * This and the two helpers below each read the persisted status once, so they reflect the last
     * setStatus made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so a load built here accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio179547_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcasts built afterwards in this instance read the
        // new value through status.name().
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, the file is stale or missing, or an
     * IOException occurs; in every case except cancel the cause is left in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        // A fresh loader per call replaces the field, so a CANCEL arriving during this load
        // reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before loading so the age is measured from the start of the
                // request rather than after the file was read.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // sets CANCELLED_LOADING.
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    result = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives age >
                    // max, so STALE; a timestamp in the future gives a negative age, also STALE
                    // unless maxAge is 0 or less.
                    long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
                        // The playlist is read only after it passes the age test, and AudioService
                        // is told before onHandleIntent sends PLAYLIST_LOADED.
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The file name and playlist id are added only when known; receivers get the failure kind from
     * the status extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips writing and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist for writing; holding it in the field with status
            // SAVING lets onDestroy leave this write uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path below, which is reached both for invalid
                    // arguments and for an IOException from save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public Audio179547_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio179547_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; a running or pending load is marked
        // cancelled, and a running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist loaded;

                // LOADING is persisted before anything else so isLoadingOrExpanding reports true
                // for the whole request, including the invalid-name path.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, so files older
                // than one day are stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((fileName != null) && (!"".equals(fileName))) {
                    loaded = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checked after the load because CANCEL can arrive while it runs; any of the
                    // three flags reports CANCELLED_LOADING through an ERROR broadcast even if a
                    // playlist was read.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // NOT_LOADED carries the status loadPlaylist left behind: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (loaded == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once keeps the playlist being expanded fixed even if
                // setCurrentPlaylist is called meanwhile.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    String currentPlaylistId = toExpand.id;

                    Playlist result = null;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the boolean extra set to true and a file
                    // name other than "".
                    boolean saveAfterExpanding = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancellation already flagged stops here, before any expander is built,
                    // with CANCELLED_EXPANDING and no EXPANDED broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and metadata,
                            // takes the four string arrays, and build() produces the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (playlistExpander != null) {
                                playlistExpander.description = toExpand.description;
                                playlistExpander.author = toExpand.author;
                                playlistExpander.title = toExpand.title;
                                playlistExpander.artwork = toExpand.artwork;
                                result = playlistExpander.expand(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // Checked after expanding because CANCEL can arrive mid-expansion; a cancelled
                    // expander is reported as cancelled even if a result was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            // Order here: status EXPANDED, AudioService notified, currentPlaylist
                            // replaced and broadcast, then the optional save moves the status to
                            // SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded result.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(result, fileName);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; savePlaylist turns a null playlist
                // or empty name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, so cancelling here
        // takes effect mid-operation; super still queues the CANCEL intent, which onHandleIntent
        // then ignores.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
