/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A loaded or expanded playlist goes into a static
 * field shared across the process, so expand and save act on whatever the last load, expand or
 * setCurrentPlaylist left there. Each step records its status in a volatile field and in private
 * preferences, which lets the static helpers such as isLoadingOrExpanding answer from any
 * component. Cancel requests are caught in onStartCommand on the main thread; they flag the
 * running loader or expander and stop the service rather than waiting in the queue.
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

public class Audio179564_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of get/setCurrentPlaylist; successful loads and
     * expands replace it, expand and save read it, and a null value makes expand report
     * ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Broadcast actions also begin with this prefix, which getActionPrefix hands out; extras use
     * the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.";

    // Intent actions for sending to the service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra data for intent actions
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the staleness check off; when the extra is absent, onHandleIntent
     * falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Returned as extra data for broadcasts from the service
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcasts that can be sent from the service
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the preferences file written by updateStatus and read by getStatus.
     */
    private static final String PREFS_KEY = "com.mivorio.dev531164.app638277.Audio179564.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Evaluated in int arithmetic before widening; 86,400,000 is below 2^31, so it does not
     * overflow.
     */
    static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so once cancelled, this instance treats later loads and expands
     * as cancelled too.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // can act while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader's state is set directly rather than through a method call.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, so it also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Last value passed to updateStatus; the NOT_LOADED and ERROR broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so cancel and onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio179564_PlaylistManager() {
        super("Audio179564_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which disables the staleness check, unlike a bare ACTION_LOAD intent
     * whose missing extra defaults to one day.
     */
    static Intent createLoadIntent(Context ctx, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio179564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled; every case except
     * cancellation records a status here.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is sampled before load, and the age is the gap to the timestamp the
                // loader reads from the file.
                long currentTime = java.lang.System.currentTimeMillis();
                playlistLoader.load(this, path);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long diffTime = currentTime - playlistLoader.timestamp;
                    // With a one-day limit of 86,400,000 and a file timestamp two days old,
                    // diffTime is 172,800,000, so the result is STALE and null; a timestamp in the
                    // future gives a negative diffTime and is also stale.
                    if (maxAgeMillisecs > 0 && (diffTime < 0 || diffTime > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistLoader.readPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends its LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the preferences rather than an instance, so any Context can ask; it gives UNKNOWN if
     * nothing was stored, and valueOf throws IllegalArgumentException on a stored name that
     * matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so every later outcome, including a bad path,
                // overwrites it.
                updateStatus(PlaylistStatus.LOADING);

                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A null or empty path fails at once; broadcastError omits a null filename.
                if (filePath == null || "".equals(filePath)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);

                // Any of the three cancel signals discards the result, even a playlist that was
                // read successfully.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the current playlist; a failed one
                        // leaves the previous one in place.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the rest of the expand works on this
                // snapshot.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String oldPlaylistId = oldPlaylist.id;
                // Every array id falls back to 0 when missing, so the caller must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // An empty path forces false whatever the flag says; a null path still reads the
                // flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (("".equals(filePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                Playlist newPlaylist = null;

                // The cancel flag is checked once before expanding; a later cancel is caught
                // through the expander below.
                if(cancelled) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else {
                	if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander carries the old playlist's id and title; the built
                            // playlist's id is the one broadcast as EXPANDED.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {
                            	String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the old playlist's title, description, author and artwork and adds
                                // the tracks of the resource arrays.
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;

                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expansion discards the new playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if(newPlaylist != null) {
                	// EXPANDED is recorded and AudioService is notified before the broadcast and
                	// any save.
                	updateStatus(PlaylistStatus.EXPANDED);

                    // Passes the new playlist with the added tracks.
                    AudioService.onPlaylistExpanded(newPlaylist);

                	if (newPlaylist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // The shared playlist changes only when an expand succeeds.
	                    currentPlaylist = newPlaylist;

	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

	                    broadcaster.sendBroadcast(broadcastIntent);
	                }

	                // We're running in a background thread so we can do that now.
	                if (saveAfterExpanding) {
	                    // The save runs synchronously on this thread, and its SAVING and SAVED
	                    // statuses replace EXPANDED.
	                    savePlaylist(newPlaylist, filePath);
	                }
                }
                else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String outputPath = intent.getStringExtra(EXTRA_FILENAME);

                // We're running in a background thread so we can do that now.
                savePlaylist(playlist, outputPath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a missing playlist or path, then wraps the playlist in a new loader that writes it
     * out, ending in SAVED with a broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputPath) {
        if(playlist == null || outputPath == null || "".equals(outputPath)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputPath, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

    	// This replaces the shared loader, so a cancel arriving now marks the saver's state.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) return;

        try {
            playlistLoader.save(this, outputPath);

            updateStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_FILENAME, outputPath);

            broadcaster.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputPath, null);
        }
    }

    /**
     * Sets the in-memory status and commits it to preferences synchronously, so getStatus from
     * another component sees it straight away.
     */
    private void updateStatus(PlaylistStatus updatedStatus) {
        status = updatedStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, updatedStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; a null path or id is left out, so receivers see the extra
     * as absent.
     */
    private void broadcastError(String filePath, String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());


        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (oldPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a pending or running loader
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
