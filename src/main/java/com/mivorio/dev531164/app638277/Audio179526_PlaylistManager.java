/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action and reporting each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static query
 * helpers can answer without a service instance. A loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE then read, so those two need an earlier LOAD or setCurrentPlaylist
 * call. CANCEL is acted on in onStartCommand, which flags and stops any loader or expander the
 * worker may be running.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader;
import com.mivorio.dev531164.app638277.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179526_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but cancelled from the main thread in onStartCommand or
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared across instances and threads; holds the playlist that EXPAND expands and SAVE writes.
	 */
	private static Playlist currentPlaylist;

	public Audio179526_PlaylistManager() {
        super("Audio179526_PlaylistManager");
    }


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".action.LOAD", null, context, Audio179526_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure or a stale file; status then tells which, except that a
	 * cancel leaves status as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				//Nothing to return if loading was cancelled or failed
				if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

				// Age runs from the loader's timestamp to the load start: with maxAge 86400000 and
				// a timestamp 90000000 ms earlier, age exceeds maxAge and the file is STALE. A
				// negative age, a timestamp after the load began, is stale too.
				long age = loadStart - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is read only after every check passes, and AudioService hears of it
				// before onHandleIntent broadcasts the result.
				playlist = playlistLoader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf would throw on a name that is not a
	 * PlaylistStatus constant, but setStatus only stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The broadcast actions built below start with this same prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.";
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and getStatus readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is sent as the reason; the file name and playlist id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last state written even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every reporting path needs the broadcast manager, so it is set up before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.status == PlaylistStatus.SAVING) {
			//Saving is left to finish
		} else if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = LoaderState.CANCELLED;

		// The expander is cancelled whatever the status, saving included.
		if (playlistExpander != null &&  (playlistExpander.isPending() || playlistExpander.isRunning()) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".action.LOAD").equals(action)) {
				// LOADING is stored before the file name is checked, so an empty request goes from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// Any cancel flag counts here, including a cancelled expander left from an
					// earlier EXPAND in this instance, and turns the outcome into
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						//Playlist was loaded
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							Audio179526_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						//Loading failed
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells why no playlist came back: STALE, NOT_FOUND or
						// ERROR_LOADING as set in loadPlaylist.
						notLoadedIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if (("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request ends as ERROR_EXPANDING with no playlist
				// id.
				Playlist toBeExpanded = Audio179526_PlaylistManager.currentPlaylist;
				if (toBeExpanded != null) {
					String playlistId = toBeExpanded.id;
					Playlist expandedPlaylist = null;
					// Each id names a string array resource; the four arrays reach expand in this
					// same order.
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =  intent.getIntExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only an empty name turns saving off here; a null name still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding &= !"".equals(fileName);

					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, toBeExpanded.id);
						return;
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander copies the current playlist's id, title, description,
							// author and artwork, and expand adds the tracks from the arrays.
							playlistExpander = new PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
							if (playlistExpander != null) {
								String[] mediaFiles = resources.getStringArray(filesResId);
								String[] mediaTitles = resources.getStringArray(titlesResId);
								String[] mediaDescriptions = resources.getStringArray(descsResId);
								String[] mediaTrackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = toBeExpanded.description;
								playlistExpander.title = toBeExpanded.title;
								playlistExpander.author = toBeExpanded.author;
								playlistExpander.artwork = toBeExpanded.artwork;
								expandedPlaylist = playlistExpander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
							}
						}
					}

					// Cancellation wins over a result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded result; currentPlaylist is only replaced
						// further down.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio179526_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs after the broadcast, so listeners hear PLAYLIST_EXPANDED
						// before the status moves to SAVING or SAVED.
						if (saveAfterExpanding) this.savePlaylist(expandedPlaylist, fileName);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio179526_PlaylistManager.currentPlaylist, fileName);
			} else if (("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager" + ".action.CANCEL").equals(action)) {
				//Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a
			// loader or expander the worker is still running instead of waiting behind it.
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();

				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
