/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. Each step's PlaylistStatus is written to SharedPreferences so other components can read it
 * through the static getStatus and is* helpers, and each outcome is announced with a local
 * broadcast. A LOAD reads a file through a PlaylistLoader and checks its age, an EXPAND builds a
 * new playlist from string-array resources on top of the static current playlist, and a SAVE
 * writes that current playlist. The loader and expander are kept in volatile fields so a CANCEL
 * intent and onDestroy, both on the main thread, can cancel work the worker is still doing.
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

public class Audio179581_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status last passed to setStatus; broadcasts read their status extra
     * from here, not from the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared by load, expand, save and the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio179581_PlaylistManager() {
        super("Audio179581_PlaylistManager");
    }
    
    /**
     * Returns an Intent that will cause the PlaylistManager to load the playlist with the specified filename
     * @param context The context
     * @param playlistFilename The name of the playlist file
     * @return An Intent that can be passed to <code>Context.startService(intent)</code>
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio179581_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
        // maxAgeMillis is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param context The context that is calling this method
     * @return The status of the Playlist Manager, as obtained from SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Must match the preferences file that setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	// Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
        	// PlaylistStatus constant.
        	s = PlaylistStatus.valueOf(statusName);
        }

        return s;
    }
    
    /**
     * @return The prefix to use for the values of the ACTION_* constants in the PlaylistManager class.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist, statically
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only replaces the shared reference; no status is written and no broadcast is sent.
        currentPlaylist = playlist;
    }

    /**
     * Is the Playlist Manager currently in the process of expanding a Playlist?
     * @param context The context that's calling this method
     * @return true if the Playlist Manager is currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the Playlist Manager currently in the process of loading or expanding a Playlist?
     * @param context The context that's calling this method
     * @return true if the Playlist Manager is currently loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// For example, a stored SAVING gives false here, while isSavingOrExpanding gives true for
    	// it.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the Playlist Manager currently in the process of saving or expanding a Playlist?
     * @param context The context that's calling this method
     * @return true if the Playlist Manager is currently saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker runs intents
            // one after another, so a queued cancel would only be seen after the running load or
            // expand had finished.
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
        
        // The superclass queues every intent for onHandleIntent, including CANCEL, which matches
        // no branch there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename reaches broadcastError as null, so that error broadcast carries
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander field may be left over from an earlier EXPAND, so a cancelled
                    // expansion also makes this load report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on a successful, uncancelled
                                // load; a stale or failed load leaves the previous one in place.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            // Playlist is null here when loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING, and the status extra tells receivers which case it
                            // was.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // base partway through the expansion.
                final Playlist base = currentPlaylist;
                if (base != null) {
                	final String playlistId = base.id;
                    // The four resource ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0, so the intent needs to carry all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // tries to save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

                    Playlist expanded = null;
                    // A cancel seen before any work starts returns at once, without creating an
                    // expander or reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Replaces any earlier expander, so cancel calls from this point on
                            // reach this run; the base playlist's metadata is copied onto it
                            // below.
                            expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                
                                expander.description = base.description;
                                expander.author = base.author;
                                expander.artwork = base.artwork;
                                expander.title = base.title;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand or build is seen here and reported
                    // instead of the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Status is written before the listener and the broadcast, so a receiver
                        // calling isExpanding already gets false.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The listener is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, so a later SAVE
                            // without saveAfter writes the expanded result.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter) {
                            // Saving moves the status on to SAVED or ERROR_SAVING and sends its
                            // own broadcast, after the EXPANDED one.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                    // No playlist has been loaded or set, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                final Playlist playlist = currentPlaylist;
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Reads the status field for its extra, so callers set the status first; a null argument
     * leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is young
     * enough; in every other case it returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field so onStartCommand and onDestroy can cancel it while load or
        // readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed leaves the status at LOADING, and
                // onHandleIntent then reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, which is above the limit, so the result is STALE; a timestamp
                    // later than now gives a negative age, which is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                    	playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The listener gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so while saving, a CANCEL can still set its state, but
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus on any thread
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Used for the action and broadcast names; extras use the separate EXTRA_PREFIX below, so the
     * two name sets differ.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.";

    /**
     * The four actions are the only ones onStartCommand and onHandleIntent act on; CANCEL is
     * handled in onStartCommand only.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each name is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers have to
     * register in the same process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.";
    
    /**
     * Sent with LOAD, EXPAND and SAVE requests, and echoed back in the loaded, not-loaded, saved
     * and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; the age check applies only when the value is above 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by getStatus and setStatus; changing it makes the static queries read a different
     * file from the one the service writes.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179581.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

}
