/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and can
 * reject it as stale, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes a playlist to a file. The three actions pass their playlist through one static field, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each step records its status in
 * SharedPreferences, which other components read through the static getters, and reports its
 * outcome with local broadcasts. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag and stop a job that is already running.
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

public class Audio179568_PlaylistManager extends IntentService {
	
	/**
	 * Used for both reading and writing; kept in a field so CANCEL and onDestroy, which run on the
	 * main thread, can mark a running job cancelled while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts copy it into their STATUS
	 * extra, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by CANCEL in onStartCommand and never cleared here, so once set it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	// playlist shared between the load, expand and save actions
	private static Playlist sharedPlaylist;
	
	/**
	 * Shared start of every action and broadcast string this class uses.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.";
	}
	
	public Audio179568_PlaylistManager() {
		super("Audio179568_PlaylistManager");
	}
	
	// Creates an intent that loads the playlist only.  Does not expand the playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.LOAD");
		i.setClass(context, Audio179568_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
		// A zero max age turns off the staleness check, because loadPlaylist compares age only
		// when the limit is above zero; without this extra, onHandleIntent falls back to one day.
		i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, with the status
	 * set to match; a cancelled load leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlayListMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore == null)
			return playlist;

		try {
			// The time is taken before loading, so time spent reading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			this.playlistStore.load(this, filename);
			if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
				if (this.playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with a limit of 86400000 ms and a timestamp 25 hours old, age is 90000000,
			// so the playlist is STALE; a timestamp in the future gives a negative age and is also
			// rejected.
			long age = now - this.playlistStore.timestamp;
			if (maxAgePlayListMillis > 0L && (age < 0 || age > maxAgePlayListMillis)) {
				// playlist is stale
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.playlistStore.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * This check and the two below read the persisted status, so they work from any component
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
		
	/**
	 * The status is written with commit so other components reading it through getStatus see it
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Set in onCreate, which runs before any onHandleIntent, so every broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left alone; otherwise a load that is running
		// or pending is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null)
				if (this.playlistStore.isRunning() || this.playlistStore.isPending())
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		String action = intent.getAction();
		
		if ("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			// If no max age is given, a one-day limit applies, as opposed to the zero used by
			// createLoadIntent.
			long maxAgePlayListMillis = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgePlayListMillis);
			// Cancellation is checked after the load, so even a successfully read playlist is
			// dropped and reported as CANCELLED_LOADING.
			if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist is stored statically before the broadcast so receivers
					// can fetch it with getCurrentPlaylist.
					sharedPlaylist = playlist;
					i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(i);
				}
				return;
			} else {
				Intent i = new Intent();
				i.setAction("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra tells receivers why nothing loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(i);
				return;
			}
			
		} else if ("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on whatever LOAD or setCurrentPlaylist last stored, so it must follow
			// one of them.
			Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// A missing resource id defaults to 0 and is passed unchanged to getStringArray.
			int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId =intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			
			// Saving happens only if the flag is true and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					// Stored in a field so CANCEL or onDestroy can cancel the expansion while
					// expand is running.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						String[] paths = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descs = r.getStringArray(descsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						this.expander.description = playlist.description;
						this.expander.title = playlist.title;
						this.expander.author = playlist.author;
						this.expander.artwork = playlist.artwork;
						expanded = this.expander.expand(paths, titles, descs, trackTypes).build();
					}
				}
			}
			// The cancel check comes before the result check, so a cancelled expansion is never
			// published even if it produced a playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one, so a later SAVE or
					// getCurrentPlaylist sees the expanded version.
					sharedPlaylist = expanded;
					i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.broadcastManager.sendBroadcast(i);
				}

				// The save starts after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or an error.
				if (saveAfterExpand)
					savePlaylist(expanded, saveFilename);

				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist was last stored; if none was, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.CANCEL".equals(action)) {
			// By this point CANCEL has already been handled in onStartCommand.
			return;
		}
	}
	
	/**
	 * Checks the input, wraps the playlist in a new loader and saves it, then broadcasts
	 * PLAYLIST_SAVED, or broadcasts ERROR with status ERROR_SAVING if the playlist or filename is
	 * missing or the write fails.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the field, so onDestroy and CANCEL act on the save loader instead of any
		// earlier load loader.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore == null)
			return;
		
		try {
			this.playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
		// reach a job that onHandleIntent is still running.
		if (intent != null)
			if ("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// onDestroy, which runs after this, cancels any pending or running loader or
				// expander again.
				stopSelf();
			}

		// CANCEL is still passed to super, which queues it, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The STATUS extra comes from this.status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev531164.app638277.Audio179568.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Lets EXPAND or SAVE run on a playlist that LOAD did not produce.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
}
