/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are caught in onStartCommand on
 * the main thread, which sets a flag and cancels the live loader or expander so that the worker
 * notices partway through a task. The last loaded or expanded playlist lives in a static field
 * that callers reach through getCurrentPlaylist. Each status change is kept in a field and also
 * written to shared preferences, so getStatus can read it from any Context. Expanding works on
 * whatever playlist that static field holds, so a load or setCurrentPlaylist must come first.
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
 * Runs a task in a separate thread that loads, expands or saves a playlist
 *
 */
public class Audio179559_PlaylistManager extends IntentService
{
	private static final String ACTION_PLAYLIST_PREFIX =
			"com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev531164.app638277.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.mivorio.dev531164.app638277.Audio179559.PlaylistManager";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String PREF_STATUS_KEY =
			"STATUS";
	private static final String ACTION_LOAD =
			ACTION_PLAYLIST_PREFIX + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_SAVE =
			ACTION_PLAYLIST_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND =
			ACTION_PLAYLIST_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PLAYLIST_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * One day in milliseconds: 1*24*60*60*1000 = 86,400,000, computed in int arithmetic, which
	 * stays below 2^31. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_ERROR =
			ACTION_PLAYLIST_PREFIX + "broadcast.ERROR";

	/**
	 * The current playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * This flag is set once a cancel action has been received
	 */
	private volatile boolean cancelled;

	/**
	 * A local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current playlist services status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This object is used to manage the loading and saving of the playlist
	 */
	private volatile Playlist.PlaylistLoader fileHandler;

	/**
	 * This object is used to "expand" the playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates a playlist services
	 *
	 */
	public Audio179559_PlaylistManager()
	{
		super("Audio179559_PlaylistManager");
	}

	/**
	 * Returns the playlist last stored by broadcastLoaded, broadcastExpanded or
	 * setCurrentPlaylist, or null if none has been stored.
	 */
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from outside the service instance. It
	 * falls back to UNKNOWN when no status has been written yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(
					pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers makes one fresh preferences read through getStatus.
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

	public static String getActionPrefix()
	{
		return ACTION_PLAYLIST_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio179559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so it reaches only
		// receivers registered in the same app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while the worker may still be inside onHandleIntent. Cancelling only
	 * marks the loader or expander, and the worker checks those marks after its current step.
	 */
	@Override
	public void onDestroy()
	{
		// If saving, ignore attempts to interrupt the file save
		if(status != PlaylistStatus.SAVING)
		{
			// loader could already be running
			if(fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending()))
			{
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra uses the one-day default. An intent built by
				// createLoadIntent carries 0, which disables the check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename))
				{
					// This local shadows the static field, which is set only later, inside
					// broadcastLoaded.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A result is delivered only if the service flag, the loader and the expander
					// all show no cancellation. Otherwise CANCELLED_LOADING replaces whatever
					// status loadPlaylist set.
					if(!cancelled && (fileHandler == null || !fileHandler.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						// notify listeners of a successful load
						if(loadedPlaylist != null)
						{
							broadcastLoaded(loadedPlaylist, filename);
						}
						else
						{
							// Broadcast that the file could not be loaded
							Intent statusIntent = new Intent();
							// The status sent here explains the failure, for example STALE,
							// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
							statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
					else
					{
						// broadcast an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist. When no load has stored one,
				// the request fails with no id.
				Playlist playlistToExpand = loadedPlaylist;
				if(playlistToExpand != null)
				{
					// The id is taken now so that the later error broadcasts can name the playlist
					// even when expansion produced nothing.
					String playlistId = playlistToExpand.id;

					// Missing resource ids default to 0, which getStringArray would reject with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the save-after-expanding extra set and a name other than the
					// empty string. savePlaylist also rejects a null name itself and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// The flag, once set by a cancel request, stays true for this service
					// instance, so later expand intents stop here.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlistToExpand.description;
								currentExpander.title = playlistToExpand.title;
								currentExpander.author = playlistToExpand.author;
								currentExpander.artwork = playlistToExpand.artwork;
								// The expander copies the source playlist's description, title,
								// author and artwork into the expanded result.
								playlist = currentExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a playlist that was built while a cancel
					// arrived is still discarded.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the broadcast replaces
						// the static playlist before any save begins.
						AudioService.onPlaylistExpanded(playlist);
						// notify listeners that the playlist was expanded
						broadcastExpanded(playlist);
						if(save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// notify about error expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist. savePlaylist reports ERROR_SAVING when that playlist
				// or the filename is null or empty.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Sets the flag before cancelling the loader or expander, so that onHandleIntent
				// sees at least one cancellation sign.
				cancelled = true;

				if(fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				// Stopping triggers onDestroy, which cancels anything still pending.
				stopSelf();
			}
		}
		// The superclass still queues every intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file was read, was not cancelled and passed the age
	 * check. Every other path returns null and leaves an explaining status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if(fileHandler != null)
		{
			try
			{
				long load = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if(!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					// check if the file is too old
					boolean ok = true;
					// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before the load
					// started gives age 90,000,000, which is greater than maxAge, so the status
					// becomes STALE and null is returned.
					long age = load - fileHandler.timestamp;

					// If the file is old or the age is negative (e.g., File is newer than the system clock),
					// then the file is treated as stale
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						ok = false;
						setStatus(PlaylistStatus.STALE);
					}

					if(ok)
					{
						// The playlist is read only after the timestamp check, so a stale file is
						// never parsed.
						loadedPlaylist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if(fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean saved = false;
		if(playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The field now holds the saving loader, and onDestroy does not cancel a loader while
			// the status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(playlistToSave);
			if(fileHandler != null)
			{
				try
				{
					fileHandler.save(this, filename);
					saved = true;
					// SAVED is persisted before the broadcast, so a receiver that calls getStatus
					// sees the final state.
					setStatus(PlaylistStatus.SAVED);

					// notify listeners
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, a null or empty name and an IOException; all of them end in
		// ERROR_SAVING plus an error broadcast.
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(Playlist loadedPlaylist, String filename)
	{
		if(loadedPlaylist != null)
		{
			Intent loadIntent = new Intent();
			loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before listeners are notified so they can read it
			// from getCurrentPlaylist at once.
			Audio179559_PlaylistManager.loadedPlaylist = loadedPlaylist;
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(loadIntent);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy on this instance, while other components
		// read the persisted copy.
		this.status = status;

		// persist the status so that it can be read with getStatus()
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			// notify listeners
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Like broadcastLoaded, this replaces the shared playlist before receivers are told.
			Audio179559_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Every error broadcast carries the current status name, while the filename and the playlist
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// notify listeners
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// send the status
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
