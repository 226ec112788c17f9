/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * action: a load reads a file through a Playlist.PlaylistLoader and rejects it when too old, an
 * expand rebuilds the shared playlist from string-array resources with a Playlist.PlaylistExpander
 * and may save it afterwards, and a save writes the shared playlist to a file. Each step records
 * its PlaylistStatus in a field and in a private preferences file, which the static helpers read
 * back. A cancel intent is acted on in onStartCommand on the main thread while queued work may
 * still be running.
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

public class Audio179553_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces it for each load or save, while onStartCommand
	 * and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the current playlist outlives any one service instance in the process;
	 * onHandleIntent replaces it after a successful load or expansion.
	 */
	private static Playlist sharedPlaylist;	
		
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send this copy, and onDestroy checks it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; the load branch checks it after loading, the
	 * expand branch before expanding.
	 */
	private volatile boolean cancelled;		
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Delivers every result within this process only; assigned in onCreate, which the service
	 * lifecycle runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
    static final String ME = "com.mivorio.dev531164.app638277.Audio179553.";

    private static final String ACTION_LOAD = ME + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ME + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ME + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ME + "PlaylistManager.action.CANCEL";

    static final String RECEIVE_PLAYLIST_LOADED = ME + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String RECEIVE_PLAYLIST_EXPANDED = ME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String RECEIVE_PLAYLIST_SAVED = ME + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String RECEIVE_PLAYLIST_NOT_LOADED = ME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String RECEIVE_ERROR = ME + "PlaylistManager.broadcast.ERROR";
    
    static final String EXTRA_FILENAME = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS";        
	
	public Audio179553_PlaylistManager() {
		super("Audio179553_PlaylistManager");
	}

	// Load Playlist
	static Intent createLoadIntent(Context context, String filename) {
	
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio179553_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 makes loadPlaylist accept the file however old it is, so intents built
		// here never get the one-day default that onHandleIntent uses when the extra is missing.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}
	
	/**
	 * Returns the playlist, or null when the file is missing, unreadable, too old or the load was
	 * cancelled; a cancelled load that has not failed sets no status and leaves the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		long ageMillis = 0;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				long currentMillis = System.currentTimeMillis();
		
				loader.load(this, filename);

		        if (!loader.isCancelled() && !loader.hasFailed()) {
		        	
					// For example, a loader timestamp two hours back gives 7,200,000 ms, inside
					// the default 86,400,000 ms, so the playlist is FRESH; a timestamp in the
					// future gives a negative age and is STALE unless the limit is 0 or less.
					ageMillis = currentMillis - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent publishes
						// it to sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
					
				} else if (loader.hasFailed()) {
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
	 * Reads the status persisted by setStatus, so any component can query it without a service
	 * instance; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cxt) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences loaderPrefs = cxt.getSharedPreferences(
				ME + "PlaylistManager", Context.MODE_PRIVATE);
		
		if (loaderPrefs != null) {
				
			if (loaderPrefs.contains("STATUS")) {
				
				status = PlaylistStatus.valueOf(
						loaderPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		// This has a trailing dot, unlike the preferences file name used by getStatus and
		// setStatus, and actions and broadcasts are appended to it.
		return ME + "PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio179553_PlaylistManager.sharedPlaylist = playlist;
	}	
	
	// Save Playlist
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !("".equals(filename))) {
		
			setStatus(PlaylistStatus.SAVING);
			
	        // Replacing the field makes this loader the one a cancel intent marks, while onDestroy
	        // leaves it alone as long as the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				
					Intent successIntent = new Intent();
					successIntent.setAction(RECEIVE_PLAYLIST_SAVED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					
					successIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(successIntent);

					// Returning here keeps a successful save from reaching the ERROR_SAVING tail
					// below, which also catches an IOException from save.
					return;
					
				} catch (IOException ioex) {
					ioex.printStackTrace();
		        }
			}	
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper cxt) {
		return getStatus(cxt) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Writes the field first and then the preferences; commit finishes before returning, so a
	 * receiver of any broadcast sent afterwards reads the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences loaderPrefs = getSharedPreferences(
				ME + "PlaylistManager", Context.MODE_PRIVATE);
		
		if (loaderPrefs != null) {
			
			SharedPreferences.Editor loaderPrefsEditor = loaderPrefs.edit();
			
			if (loaderPrefsEditor != null) {
				
				loaderPrefsEditor.putString("STATUS", status.name());
				
				loaderPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first; filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(RECEIVE_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio179553_PlaylistManager.sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// cancel loading or expanding if possible
		if (status != PlaylistStatus.SAVING) {
			
			// Under the SAVING check above, a save in progress is not cut off; a loader is marked
			// cancelled by setting its state directly, and only while running or pending.
			if (loader != null) {
				if (loader.isRunning()
					|| loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status, through its own cancel
		// method.
		if (expander != null) {
			if (expander.isPending()
				|| expander.isRunning()) {
				
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService calls this on its worker thread one intent at a time, so the branches
		// never overlap; only onStartCommand reaches in while one runs.
		if (intent != null) {
		
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before any check, so even an empty filename passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000l);

				if (filename != null
						&& !("".equals(filename))) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is judged after loading finishes, through the flag, the loader,
					// or an expander left from an earlier expand intent.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
							
						if (playlist != null) {

							if (playlist != null) {
						
								Intent successIntent = new Intent();
								successIntent.setAction(RECEIVE_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);					
								
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								sharedPlaylist = playlist;
								
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(successIntent);
							}

							return;
							
						} else {
							
							Intent failureIntent = new Intent();
							failureIntent.setAction(RECEIVE_PLAYLIST_NOT_LOADED);
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status tells receivers why nothing loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							failureIntent.putExtra(EXTRA_STATUS, status.name());
							failureIntent.putExtra(EXTRA_FILENAME, filename);
		
				            broadcastManager.sendBroadcast(failureIntent);
				            
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist is shared at this point; without one the
				// branch ends in ERROR_EXPANDING with no id.
				Playlist currentPlaylist = sharedPlaylist;
				
				if (currentPlaylist != null) {

					Playlist playlist = null;
					
					String filename = null;
					String loadIntoPlaylistId = currentPlaylist.id;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The save flag is read for any filename except an empty string.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// expand Playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else {
						
						if (currentPlaylist != null) {
							
							Resources res = getResources();
							
							if (res != null) {
			
								// Stored in the field before expand runs, so a cancel intent or
								// onDestroy can cancel it part way.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
										
								if (expander != null) {
									
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] mediaArray = res.getStringArray(filesResId);
									String[] typesArray = res.getStringArray(typesResId);
									
									expander.title = currentPlaylist.title;
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.artwork = currentPlaylist.artwork;
									playlist = expander.expand(mediaArray, titlesArray, descriptionsArray, typesArray).build();
								}
							}
						}
					}
					
					// A cancel that lands during expand shows up here through the expander, even
					// though the flag was clear when the branch began.
					if (expander == null || !(expander.isCancelled())) {
						
						if (playlist != null) {
	
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
							
								Intent successIntent = new Intent();
								successIntent.setAction(RECEIVE_PLAYLIST_EXPANDED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);					
								
								// The expanded playlist replaces the shared one only after the
								// expanded notification has gone out.
								sharedPlaylist = playlist;
		
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(successIntent);
							}
							
							// When saving follows, savePlaylist moves the status on from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
							if (saveAfterExpanding) {
								
								savePlaylist(playlist, filename);
								
								return;
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadIntoPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadIntoPlaylistId);
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is shared at this moment, set by an earlier load, expand
				// or setCurrentPlaylist.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				 
				// (cancel handled in onStartCommand)
			}				
		}

		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, while onHandleIntent would see it only after queued work finished.
			if (ACTION_CANCEL.equals(action)) {
				 
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (expander != null) {
					
					expander.cancel();
				}
				 
				this.stopSelf();
			}
		}
		 
		// The cancel intent still goes to the superclass, which queues it, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
