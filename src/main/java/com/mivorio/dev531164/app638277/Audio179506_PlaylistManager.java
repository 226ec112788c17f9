/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread.
 * Progress goes to a status value kept both in a field and in shared preferences, so other
 * components can poll it through the static getters, and outcomes are sent as local broadcasts. A
 * successful LOAD or EXPAND replaces the static currentPlaylist, which SAVE and later EXPAND jobs
 * read. CANCEL is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander, and onHandleIntent checks those flags after each step.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179506_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names in this class start with this prefix, but the extra keys use a
     * different prefix without the Audio179506 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true in this class.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel an expansion running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read their STATUS extra from here.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages when
     * maxAgeMillisecs is above 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.LOAD", null, context, Audio179506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio179506_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio179506_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist or null; on null the status says why: unchanged LOADING if cancelled,
     * ERROR_LOADING, STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        // The loader is stored in a field so onStartCommand and onDestroy can mark it cancelled
        // while load or readPlaylist is still running.
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                Playlist result = null;
                loader.load(this, filename);

                // A cancelled load returns null without changing status, and onHandleIntent then
                // reports the cancellation; a failed load is marked ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Age of the stored playlist
                long fileAgeMillisecs = now - loader.timestamp;

                // Example: maxAgeMillisecs is one day, 86,400,000, and the timestamp is 90,000,000
                // ms before now, so the age is over the limit and the result is STALE; a timestamp
                // in the future gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                    // File is too old
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only if readPlaylist returns without throwing; otherwise a catch
                // below sets the status.
                result = loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist on the worker thread before onHandleIntent
                // stores it in currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that matches no constant name would
     * make valueOf throw IllegalArgumentException, and setStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A null playlist or a null or empty filename skips to ERROR_SAVING; success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments and for an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so a broadcast sent right after reports this value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager", MODE_PRIVATE);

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
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcaster is ready for
        // every job; these broadcasts stay inside the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // In case we've been destroyed before loading has completed...
        if (status != PlaylistStatus.SAVING) {
            // Skipping this while SAVING keeps an in-progress save from being marked cancelled.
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
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request passes
                // briefly through LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // One day applies only when the extra is absent; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of three flags counts: the service-wide flag, the loader's state, or a
                // cancelled expander left in the field by an EXPAND; this check comes before the
                // null test, so cancellation wins over NOT_FOUND or STALE.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        // Assigned before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    // The STATUS extra carries why nothing was loaded, as set by loadPlaylist:
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    resultIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must name string-array resources; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for such an id.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist result = null;

                    // Checked before building so a CANCEL that arrived earlier skips the resource
                    // work.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL arriving during
                            // expand can reach it.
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

                                // The four arrays are passed side by side to expand, which
                                // pairs them up.
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result, and is notified before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = result;
                            resultIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // Saving comes after the broadcast and moves the status through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // Reached when resources or the expander are unavailable, so no result was
                        // built.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.CANCEL".equals(action)) {
                // The CANCEL action is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev531164.app638277.Audio179506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // Sets the state directly; the worker sees it through isCancelled after load
                    // returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation of
                // any pending or running loader and expander.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; CANCEL later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
