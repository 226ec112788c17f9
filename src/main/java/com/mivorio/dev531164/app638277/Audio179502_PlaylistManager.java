/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in both a field and SharedPreferences, so the static helpers can read it from other components
 * without a service instance. The loaded or expanded result is held in the static currentPlaylist,
 * which EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist call must come first. CANCEL
 * is handled on the main thread in onStartCommand, which marks the running loader or expander
 * cancelled while the worker checks those flags after each step.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179502_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate and used for every result broadcast, including those from
	 * broadcastError.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio179502_PlaylistManager() {
		super("Audio179502_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.";
	}
		
	static Intent createLoadIntent(Context ctx, String filename) {
		// The intent names this class explicitly, and its action is the same string that
		// onHandleIntent compares for LOAD.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio179502_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Reads the value last written by setStatus, so it works while the service is stopped; UNKNOWN
	 * is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// valueOf throws if the stored text is not a constant name, but setStatus only
				// ever stores status.name().
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio179502_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Like the two checks below, this reads the stored status once and compares it, so the answer
	 * can be out of date as soon as the worker moves on.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// A loader that is busy during SAVING is left alone, so destroying the service does not
		// mark a save in progress as cancelled. A busy expander is always cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The action strings compared here include ".Audio179502" after the package, as
			// getActionPrefix builds them. The extra keys use ".PlaylistManager" without it, so the two
			// naming schemes must not be mixed.
			if (("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME");
				// Intents that lack this extra get a one-day limit; createLoadIntent always sends
				// 0, which skips the age check.
				final long maxDelayInMS = intent.getLongExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxDelayInMS);
					
					// A cancel from any of the three sources turns the job into CANCELLED_LOADING
					// with an ERROR broadcast, even if a playlist was read.
					if(cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()) ) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}

					if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.broadcast.PLAYLIST_LOADED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = loadedPlaylist;
							finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME", filename);
							finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
						return;
					}

					Intent finishedIntent = new Intent();
					finishedIntent.setAction("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// When the load returns null, loadPlaylist has already set the reason, such as
					// STALE, NOT_FOUND or ERROR_LOADING, and this extra passes it on.
					finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.STATUS", this.status.name());
					finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(finishedIntent);
					
					return;
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist resultPlaylist = null;
				
				if(originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					
					// Each resource id defaults to 0 when the extra is missing.
					int resFiles = intent.getIntExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILES_RES_ID", 0);
					int resTitles = intent.getIntExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					int resDescriptions = intent.getIntExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resTrackTypes = intent.getIntExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String optionalFilenameToSave = intent.getStringExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off here. A missing filename with the flag
					// set still reaches savePlaylist, which then sends ERROR_SAVING after the
					// EXPANDED broadcast.
					boolean saveAfterExpanding = "".equals(optionalFilenameToSave) ? false : intent.getBooleanExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This checks for a cancel before any resource arrays are read.
					if(cancelled) {
						// Cancelled right away
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if(originalPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if(expander != null) {
								String[] files = res.getStringArray(resFiles);
								String[] titles = res.getStringArray(resTitles);
								String[] descriptions = res.getStringArray(resDescriptions);
								String[] trackTypes = res.getStringArray(resTrackTypes);

								// The expander starts from the current playlist's title, description, author and artwork, and the
								// resource arrays are expanded into its tracks.
								expander.title = originalPlaylist.title;
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								
								resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand wins over a built result, so CANCELLED_EXPANDING is
					// reported and currentPlaylist stays unchanged.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					if(resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(resultPlaylist);
						
						if(resultPlaylist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
						
						if(saveAfterExpanding) {
							// When a save follows, the stored status goes from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(resultPlaylist, optionalFilenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.action.SAVE").equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
				
			} else if (("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxDelayInMS) {
		Playlist resultPlaylist = null;
		
		// The field is replaced before each load, so a CANCEL that arrives during the load reaches
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The start time is taken before load, so the time spent reading does not count
				// toward the age.
				long loadingStartedMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null with the status still LOADING, and
				// onHandleIntent then reports CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// This is measured from when loading started. For example, a start at 1,000,000
				// with timestamp 900,000 gives an age of 100,000 ms. A negative age means the
				// file is dated in the future.
				long ageMS = loadingStartedMillis - loader.timestamp;
				// With a one-day limit of 86,400,000 ms, an age of 100,000 passes and an age of
				// 90,000,000 gives STALE. A limit of 0 skips this test entirely.
				if(maxDelayInMS > 0 && (ageMS < 0 || ageMS > maxDelayInMS)) {
					// older than the allowed age (or dated in the future)
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
				
				resultPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(resultPlaylist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String optionalFilenameToSave) {
		if(playlistToSave == null || optionalFilenameToSave == null || "".equals(optionalFilenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(optionalFilenameToSave, null);
			return;
		}

		// This is set again because the EXPAND path arrives with EXPANDED, and onDestroy relies on
		// SAVING to leave the loader alone.
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field now refers to the saving loader, so a CANCEL in onStartCommand marks
		// this one.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if(loader == null) {
			return;
		}
		
		try {
			loader.save(this, optionalFilenameToSave);
			setStatus(PlaylistStatus.SAVED);
			
			Intent finishedIntent = new Intent();
			finishedIntent.setAction("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.broadcast.PLAYLIST_SAVED");
			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME", optionalFilenameToSave);
			broadcastManager.sendBroadcast(finishedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(optionalFilenameToSave, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, while the preference is what getStatus
		// reads.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would only see CANCEL after the current job ends, so the flags are
			// set here to reach the running job.
			if(("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.action.CANCEL").equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}			
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction("com.mivorio.dev531164.app638277" + ".Audio179502.PlaylistManager.broadcast.ERROR");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field, so callers must call setStatus before this. Filename
		// and playlist id are added only when they are non-null.
		finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.FILENAME", filename);
		}
		if(originalPlaylistId != null) {
			finishedIntent.putExtra("com.mivorio.dev531164.app638277" + ".PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
		}
		
		broadcastManager.sendBroadcast(finishedIntent);
	}
}
