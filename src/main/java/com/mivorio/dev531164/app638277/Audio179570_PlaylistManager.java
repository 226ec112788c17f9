/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus. That status is kept in a volatile field for broadcast extras and committed to private
 * SharedPreferences, so the static getStatus and is… checks can read it from any component. A
 * loaded or expanded playlist becomes the static current playlist, which EXPAND and SAVE later
 * read, so EXPAND needs an earlier successful LOAD. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the loader or expander while the worker is still busy.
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

public class Audio179570_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance while the process lives; only LOAD and EXPAND
     * replace it, through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; it mirrors the last status committed to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; savePlaylist replaces the loading instance
     * with one wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL in onStartCommand on the main thread; the LOAD and EXPAND branches of
     * onHandleIntent poll it after their work.
     */
    private volatile boolean cancelled;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio179570_PlaylistManager() {
        super("Audio179570_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService; the filename must be non-empty, or onHandleIntent
     * reports ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                context,
                Audio179570_PlaylistManager.class);
        intent.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        // A max age value of 0 means that cached files can never expire
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Each of these paths
     * sets a status: CANCELLED_LOADING, ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        PlaylistStatus pendingStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // start is taken before load runs, so the age check below compares the stored
                // timestamp with the moment loading began, not when it ended.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancel can arrive from onStartCommand or onDestroy while load runs, by setting
                // the loader state to CANCELLED.
                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                    setStatus(playlistLoader.isCancelled() ?
                            PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // Worked case: with maxAgeMillis 86400000 and a timestamp 3600000 ms before start,
                // elapsed is 3600000 and the data counts as fresh; a timestamp later than start
                // makes elapsed negative, which also counts as stale, and a max age of 0 skips the
                // check.
                long elapsed = start - playlistLoader.timestamp;
                if (maxAgeMillis > 0L &&
                        (elapsed < 0L || elapsed > maxAgeMillis)) {
                    // The loaded data is older than the allowed maximum age.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // FRESH is committed and AudioService is told before onHandleIntent makes this
                // playlist current.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                pendingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                pendingStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Each catch only chooses a status, which is written once here; a missing file is not
            // logged, unlike other IO errors.
            if (pendingStatus != null) {
                setStatus(pendingStatus);
            }
        }

        return result;
    }

    /**
     * Reads the committed preference rather than the instance field, so callers outside the
     * service, or after it is destroyed, still see the last outcome; UNKNOWN when nothing is
     * stored. setStatus stores status.name(), which valueOf maps back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                result = PlaylistStatus.valueOf(
                        preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so a caller checking either
     * one waits out an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and the broadcast helpers use this, and they only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, because savePlaylist has replaced playlistLoader with
        // the saving loader; a running or pending load is marked CANCELLED by setting its state
        // directly, as CANCEL does.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // Mark an unfinished load as cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancel an unfinished expansion.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Preference file and key holding the status name that setStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app638277.Audio179570.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys use a
     * shorter prefix without the Audio179570 segment, so they cannot be built from it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.";
    }

    /**
     * The field is updated first, then commit writes synchronously, so a receiver of the broadcast
     * that follows reads the new value through getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, so callers set the failure status before calling;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success returns
     * after the PLAYLIST_SAVED broadcast, and an IOException falls through to the same
     * ERROR_SAVING path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With this replacement, a CANCEL during the save marks the saving loader CANCELLED,
            // while onDestroy skips it because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so isLoadingOrExpanding is
                // true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
                // Without the extra the default is 86400000 ms, one day; createLoadIntent puts 0,
                // which turns the age check off.
                final long maxAgeMillis =
                        intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when loadPlaylist returned a playlist, so nothing
                    // becomes current and the ERROR broadcast carries CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))  {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null) {
                        // We were able to load the data
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Error loading the data
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell the cause apart by this extra, which loadPlaylist set,
                        // for example NOT_FOUND or STALE.
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // EXPAND works on the current playlist, so a LOAD or earlier EXPAND must have set
                // one.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept because playlist may be replaced or set to null below, and the
                // error broadcasts still report it.
                String id = playlist.id;

                // All four extras must be supplied, since getStringArray needs a real array
                // resource and 0 is not a valid resource id.
                int trackFilesResId =
                        intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                                0);
                int trackTitlesResId =
                        intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int trackDescriptionsResId =
                        intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesResId =
                        intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                String filename =
                        intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");

                // Saving afterwards needs the flag and a filename other than the empty string;
                // savePlaylist still turns a null filename into ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander copies the playlist's title, artwork, description and
                        // author, and build() returns a new Playlist from the four arrays, which
                        // replaces the local playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] trackFileNames = res.getStringArray(trackFilesResId);
                            String[] trackTitles = res.getStringArray(trackTitlesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.title = playlist.title;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlist = playlistExpander.expand(trackFileNames, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                        else playlist = null;
                    }
                    else playlist = null;
                }
                else playlist = null;

                // A CANCEL during expansion is checked after build(), so the built playlist is
                // dropped and the old one stays current.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist; it becomes current just below,
                    // before the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in the same job after the EXPANDED broadcast, so status moves
                    // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // reports ERROR_SAVING when none is current or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.CANCEL".equals(action)) {
                // The CANCEL action is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179570.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
