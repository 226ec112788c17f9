/*
 * Runs playlist work one intent at a time on a background worker: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file.
 * onHandleIntent dispatches each action and records progress through setStatus, which writes both
 * a volatile field and shared preferences. Each outcome goes out as a local broadcast carrying the
 * filename, playlist id or status name. The last loaded or expanded playlist lives in a static
 * field that other components read through getCurrentPlaylist. A cancel request arrives through
 * onStartCommand, which flags the running loader or expander before the cancel intent is queued,
 * and onDestroy does the same for unfinished work.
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

public class Audio179583_PlaylistManager extends IntentService
{
    /**
     * Preferences file shared with other components; its STATUS key is how getStatus, called from
     * outside this service, learns what the service is doing.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register in the same
     * process; each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Package-visible because receivers read these two keys from the broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the four string arrays the expand action reads; an absent extra defaults to
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance and static caller. A successful load or expand writes it, and so
     * does setCurrentPlaylist; getCurrentPlaylist and the expand and save actions read it.
     */
    private static Playlist loadedPlaylist = null; 

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so later work on the same instance is also treated
     * as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio179583_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio179583_PlaylistManager");
    }

    /*
     * Creates an intent that makes the PlaylistManager load a file
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio179583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the expiry check in loadPlaylist, so a file loaded through this
        // intent is accepted however old its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Run by onHandleIntent to load a playlist file
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Returns null on every path except a fresh, successful read; the status stored here tells
        // the caller why.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before load, so time spent reading the file does not add to the computed
                // age.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader leaves the status at LOADING and returns null, which the
                // caller reports as cancelled; a failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // Check the cache expiry time
                    final long ageMillis = nowMillis - this.loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 1,000 ms before
                    // nowMillis, the age is 1,000 and the playlist is FRESH. A timestamp after
                    // nowMillis gives a negative age and STALE. A stale result returns null, so
                    // the caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
                    if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis))
                    {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in the static
                        // field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error. This clause must stay before the IOException clause,
                // since FileNotFoundException is its subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes synchronously with commit so that getStatus, called from another component right
     * after a broadcast, sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (appPreferences != null)
        {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, not the instance field, so any component holding a
     * context can use them.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored value that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences appPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (appPreferences != null && appPreferences.contains(PREF_STATUS))
        {
            final String statusAsString = appPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusAsString);
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast names above, so callers can match them by prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev531164.app638277.Audio179583.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, which sends through this
        // manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        final PlaylistStatus status = this.status;
        // While saving, the loader is doing the write, so it is left alone and the save can
        // finish; otherwise a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null)
        {
            if (this.loader.isRunning() || this.loader.isPending())
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null)
        {
            // The expander is cancelled whatever the status, including SAVING after an expand.
            if (this.expander.isRunning() || this.expander.isPending())
            {
                this.expander.cancel();                
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load, including the failure paths.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to 86,400,000 ms (24 hours); createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist fileList = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancelled: the instance flag, the loader's
                    // state, or an expander left over from an earlier expand on this instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        // Overwrites whatever status loadPlaylist stored, so receivers see
                        // CANCELLED_LOADING even if the loader got partway.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null); 
                    }
                    else if (fileList == null)
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status name in the
                        // extra says which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // Playlist was loaded successfully
                        if (fileList != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            loadedPlaylist = fileList;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fileList.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // Reached for a null or empty filename; broadcastError leaves out the filename
                    // extra when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null)
                {
                    final String playlistId = playlistToExpand.id;
                    // All four ids must name string arrays. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename turns saving off. A null filename passes this
                    // test, so with the flag true, savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel flagged before the expander exists ends the action here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it midway.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null)
                            {
                                final String[] rawFiles = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source, so the built playlist keeps
                                // the same title, description, author and artwork.
                                this.expander.title = playlistToExpand.title;
                                this.expander.description = playlistToExpand.description;
                                this.expander.author = playlistToExpand.author;
                                this.expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = this.expander.expand(rawFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else
                    {
                        // Order: status first, then AudioService, then the static playlist and
                        // broadcast. An optional save follows, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // The service is notified with the expanded result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later save action writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded yet; the error broadcast carries
                    // only the status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. savePlaylist reports ERROR_SAVING if none is loaded
                // or the filename is null or empty.
                this.savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = (playlist == null || filename == null || "".equals(filename));
        if (!error)
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier load, so onDestroy's SAVING check applies to
            // this save loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that query getStatus see
                    // it.
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    // The IOException path falls through to the shared error block below instead
                    // of broadcasting here.
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        if (error)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, because receivers read the outcome from
        // this extra.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent reaches the worker queue, so a
        // cancel takes effect while an earlier intent is still being handled.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super and queued, and onHandleIntent ignores it
            // there.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
