/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast whose action starts with getActionPrefix. LOAD reads a file through
 * a PlaylistLoader and keeps it only when it is young enough. EXPAND builds a new playlist from
 * the current one plus four string-array resources and can save the result. SAVE writes the
 * current playlist to a file. The accepted playlist lives in a static field that other classes
 * read, and every status change is mirrored into shared preferences so callers can poll it. CANCEL
 * is handled in onStartCommand on the main thread by flagging and cancelling the active loader or
 * expander.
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

public class Audio179561_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null; // currently loaded playlist
	/**
	 * These fields are volatile because onHandleIntent assigns them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread; loader is reused for both loading
	 * and saving.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears the flag, so any later LOAD or EXPAND handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
	 * calls below can rely on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio179561_PlaylistManager() {
		super("Audio179561_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179561.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio179561_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Status is also persisted so other components can read it through getStatus without a
		// reference to this service.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179561.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
		
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf would throw for a string that is not a
	 * constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179561.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when it loads and is fresh enough; stale, missing, failed or
	 * cancelled loads return null with the reason left in status. The loader is stored in the
	 * field so a cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before load, so the age compares the moment loading
				// began with the timestamp the loader reports.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || 
						loader.hasFailed()) {
					// no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long playlistAge = timestamp - loader.timestamp;
					// With maxAgeMillisecs 86400000 and a loader timestamp 3600000 ms before the
					// start, the age is 3600000 and the playlist is fresh; a loader timestamp
					// later than the start gives a negative age, which counts as stale unless the
					// limit is 0 or less.
					if ( (maxAgeMillisecs <= 0) || 
						(playlistAge >= 0 && playlistAge <= maxAgeMillisecs) ) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Sets status to FRESH even when a cancel arrives during loading;
						// onHandleIntent checks the cancel flags afterwards and reports
						// CANCELLED_LOADING instead.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first to get the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Set cancelled state to true.
	 * That should stop any loading or expansion operations.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued, so it can interrupt
				// work that onHandleIntent is doing on the worker thread.
				cancelled  = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super, which queues it; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(Audio179561_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so that a write already in progress is not cut
		// short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Intent broadcastIntent = null;
		String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			// The default is 24*60*60*1000 = 86400000 ms, one day, and applies only when the extra
			// is absent.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000) );
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading so that a cancel arriving during the load wins over any
			// result, including a fresh playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist
					// already see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carried here is whatever loadPlaylist left, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Each resource id extra must be supplied; 0 is never a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the boolean extra set a
				// save is still tried, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel the
						// expansion while it runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileUrls = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypeUrls = resources.getStringArray(trackTypesResourceId);
							expander.description = playlist.description;
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							newPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypeUrls).build();
						}
					}
				}
				// A cancel during expand is reported as CANCELLED_EXPANDING even if build returned
				// a playlist, and currentPlaylist keeps its old value.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist; receivers of the broadcast get its new id.
					AudioService.onPlaylistExpanded(newPlaylist);
					// broadcast PLAYLIST_EXPANDED
					if (newPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers read the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers see that broadcast
					// first and a SAVED or ERROR broadcast after it.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String saveFilename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist reaches savePlaylist and ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, saveFilename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// nothing to do here...
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces any previous loader; the SAVING status set just above keeps onDestroy
				// from cancelling this one.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException; a successful
		// save has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra is the current status field, so callers set the status before calling; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
