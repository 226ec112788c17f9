/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. The static sharedPlaylist
 * carries the current playlist between requests: a successful LOAD or EXPAND replaces it, and
 * EXPAND and SAVE work on whatever it holds, so one of those or setCurrentPlaylist must come
 * first. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static status helpers can answer without a service instance. Results go out as local broadcasts,
 * and cancellation arrives through onStartCommand, which flags the running loader or expander.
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

public class Audio179550_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
     * components.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy, on the main thread, can cancel an expansion
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    public Audio179550_PlaylistManager() {
        super("Audio179550_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
     * without this extra gets the 86400000 ms (24 hour) default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(String.valueOf(getActionPrefix()) + "action.LOAD", null, context, Audio179550_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported in error;
     * every path but the cancel one records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxLoaderAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the age compares the loader's timestamp with the moment
                // loading began.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: timestamp 1,000, current time 5,000 and max age 3,000 give age
                    // 4,000, which exceeds the limit and yields STALE; a max age of 0 skips the
                    // check.
                    long age = currentTime - this.loader.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxLoaderAgeMillisecs > 0 && (age < 0 || age > maxLoaderAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        Playlist loadedPlaylist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in sharedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        playlist = loadedPlaylist;
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it; UNKNOWN is returned when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179550.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179550.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use without running a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
     * otherwise the playlist is wrapped in a new loader, written, and PLAYLIST_SAVED is broadcast
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, but onDestroy leaves it running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179550.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent; filename and playlist ID extras are added only when
     * non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(String.valueOf(getActionPrefix()) + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status stored by any
     * instance, not a live check of this one.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before onHandleIntent, so it is set by
        // then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancels the loader only when it is running or pending and no save is under way, so an
        // in-progress save is allowed to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent after another.
        if (intent != null) {
            String action = intent.getAction();
            if ((String.valueOf(getActionPrefix()) + "action.LOAD").equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty name moves it
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                long maxLoaderAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxLoaderAgeMillisecs);
                // Checked after loading so a cancel that landed mid-load overrides whatever
                // loadPlaylist recorded; it also counts an expander left cancelled by an earlier
                // EXPAND on this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Stored before broadcasting so receivers can fetch it through
                    // getCurrentPlaylist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((String.valueOf(getActionPrefix()) + "action.EXPAND").equals(action)) {
                // Needs sharedPlaylist from an earlier LOAD or setCurrentPlaylist; without it the
                // branch ends in ERROR_EXPANDING with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // The four extras are resource IDs of string arrays passed together to the
                    // expander; each defaults to 0 when absent.
                    int filesResID = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename disables saving; a missing one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts ends the request without building
                    // anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL during expand can reach it; the base
                            // playlist's title, description, author and artwork are copied onto
                            // it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander means resources were unavailable, so expandedPlaylist is
                    // null and this falls through to ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist see the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            // The save runs in the same request, so the status moves from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((String.valueOf(getActionPrefix()) + "action.SAVE").equals(action)) {
                // With no shared playlist, savePlaylist immediately turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME"));
            } else if ((String.valueOf(getActionPrefix()) + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (String.valueOf(getActionPrefix()) + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state directly, while the expander uses
                // its own cancel method.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, so it gets queued and reaches
        // onHandleIntent's empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
