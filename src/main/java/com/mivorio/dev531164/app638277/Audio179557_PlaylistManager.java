/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD and EXPAND replace the
 * shared static currentPlaylist on success and pass the result to AudioService, while SAVE writes
 * currentPlaylist, or a freshly expanded playlist, to a file. Every step records a PlaylistStatus
 * both in the instance field and in SharedPreferences, so other components can poll progress
 * through the static status helpers. A CANCEL intent is acted on as it arrives in onStartCommand,
 * where it flags the running loader or expander, instead of waiting in the queue.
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

public class Audio179557_PlaylistManager extends IntentService
{
	public Audio179557_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService creates.
		super("Audio179557_PlaylistManager");
	}
	
	/**
	 * Action and broadcast names both build on this prefix, while the extra keys below use their
	 * own, shorter prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev531164.app638277.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also stores its saving loader in this same field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set every later LOAD or EXPAND
	 * handled by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name, so a status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so broadcasts stay within
	 * this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String PREF_NAME = "com.mivorio.dev531164.app638277.Audio179557.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus and defaults to UNKNOWN when nothing is stored; a
	 * stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a playlist file of any age
	 * is accepted; without the extra, the LOAD handler would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio179557_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * These helpers read only the persisted status, so they reflect the last step any service
	 * instance recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio179557_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio179557_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio179557_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, loader error, stale file, missing file or IO failure; status is set
	 * for all but the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not add to the
				// age computed below.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
								
				// Cancelled loaders keep their status unchanged and return null; failed ones set
				// ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return result;
								
				// A zero or negative max age skips the age check entirely.
				if (maxAgeMillisecs > 0)
				{					
					// Example: with a max age of 86,400,000 ms and a file stamped 172,800,000 ms
					// before now, the age exceeds the limit and STALE is returned; a timestamp
					// later than now gives a negative age and is also treated as stale.
					long ageMilliSecs = now - loader.timestamp;
					
					if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)
					{
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
					
				// Status becomes FRESH only after the read succeeds, and AudioService receives the
				// playlist here, before onHandleIntent publishes it as currentPlaylist.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException exc)
			{
				// FileNotFoundException is an IOException, so it has to be caught first to map to
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Writes through a PlaylistLoader kept in the loader field, where a CANCEL can mark it
	 * cancelled; a null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Notify listeners that the playlist has been saved.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					// Returning here keeps a successful save from reaching the error path below.
					return;
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}				
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status field, so callers set the failure status before calling; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify listeners that something went wrong.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first, then the name is persisted for the static getStatus readers.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		
		if (prefs != null)
		{
			editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit is synchronous, so the status is stored before getStatus in another
				// component can see it.
				editor.commit();
			}
		}
	}
	
	// Cancel requests are acted on here, while a task may still be running in onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread as the intent arrives, so the flag reaches a task
			// already running in onHandleIntent, which checks it after loading and before
			// expanding.
			cancelled = true;
			
			// If we're cancelling then cancel any loads and builds and don't attempt to process the loaded playlist.
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (builder != null)
			{
				builder.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed to super and queued like any other, and onHandleIntent
		// then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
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
		// The SAVING check spares the loader that savePlaylist keeps in this same field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{				
			// The loader is supposedly still running - cancel it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{				
			// The expander is supposedly still running - cancel it.
			builder.cancel();			
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);	
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default when the extra is absent is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day; createLoadIntent always passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				
				// LOADING is recorded before this check, so an empty or missing filename moves the
				// status straight from LOADING to ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Check if the task was cancelled (externally, or by the loader/builder).
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					// A cancelled load comes back from loadPlaylist with its status unchanged;
					// this records CANCELLED_LOADING and sends an error broadcast instead of
					// NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
		    		if (playlist != null)
		    		{	 			
			    		// Notify listeners that the playlist has been loaded.
			    		Intent broadcast = new Intent();
			    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		// currentPlaylist is replaced only by a successful load that was not
			    		// cancelled.
			    		currentPlaylist = playlist;
			    		broadcast.putExtra(EXTRA_FILENAME, filename);
			    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(broadcast);
		    		}
				}
				else
				{
					// Notify listeners that the playlist has not been loaded.
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Receivers learn the reason from this extra, for example STALE, NOT_FOUND or
		    		// ERROR_LOADING as set in loadPlaylist.
		    		broadcast.putExtra(EXTRA_STATUS, status.name());
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works from whatever LOAD or an earlier EXPAND left in currentPlaylist;
				// when there is none, it fails at once with no playlist id.
				Playlist subplaylist = currentPlaylist;
				Playlist result = null;
				
				String playlistId;
				if (subplaylist != null)
				{
					playlistId = subplaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each resource id defaults to 0 when its extra is missing; the four arrays are
				// read from app resources and passed together to the expander.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Only the empty string is excluded here, so a missing filename still passes and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Check if the task was cancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, subplaylist.id);
					return;
				}
				else if (subplaylist != null)
				{			
					Resources res = getResources();
					if (res != null)
					{
						// The expander is kept in the builder field so onStartCommand and
						// onDestroy can cancel it while expand runs.
						builder = new Playlist.PlaylistExpander(subplaylist.id, subplaylist.title);
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						if (builder != null)
						{
							files = res.getStringArray(filesId);
							titles = res.getStringArray(titlesId);
							descriptions = res.getStringArray(descriptionsId);
							trackTypes = res.getStringArray(trackTypesId);								
							// Metadata is copied from the source playlist, so the expanded
							// playlist keeps its description, title, author and artwork.
							builder.description = subplaylist.description;
							builder.title = subplaylist.title;
							builder.author = subplaylist.author;
							builder.artwork = subplaylist.artwork;
							
							result = builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Check if the task was cancelled.
				if (builder != null && builder.isCancelled())
				{
					// A cancelled expander outranks its result: even a non-null result is dropped
					// and CANCELLED_EXPANDING is reported.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (result != null)
				{
		    		setStatus(PlaylistStatus.EXPANDED);

		    		// The service is told about the expanded playlist, before currentPlaylist is
		    		// replaced.
		    		AudioService.onPlaylistExpanded(result);
		    		
		    		if (result != null)
		    		{	 			
			    		// Notify listeners that the playlist has been expanded.
			    		Intent broadcast = new Intent();
			    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		currentPlaylist = result;
			    		broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
			    		broadcastManager.sendBroadcast(broadcast);
	
		    		}
					
		    		// Saving follows the EXPANDED broadcast and the replacement of
		    		// currentPlaylist, moving the status from EXPANDED to SAVING and then to SAVED
		    		// or ERROR_SAVING.
		    		if (saveAfterExpanding)
		    		{
		    			savePlaylist(result, filename);
		    		}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);			
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No-op. Handled in onStartCommand().
			}
		}
	}
}
