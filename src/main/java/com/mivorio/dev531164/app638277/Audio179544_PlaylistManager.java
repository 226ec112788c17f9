/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast plus a PlaylistStatus name kept in private
 * SharedPreferences. A load puts its result in the static loadedPlaylist; an expand needs that
 * playlist to be set already, and replaces it with the expanded copy; a save writes whatever
 * loadedPlaylist holds. Cancel intents are seen early in onStartCommand on the main thread, where
 * they set a flag and cancel the loader or expander held in volatile fields. onHandleIntent checks
 * those after each long step and turns a cancel into a CANCELLED_ status and an error broadcast.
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

public class Audio179544_PlaylistManager extends IntentService
{
    /**
     * Each of these four actions is dispatched in onHandleIntent; ACTION_CANCEL is also acted on
     * earlier, in onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.CANCEL";

    /**
     * Keys for request intents and for the broadcasts sent back; unlike the action and broadcast
     * names, these do not start with getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RESID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACKTYPES_RESID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, each with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_PREFS_FILENAME = "com.mivorio.dev531164.app638277.Audio179544.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Mirrored into preferences by setStatus so other components can read the phase through
     * getStatus without binding to this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing in the class sets it back to false, so it holds
     * for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the loaded or expanded playlist outlives this service instance; it is replaced
     * only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    public Audio179544_PlaylistManager()
    {
        super("Audio179544_PlaylistManager");
    }

    /**
     * Reads the status setStatus last wrote. It gives UNKNOWN when the key is absent. valueOf
     * throws IllegalArgumentException for a string that is not a constant name, but setStatus only
     * ever stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other is... checks, this answers from preferences, so a component that does not
     * hold this service can still tell whether work is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string; for example ACTION_LOAD is
     * the prefix followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_PREFS_FILENAME + ".";
    }
    static void setCurrentPlaylist(Playlist loaded)
    {
        loadedPlaylist = loaded;
    }
    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist tests it only when maxAge
     * > 0; an intent built without this extra gets the 86400000 ms (24 h) default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio179544_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still running or pending is marked cancelled unless a save is under way, so a
        // save is left to finish; an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expand that is busy on the worker thread. The cancel intent is still queued below and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            boolean expandResources = false;

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null filename gives an error broadcast with no EXTRA_FILENAME, because
                // broadcastError adds only non-null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                // The check comes after loadPlaylist returns, so a cancel that arrived during the
                // load throws away any result and overrides whatever status loadPlaylist set. An
                // expander cancelled by an earlier request in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        loadedPlaylist = loaded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // loadPlaylist has already recorded why there is no playlist, and that reason
                    // goes out in EXTRA_STATUS; for example, a file older than the max age gives
                    // STALE, and a missing file gives NOT_FOUND.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once means a setCurrentPlaylist call during the expand
                // cannot change which playlist is expanded or what loadedId is.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String loadedId = playlist.id;
                // A missing extra yields 0. All four ids go straight to Resources.getStringArray
                // in expandPlaylist, so the caller must supply real array ids.
                final int fileRes = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titleRes = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypeRes = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A save after expanding needs both the flag and a non-empty filename; a null
                // filename still passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                if (!"".equals(filename))
                {
                    expandResources = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                }

                Playlist expandedPlaylist = null;
                // A cancel that came in before expanding began is reported here.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    final Resources res = getResources();
                    expandedPlaylist = playlist != null && res != null ? expandPlaylist(playlist, loadedId, res, fileRes, titleRes, descRes, trackTypeRes) : null;
                }

                // The expander field now holds the one created for this request, so this catches a
                // cancel that arrived while expand was running.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    // On success the order is: status EXPANDED, AudioService told, static playlist
                    // replaced, expanded broadcast, and last an optional save, which moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is given the expanded playlist, which also becomes loadedPlaylist
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (expandResources)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static playlist as it stands at this point; a null playlist or an
                // empty filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // no op
            }
        }
    }

    /**
     * Builds the expanded playlist from four parallel string-array resources, copying title,
     * description, author and artwork from the source playlist, and returns the result of build().
     */
    private Playlist expandPlaylist(final Playlist possiblyCompressed, final String loadedId, final Resources res, final int fileRes, final int titleRes, final int descRes, final int trackTypeRes)
    {
        Playlist expanded = null;

        // The new expander goes into the field before the slow work starts, so onStartCommand or
        // onDestroy can cancel this one and onHandleIntent can then see isCancelled().
        expander = new Playlist.PlaylistExpander(loadedId, possiblyCompressed.title);
        if (expander != null)
        {
            final String[] fileSrcs = res.getStringArray(fileRes);
            final String[] titleSrcs = res.getStringArray(titleRes);
            final String[] descSrcs = res.getStringArray(descRes);
            final String[] trackTypeSrcs = res.getStringArray(trackTypeRes);

            expander.title = possiblyCompressed.title;
            expander.description = possiblyCompressed.description;
            expander.author = possiblyCompressed.author;
            expander.artwork = possiblyCompressed.artwork;

            expanded = expander.expand(fileSrcs, titleSrcs, descSrcs, trackTypeSrcs).build();
        }

        return expanded;
    }

    /**
     * Returns the playlist only when the load succeeds and is not older than maxAge. Otherwise it
     * returns null and leaves the reason in status: the failure status, STALE, NOT_FOUND, or, for
     * a cancel, the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load runs, so the age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();

                // A loader that is cancelled or failed once load returns ends the load with no
                // playlist; a failure that was not a cancel records the failure status.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(failStatus);
                    }
                    return null;
                }

                // Example: now = 1,000,000, timestamp = 900,000, age = 100,000, which is within a
                // maxAge of 86,400,000, so the playlist is FRESH. A negative age, meaning a
                // timestamp in the future, is treated as STALE too.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    // out of date
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; any other IOException keeps the ERROR_LOADING status.
                failStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            setStatus(failStatus);
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. It ends with SAVED and a saved
     * broadcast, or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);

            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only when save threw, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
            
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory status, which the broadcasts read, and the preferences copy,
     * which getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously so the status is on disk before any broadcast that
                // follows, and getStatus in other components sees it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the status before calling
     * this; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
