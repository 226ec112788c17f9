/*
 * Handles LOAD, EXPAND and SAVE intents in arrival order on the IntentService worker thread.
 * CANCEL is acted on in onStartCommand instead, which sets flags and cancels the loader or
 * expander that the worker may still be using. Because currentPlaylist is static, it survives
 * between service instances, so an EXPAND or SAVE finds the playlist left by an earlier LOAD or by
 * setCurrentPlaylist. Each outcome is reported twice: as a status string in preferences for
 * callers polling through getStatus, and as a local broadcast carrying the filename, playlist id
 * or status.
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
 * IntentService that loads, expands and saves the current playlist on one worker thread, one
 * intent at a time. Each step's status is also written to shared preferences so other components
 * can poll it through getStatus.
 */
public class Audio179529_PlaylistManager extends IntentService
{	
	/**
	 * Used when a LOAD intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
		24L * 60L * 60L * 1000L; // 1 Day.		
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand writes these from the main thread while onHandleIntent reads
	 * them on the worker thread; the loader is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Set by CANCEL in onStartCommand and checked by both the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;	
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status, read by broadcastError, by the NOT_LOADED broadcast and
	 * by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio179529_PlaylistManager() 
	{
		super("Audio179529_PlaylistManager");	
	}
	
	/**
	 * The max age of 0 turns off the age check, because loadPlaylist accepts any age when
	 * maxAgeMillis <= 0.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(
			"com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.LOAD", 
			null,
			ctx,
			Audio179529_PlaylistManager.class);			
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", 
			filename);			
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0l);

		return intent;
	}	
	
	/**
	 * Returns null when the file is stale, cancelled, failed or missing, and records which case it
	 * was via setStatus, so the caller can put that status into its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{		
			try 
			{
				// The time is read before load() so that the age is measured against the moment
				// the load began.
				long now = System.currentTimeMillis();								
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{					
					// Example: with a timestamp 1,000 ms before now and a max of 86,400,000, the
					// age of 1,000 passes; a timestamp after now gives a negative age and counts
					// as STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);				
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);					
					}
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 			
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}					
		}		
		return result;
	}
	
	/**
	 * Reads the preferences rather than the instance field, so callers with no reference to the
	 * service instance can still query the status; UNKNOWN is returned when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
			"com.mivorio.dev531164.app638277.Audio179529.PlaylistManager",
			0);
		if (preferences != null && preferences.contains(STATUS))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			result=PlaylistStatus.valueOf(preferences.getString(
				STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared prefix of the action and broadcast strings used below.
	 */
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.";		
	}
	
	static void setCurrentPlaylist(Playlist list) 
	{
		currentPlaylist = list;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field, so CANCEL can reach it, while onDestroy leaves it
			// alone during SAVING.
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
				broadcast.setAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
				broadcast.putExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
					filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} 
			catch (IOException e)
			{
				e.printStackTrace();															
			}			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);		
	}
	
	/**
	 * The field is set before the preferences write so that a following broadcastError picks up
	 * the new status.
	 */
	private void setStatus(PlaylistStatus value) 
	{
		status = value;
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev531164.app638277.Audio179529.PlaylistManager",
			0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(
					STATUS, 
					value.name());
				// commit() writes synchronously on the worker thread, so getStatus from another
				// component sees the new value once setStatus returns.
				editor.commit();
			}
		}		
	}	

	/**
	 * Takes the STATUS extra from the status field, so every caller runs setStatus first.
	 */
	private void broadcastError(String filename, String id) 
	{				
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS",
			status.name());			
		if (filename != null)
		{
			broadcast.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				filename);		
		}				
		if (id != null)
		{
			broadcast.putExtra(
					"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", 
					id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) 
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) 
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) 
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// A save in progress is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{			
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}		
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.LOAD".equals(action)) 
			{
				// LOADING is written before the extras are checked, so pollers see work under way
				// even when the filename later proves invalid.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);				
				if (filename != null && !"".equals(filename))
				{
					Playlist list = loadPlaylist(filename, maxAgeMillis);
					// The load is treated as cancelled if the CANCEL flag, the loader or a
					// remaining expander reports cancellation.
					if (!cancelled && 
						(loader == null ||!loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (list != null)
						{
							if (list != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = list;
								broadcast.putExtra(
									"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
									filename);							
								broadcast.putExtra(
									"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", 
									list.id);
								broadcastManager.sendBroadcast(broadcast);
							}						
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								"com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS",
								status.name());				
							broadcast.putExtra(
								"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
								filename);
							broadcastManager.sendBroadcast(broadcast);										
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);				
				
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; if
				// there is none, only ERROR_EXPANDING is reported.
				Playlist list = currentPlaylist;
				if (list != null)
				{
					String playlistId = list.id;
					// Each of these ids must name a string-array resource, because getStringArray
					// throws Resources.NotFoundException for an id that does not exist, including
					// the default 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding=true;
					}					
				
					Playlist expanded = null;
				
					if (!cancelled)
					{

						if (list != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Kept in the field so that CANCEL and onDestroy can stop an
								// expansion in progress.
								expander = new Playlist.PlaylistExpander(list.id, list.title);
								if (expander!=null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.title = list.title;
									expander.description = list.description;
									expander.author = list.author;
									expander.artwork = list.artwork;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();								
								}

							}
						}
					}					
					else
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					}

					// The expander may still be left over from an earlier intent.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else 
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
						
							// AudioService receives the expanded playlist.
							// currentPlaylist is switched to the expanded one only afterwards.
							AudioService.onPlaylistExpanded(expanded);
							
							if (expanded != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(
									"com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", 
									expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							// Saving happens after currentPlaylist has been switched, so it writes
							// the expanded list.
							if (saveAfterExpanding)
							{
								savePlaylist(expanded, filename);								
							}								
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}						
					}									
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand.				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread because a queued CANCEL would only reach
			// onHandleIntent after the current intent finishes.
			if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.CANCEL".equals(action))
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
				
				// stopSelf leads to onDestroy, which also cancels pending loader and expander
				// work.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
