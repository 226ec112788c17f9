package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179578_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts use the Audio179578 prefix, while the extras below omit it, so a
	 * receiver must match each key exactly as written.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_KEY = "com.mivorio.dev531164.app638277.Audio179578.PlaylistManager";
	public static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance; the load, expand and save requests,
	 * and setCurrentPlaylist, all read or replace this one reference.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an intent to load a playlist asynchronously.
	 *
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist, so an intent built here accepts a
		// cached playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Creates the service.
	 */
	public Audio179578_PlaylistManager()
	{
		super("Audio179578_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, so only the loader is spared here; the expander is
		// still cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than in onHandleIntent because the worker thread processes
		// one intent at a time and would only see it after the current job ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Setting the flag before stopSelf lets the worker thread see the cancellation once
			// its current step returns.
			cancelled = true;
			
			// Cancel loader if there is one
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		
			// Cancel expander if there is one
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stop the service
			stopSelf();
		}
		
		// The cancel intent is still passed on, so it is queued too; onHandleIntent deliberately
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same Services, but it will not hold up anything else.
	 * When all requests have been handled, the service stops itself
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Get the action performed on the intent.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set the status
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours, 86,400,000 ms, and applies only when the extra is
				// absent; an intent from createLoadIntent always carries zero.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Check if the service was cancelled
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check if there was an error (or stale data was found)
				if (playlist == null)
				{
					// One of the errors occurred
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status set in loadPlaylist tells receivers whether the data was stale,
					// missing or unreadable.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}

				//If we got here, the playlist was loaded successfully
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on a successful load, so a failed load
					// keeps the previous playlist available for expanding or saving.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				// Set the status
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded midway.
				Playlist playlistToExpand = currentPlaylist;

				// Check if there is a playlist to expand
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				boolean saveAfterExpanding = false;

				String playlistId = playlistToExpand.id;

				// Parse the extras from the Intent
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test and may request a save; savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!("".equals(filename)))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Check if the service was cancelled before the expansion started
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					// Do the expanding
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							// Load up the string arrays from the resources
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Pass data from the playlist to expanded playlist
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;
							expander.title = playlistToExpand.title;
							expander.description = playlistToExpand.description;

							// Expand the playlist
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Check if the service was cancelled (perhaps during the expansion)
				if (((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Check if there was an error expanding the playlist
				if (playlist == null)
				{
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// We got here, so the expansion succeeded
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is notified with the expanded result, which also becomes
				// currentPlaylist just below.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast that the playlist was expanded successfully
				if (playlist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Save the playlist if we were asked to
				if (saveAfterExpanding)
				{
					// Saving runs only after the expanded broadcast, so receivers get EXPANDED
					// even if the save then fails.
					savePlaylist(playlist, filename);
				}

				return;
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// Set the status
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; when none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is done in onStartCommand
			}
		}
	}
	
	/**
	 * Loads a playlist.
	 *
	 * @param filename       The filename of the playlist to load.
	 * @param maxAgeMilliSec The maximum age of the loaded playlist; zero or less accepts any age.
	 * @return The loaded playlist, or null if it is stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long loadStartTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// After loading the playlist, check if the data is stale
					long staleness = loadStartTime - loader.timestamp;
					// For example, with a 24 hour limit, data written 25 hours before the load
					// started is stale and null is returned.
					if (maxAgeMilliSec <= 0 || (staleness >= 0 && staleness <= maxAgeMilliSec))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
					{
						// Loading successful, but there is stale data
						setStatus(PlaylistStatus.STALE);
						// A stale playlist is never installed, so the caller broadcasts NOT_LOADED
						// with status STALE.
						return null;
					}
				} else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_KEY, MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PLAYLIST_MANAGER_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_KEY + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to disk.
	 *
	 * @param playlistToSave The playlist to save
	 * @param filename       The filename to which the playlist should be saved
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// Do a quick sanity check on the parameters
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else
			setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field means onDestroy and cancel act on this save loader instead of
		// the earlier load loader.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast successful saving of the playlist
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Save the status to shared preferences
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_KEY, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes synchronously, so getStatus called from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
	
	// Broadcast an appropriate error
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers rely on the status set just before each call to tell which failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = getStatus(contextWrapper);
		// EXPANDING counts as loading here, and in isSavingOrExpanding also as saving, so callers treat an
		// expansion as both.
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
}
