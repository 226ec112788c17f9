/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL action intents. A load reads the playlist file
 * through a Playlist.PlaylistLoader and rejects it when its timestamp falls outside the allowed
 * age. An expand builds a new playlist from four string-array resources plus the metadata of the
 * previously loaded playlist, and can save the result straight away. The resulting playlist is
 * held in a static field that every service instance and the getCurrentPlaylist callers share,
 * while broadcasts carry only its id. setStatus records each PlaylistStatus both in a volatile
 * field and in private shared preferences, which the static query methods read; CANCEL requests
 * arrive in onStartCommand on the main thread and flag the running loader and expander.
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
 * An {@link IntentService} subclass that loads, expands and saves the playlist in the background.
 * The current status is stored in the shared preferences and the results are reported through
 * local broadcasts.
 */
public class Audio179542_PlaylistManager extends IntentService {

    /**
     * Set on the worker thread by setStatus and read by broadcastError for the STATUS extra, so a
     * status must be set before an error broadcast is sent; volatile because onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile so that onStartCommand and onDestroy, running
     * on the main thread, see the loader the worker thread is using and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance and later LOAD or EXPAND requests it handles end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The most recently loaded or expanded playlist; broadcasts only carry its id
    private static Playlist loadedPlaylist;

    // Actions handled by this IntentService
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, MAX_PLAYLIST_AGE_MILLIS applies; a value of zero or below turns
     * the age check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    /**
     * The status lives in this preferences file so getStatus can report it to other components
     * even when no service instance is running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531164.app638277.Audio179542.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000;	// 24 hours

    /**
     * Called during static initialisation to build every action string, so it must not depend on
     * instance state; public so code outside this class can build the same strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531164.app638277.Audio179542.PlaylistManager.";
    }

    public Audio179542_PlaylistManager() {
        super("Audio179542_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this manager, and onCreate runs before any
        // onHandleIntent call, so it is always set when a request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed; only a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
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
                // LOADING is recorded first so isLoadingOrExpanding reports the work while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_PLAYLIST_AGE_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING; when it is null,
                // the error broadcast carries no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any source wins over the load result. A playlist that loaded
                // before the CANCEL arrived is not broadcast, although loadPlaylist has already
                // passed it to AudioService.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself is kept in a static field; only its id is broadcast
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result that was not cancelled means STALE, NOT_FOUND or
                    // ERROR_LOADING; the status name goes into the broadcast so receivers can tell
                    // these apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist already in the static field; without one it ends with
				// ERROR_EXPANDING and an error broadcast with neither extra.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = loadedPlaylist;
                // The id is captured before expansion so error broadcasts name the input playlist
                // even after loadedPlaylist has been replaced.
                final String originalPlaylistId = (originalPlaylist != null) ? originalPlaylist.id : null;
                Playlist playlist = null;
				if ((originalPlaylist != null)) {
                    // Missing resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // still runs and moves the status from EXPANDED to ERROR_SAVING; an empty
                    // filename skips saving.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((originalPlaylist != null)) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander keyed by the original id and title is stored in the
                            // field before work starts, so a CANCEL that arrives during expand()
                            // can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] types = resources.getStringArray(typesId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Description, author, title and artwork are copied from the
                                // original before expand() and build() run, so the builder starts
                                // from the original's metadata.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.title = originalPlaylist.title;
                                expander.artwork = originalPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand() returns because cancel() comes from the main thread;
                    // a cancelled expansion is reported as cancelled even if build() produced a
                    // playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // The status becomes EXPANDED and AudioService is notified before the
                        // broadcast goes out, so receivers reacting to the broadcast already see
                        // both.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is kept in a static field; only its id is broadcast
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the broadcast, so listeners learn of the expanded
                        // playlist before any SAVED or save-error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds at this moment, which may come from a load,
                // an expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Saves through a new PlaylistLoader wrapped around the playlist. A null playlist, or a null
	 * or empty filename, ends with ERROR_SAVING without touching storage. Success gives SAVED and
	 * a broadcast carrying the filename; an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request; the intent is still passed on and later
        // reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Unlike onDestroy, this marks the loader cancelled even during a save.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD request with a max age of 0, so a file of any age loads and this request never
     * yields STALE.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179542_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load() so the time spent reading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the default limit of 86,400,000 and a timestamp 90,000,000 ms
                    // old, the age exceeds the limit, giving STALE and no playlist; a timestamp in
                    // the future gives a negative age, also STALE; with maxAgeMillis 0 neither
                    // test applies.
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a playlist within the age limit is read, recorded as FRESH and
                        // passed to AudioService, and this happens before onHandleIntent checks
                        // for cancellation.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Updates the in-memory status that broadcastError reads, and stores the enum name with
     * commit(), which writes synchronously, so getStatus elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the service field, so it works without a running
     * service. It returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Only one status is stored at a time, so EXPANDING makes both this and isLoadingOrExpanding
     * true.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the static playlist that every service instance shares: the last loaded or expanded
     * result, or whatever setCurrentPlaylist stored; null until one exists.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * Sends ACTION_ERROR with the current status name; the filename and playlist id extras are
	 * added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
