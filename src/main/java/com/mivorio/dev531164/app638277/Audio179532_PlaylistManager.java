/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static getStatus helpers can check
 * progress from other components without a reference to the service. The static currentPlaylist
 * holds the last loaded or expanded playlist, and EXPAND and SAVE take it as their input, so a
 * LOAD or setCurrentPlaylist must come first. CANCEL intents skip the queue in onStartCommand and
 * flag the running loader or expander.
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

public class Audio179532_PlaylistManager extends IntentService {
    public static final String ACTION_ROOT = "com.mivorio.dev531164.app638277.Audio179532.PlaylistManager.";
    public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    public static final String BROADCAST_ROOT = ACTION_ROOT + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";

    public static final String EXTRA_ROOT = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_ROOT + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "TRACK_TYPES_RES_ID";
    /**
     * Shared by every instance and by the static accessors, so it outlives a single run of the
     * service; it is set after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; once true it stays true for this instance, so later loads and expansions it
     * handles report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by setStatus and is copied into the EXTRA_STATUS of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, which IntentService runs before any intent is handled, so every
     * broadcast path can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio179532_PlaylistManager() {
        super("Audio179532_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_ROOT;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than an instance field, so it works while no service
     * instance exists, and returns UNKNOWN when nothing has been stored yet. Stored values come
     * from setStatus via name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev531164.app638277.Audio179532.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179532_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The file name and playlist id are attached only when non-null, and the status extra reflects
     * whatever status was set just before the call.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough.
     * Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A loader cancelled without failing leaves status at LOADING, which
     * onHandleIntent turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMillisecs) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it from
        // another thread.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // Taken before load, so the time spent reading does not count toward the file's age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Make sure that the file isn't too old
                long ageInMillisecs = now - loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a file stamped one hour before now,
                // age is 3,600,000 and the playlist is read as FRESH. A stamp later than now gives
                // a negative age and is treated as STALE unless the limit is 0 or less.
                if ((maxAgeInMillisecs <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeInMillisecs))) {
                    PlaylistStatus status = PlaylistStatus.FRESH;

                    result = loader.readPlaylist(this);

                    setStatus(status);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. On success it broadcasts SAVED and
     * returns early; every other path falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) &&
                !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader wrapping the playlist; onDestroy leaves it alone
            // while status is SAVING, so a write in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);

                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this method
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev531164.app638277.Audio179532.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only tasks still pending or running are marked cancelled; the loader's state is set
        // directly, as in onStartCommand.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted as LOADING before the file name is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
                // The expander check also catches one left cancelled by an earlier EXPAND on this
                // same instance, since the field is not reset.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only after a complete, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status holds the reason loadPlaylist recorded, such as STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                String fileName = null;
                boolean savePlaylist = false;
                // Works on whatever playlist the last load or expansion left in the shared field;
                // if there is none, it ends with ERROR_EXPANDING and no playlist id.
                Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;

                    // Each id defaults to 0 when missing, and all four must name string arrays
                    // because getStringArray is called on each.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; if saving is requested, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    savePlaylist = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes),
                                        titles = resources.getStringArray(titlesRes),
                                        descriptions = resources.getStringArray(descriptionsRes),
                                        trackTypes = resources.getStringArray(trackTypesRes);

                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its title, description, author and artwork.
                                expander.title = origPlaylist.title;
                                expander.description = origPlaylist.description;
                                expander.author = origPlaylist.author;
                                expander.artwork = origPlaylist.artwork;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after expand returns because onStartCommand can cancel the expander
                // while it runs; the error carries the original playlist's id.
                if ((origPlaylist != null) && (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; receivers get the expanded one's
                    // id.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one, so a later SAVE or EXPAND
                        // starts from it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so status moves on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }  else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the shared field; a null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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
}
