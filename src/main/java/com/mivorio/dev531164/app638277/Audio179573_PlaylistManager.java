/*
 * Runs playlist requests one at a time on the IntentService worker thread. onHandleIntent
 * dispatches load, expand and save actions, while onStartCommand runs on the main thread and
 * handles cancel requests at once: it flags the service and cancels the loader or expander held in
 * volatile fields. Each step records a PlaylistStatus through setStatus, which also persists it,
 * so the static getStatus helpers can report progress to other components. The static
 * currentPlaylist receives a loaded playlist, gives an expansion its parent, takes the expanded
 * result and is what a save writes out. Results go out as local broadcasts, and error broadcasts
 * carry the current status name.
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

/*
 * This IntentService executes asynchronous load, expand and save requests on the
 * current playlist and broadcasts the result of each request.
 */
public class Audio179573_PlaylistManager extends IntentService
{

	/**
	 * Intent actions handled by the service; CANCEL takes effect in onStartCommand, while an
	 * earlier queued request may still be running.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.action.EXPAND";

	//
	// Broadcast action constants.
	//
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; its EXTRA_STATUS carries the status loadPlaylist
	 * recorded, such as STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent by broadcastError for failed or cancelled requests of every kind; receivers read
	 * EXTRA_STATUS to tell which.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Prefix for the extra values:
	private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.";

	/**
	 * Names the file to load from or save to; an expand request uses it as the save target when
	 * EXTRA_SAVE_AFTER_EXPANDING is true.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; 0 or less disables the age check, and a load intent
	 * without this extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four *_RES_ID extras are string-array resource ids read by an expand request; each
	 * defaults to 0, which is not a valid resource id, so all four must be set.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// The preferences where the playlist status is stored:
	private static final String PLAYLIST_PREFERENCES = "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PLAYLIST_PREFERENCES_KEY_STATUS = "STATUS";
	
	// The current playlist:
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN while the preferences hold no status yet; otherwise valueOf converts the
	 * stored name back, so stored names must match PlaylistStatus constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PLAYLIST_PREFERENCES_KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_PREFERENCES_KEY_STATUS, status.name()));
			}
		}
		return status;
	}

	// Reads and writes the playlist file; kept so a running load can be cancelled.
	private volatile Playlist.PlaylistLoader playlistStorage;

	/**
	 * Last status passed to setStatus; the same value is persisted so other components can read it
	 * through getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Expands the current playlist; kept so a running expansion can be cancelled.
	private volatile Playlist.PlaylistExpander expander;
	
	// Set once a cancel request has arrived.
	private volatile boolean cancelled; 

	// Used to broadcast results to registered receivers.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio179573_PlaylistManager()
    {
        super("Audio179573_PlaylistManager");
    }

	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev531164.app638277.Audio179573.PlaylistManager.";
	}

	/**
	 * Builds an explicit load request for this service; a max age of 0 makes loadPlaylist skip the
	 * staleness check, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context waypoint, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, waypoint, Audio179573_PlaylistManager.class);
		intent.putExtra(Audio179573_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio179573_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// set 0 for no limit
		return intent;
	}
	
	/**
	 * The service writes this slot after a successful load or expansion, and save and expand
	 * requests read it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call rather than any field of
	 * a running instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSavingOrExpanding(), because an expansion may be
	 * followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
    	// Set before any intent is handled, so every broadcast below can use it.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks a pending or running loader cancelled unless the last status is SAVING, so a
		// loader that is saving keeps its state.
		if (status != PlaylistStatus.SAVING && (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())))
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/*
	 * Handles load, expand and save requests. Cancel requests are handled in onStartCommand().
	 */
    @Override
    protected void onHandleIntent(Intent intent)
    {
		// Set by the save branch, or by the expand branch when saving afterwards; the save at the
		// end runs after either.
		boolean savePlaylist = false;
        if (intent != null)
        {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty name fails at once; broadcastError then carries ERROR_LOADING as
				// the status.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// A cancel can arrive from onStartCommand while loadPlaylist runs; any of the
					// three cancel signals gives CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
						    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist and match the id
								// in the extra.
								Audio179573_PlaylistManager.setCurrentPlaylist(playlist);
						    	broadcast.putExtra(EXTRA_FILENAME, filename);
						    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// status here is what loadPlaylist recorded, for example STALE when
					    	// the file was too old.
					    	broadcast.putExtra(EXTRA_STATUS, status.name());
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    	broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
				setStatus(PlaylistStatus.EXPANDING);
				// The parent is the playlist from an earlier load or expansion; without one the
				// request fails with ERROR_EXPANDING and no id.
				final Playlist playlistParent = Audio179573_PlaylistManager.getCurrentPlaylist();
				if (playlistParent != null)
				{
					Playlist playlist = null;
    				// The parent id is kept for the error broadcasts below, which have no expanded
    				// playlist to take an id from.
    				final String playlistbbid = playlistParent.id;
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving afterwards needs the flag and a filename other than the empty string;
    				// a null name still reaches savePlaylist, which ends in ERROR_SAVING.
    				final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// A cancel received before this point stops the request before any resource is
    				// read.
    				if (cancelled)
    				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistParent.id);
						return;
    				}
    				else
    				{
						if (playlistParent != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before expanding so onStartCommand can
								// cancel it from the main thread while expand() runs.
								expander = new Playlist.PlaylistExpander(playlistParent.id, playlistParent.title);
								if (expander != null)
								{
									final String[] audioFiles = resources.getStringArray(filesResId);
									final String[] audioTitles = resources.getStringArray(titlesResId);
									final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
									final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
									expander.title = playlistParent.title;
									expander.description = playlistParent.description;
									expander.author = playlistParent.author;
									expander.artwork = playlistParent.artwork;
									playlist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
								}
							}
						}
    				}
    				// Cancellation is checked first, so a cancelled expander gives
    				// CANCELLED_EXPANDING even when expand() returned a playlist.
    				if (expander != null && expander.isCancelled())
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistbbid);
    				}
    				else if (playlist != null)    				
    				{
    					// EXPANDED is recorded before AudioService and receivers are told; a save
    					// afterwards then moves the status on to SAVING and then SAVED or
    					// ERROR_SAVING.
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is given the expanded playlist.
    					AudioService.onPlaylistExpanded(playlist);
    					if (playlist != null)
    					{
							Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	Audio179573_PlaylistManager.setCurrentPlaylist(playlist);
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(broadcast);
    					}
    					if (saveAfterwards)
    					{
    						savePlaylist = true;
    					}
    				}
    				else
    				{
    					// Reached when no playlist was built and no cancel was seen.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistbbid);
    				}
    			}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
			else if (ACTION_SAVE.equals(action))
			{
				// A save request writes whatever getCurrentPlaylist holds; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist = true;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
			if (savePlaylist)
			{
				// Both branches take the target name from this same intent's EXTRA_FILENAME.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio179573_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent works through
     * queued intents one by one on the worker thread, so a cancel can reach a request already in
     * progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag and the loader and expander are volatile, so the worker thread sees the
				// change at its next check.
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent; it reaches onHandleIntent, where the
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * Loads the playlist from the given file. Returns null if the file is missing,
	 * older than maxAgeMs (when maxAgeMs > 0), unreadable or the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		// The new loader goes into the field before loading so a cancel during load() can mark it.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) return playlist;
		try
		{
			final long dateNow = System.currentTimeMillis();
			playlistStorage.load(this, filename);
			// A cancelled load returns null without changing the status; the caller then records
			// CANCELLED_LOADING.
			if (playlistStorage.isCancelled())
				return null;
			else if (playlistStorage.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// dateNow is taken before load(), so age is measured from the request start: with
			// dateNow 1,000,000 and a timestamp of 900,000, the age is 100,000 ms.
			final long playlistAgems = dateNow - playlistStorage.timestamp;
			// With a positive limit, a timestamp in the future (negative age) also counts as
			// stale; an age of 90,000,000 against the 86,400,000 default gives STALE.
			if (maxAgeMs > 0 && (playlistAgems < 0 || playlistAgems > maxAgeMs))
			{
                setStatus(PlaylistStatus.STALE);
                return null;
			}
			playlist = playlistStorage.readPlaylist(this);
			// FRESH is recorded and AudioService is told before onHandleIntent sends the LOADED
			// broadcast.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException extends IOException, so it must be caught first to report
			// NOT_FOUND instead of ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ex)
		{
			newStatus = PlaylistStatus.ERROR_LOADING;
			ex.printStackTrace();
		}
		// Only the exception paths reach here, and playlist is still null.
		setStatus(newStatus);
		return playlist;
	}
	
	/*
	 * Save the playlist to the path specified.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
		// Validation: Playlist not null and filename not empty.
		if (playlist != null && filePath != null && !"".equals(filePath))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the load loader in the field, so a later cancel acts on it,
			// while onDestroy leaves it alone during SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) return;
			try
			{
				playlistStorage.save(this, filePath);
				//--- Playlist saved, success.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
		    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcast.putExtra(EXTRA_FILENAME, filePath);
		    	broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException ex)
			{
				//--- Error saving the playlist.
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty path, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and the NOT_LOADED broadcast; the preference copy feeds
		// getStatus.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Inform any parties that a request has failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// status is whatever setStatus last recorded, so every caller sets the failure status
    	// before calling this.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	// Filename and playlist id are added only when known: expand errors pass no filename, and
    	// load and save errors pass no id.
    	if (filename != null)
    		broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcast);
	}
}
