/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread, one
 * queued intent at a time, through LOAD, EXPAND and SAVE actions. Each step records its progress
 * with setStatus, which writes the status to a field and to SharedPreferences; the static
 * getStatus and is... checks read it back from other components. Results go out as local
 * broadcasts, and a finished playlist is stored in the static currentPlaylist. A CANCEL intent is
 * caught in onStartCommand on the main thread, which is why the loader, expander and cancel flag
 * are volatile.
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

public class Audio179585_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read or cancelled from onStartCommand and
     * onDestroy on the main thread; volatile makes the latest assignment visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; no code in this class sets it back to false,
     * so later LOAD or EXPAND jobs in the same instance take their cancelled paths.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE both work on whatever it
     * holds when their intent is handled.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; the STATUS extra of error and not-loaded
     * broadcasts is read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    final private static String START_ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.";


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only when
     * the limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(START_ACTION_PREFIX + "action.LOAD", null, context, Audio179585_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    public Audio179585_PlaylistManager() {
        super("Audio179585_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough; every other path returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), except a cancelled
     * load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus loadStatus;
        Playlist playlist = null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this load cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status, so the status
                // stays LOADING unless the caller changes it.
                if (loader.isCancelled()) return playlist;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // With maxAgeMillis 86,400,000 and a stored timestamp two days before timeStart,
                // age is 172,800,000, which exceeds the limit and yields STALE; a timestamp later
                // than timeStart gives a negative age and is also treated as stale.
                long age = timeStart - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf throws for any stored text that
     * is not an enum constant name, and setStatus only ever stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return START_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or the write throws; on success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    error = true;
                    ex.printStackTrace();
                }
            }
            else
                return;
        }
        else
            error = true;

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Must run before broadcastError or the not-loaded broadcast, since those read the status
     * field for their STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Null filename or id extras are left out entirely, so receivers have to check whether each
     * extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context, not only from
     * this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = Audio179585_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = Audio179585_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so an expansion blocks
        // callers of both checks.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            loading = true;
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            saving = true;
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is not marked cancelled here, so a save that is under way is
        // not interrupted when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check so isLoadingOrExpanding reports true from the very
                // start of the job.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // When the extra is missing the limit is one day: 1000*60*60*24 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals counts as cancellation: the service-wide flag, the loader
                // state, or an expander left from an earlier EXPAND job in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The STATUS extra tells receivers why nothing was loaded, such as STALE or
                // NOT_FOUND as left by loadPlaylist.
                if (newPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful load; failed or stale
                    // loads keep the previous one.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
                // one it fails at once with no filename or id in the error.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlistToExpand.id;
                // These ids default to 0 and each is passed to getStringArray, so the intent has
                // to name real string-array resources.
                int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to "" and passes this test; with the flag set it
                // then reaches savePlaylist, which ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlistToExpand.title;
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;

                            // The four arrays are handed over together, and the result's build()
                            // gives the expanded playlist that replaces the current one below.
                            Playlist.PlaylistExpander result = expander.expand(files, titles, descriptions, trackTypes);
                            expandedPlaylist = result.build();
                        }
                    }
                }

                // Checked after expansion so that a cancel arriving mid-expand wins over a built
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service gets the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving comes after the expanded broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, so EXPANDED is not the final status in that
                    // case.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is reached, which may be the
                // result of an EXPAND queued before it.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);
            }
            else if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so it can flag
        // and cancel the running loader or expander at once instead of waiting in the queue.
        if (intent != null && "com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on to super, which queues it, so it later reaches the
        // empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
