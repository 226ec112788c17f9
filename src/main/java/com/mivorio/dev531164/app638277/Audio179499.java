/*
 * Runs an Android screen that lists one playlist of audio tracks and offers playback, seek,
 * shuffle, repeat, share, download, track-info and set-as-sound actions for them. In onStart it
 * binds to AudioService, which does the playback, and to AudioCacheService, which keeps offline
 * copies, and it registers local receivers for broadcasts from the player, the playlist manager
 * and the ringtone service; onStop undoes all of this. The playlist comes from one of two paths.
 * It is built directly from resource arrays, or it is loaded or expanded by
 * Audio179499_PlaylistManager, which hands it back through its static current playlist and a
 * broadcast. Shuffle and repeat choices are kept in SharedPreferences and pushed to both the local
 * playlist and the service's playlist. Several flows stretch across permission dialogs, the system
 * settings screen or background tasks, and they carry their state in fields.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio179499 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Turns the player service's broadcasts into changes to the controls and the list. It is
	 * registered on the LocalBroadcastManager in onStart and removed in onStop, so it runs only
	 * while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
			// Broadcasts are dropped whenever the service is bound to another playlist, or to
			// none. This includes position and text updates, so the controls only ever show this
			// screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
	
				// The STATE extra must hold the exact name of a PlayerState constant. Enum.valueOf
				// throws on a missing or unknown name, and nothing here catches it.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// A new track is starting. The title is taken from the service, the pause button
				// is shown, any blinking stops and the time resets to 0:00 until the first
				// position broadcast arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// updateProgressUi reads the duration and position again and posts
					// progressUpdater, which keeps the seek bar moving about once a second while
					// the service plays.
					updateProgressUi();
					updatePlayPauseButtons(true);
					resetBlink();
	
					break;
				case Paused:
					// While paused, the current-time label blinks until resetBlink runs on the
					// next state change, or until onStop stops the blinker.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlink();
					// The title is blanked only when it isn't already the no-track placeholder, so
					// an existing placeholder stays on screen after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}	
				// The list is redrawn after every state change so its rows can show the new state.
				// recyclerView must be non-null here, which onCreate guarantees once it has run.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
					
			} else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))  {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar's maximum, which
					// updateProgressUi takes from getDuration. A missing extra jumps the bar to 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no-track placeholder. If the service has stopped
				// and the title is not that placeholder, the title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == 
						AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}
	
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles the results of the playlist manager's load, expand, save and error actions. The
	 * loaded playlist is not sent in the intent: it is read from
	 * Audio179499_PlaylistManager.getCurrentPlaylist(), which must be set before the broadcast
	 * goes out.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				boolean wasPlayingThisPlaylist;
			
				// This is worked out before the playlist field is replaced, because it compares
				// the service's playlist with the old one. It is also true when the service holds
				// no playlist at all.
				wasPlayingThisPlaylist = ((audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The modes come from preferences, not from the loaded file, so they override
				// whatever modes were saved with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179499_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// playlistAssign carries the service's current track index over to the new
					// instance and hands that instance to the service, before the adapter is
					// pointed at it.
					playlistAssign(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is saved straight back through the manager, with
					// the modes taken from preferences.
					savePlaylist();
					
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateProgressUi();
					
					// onStop stops the blinker, so when the service turns out to be paused on this
					// playlist after a load, blinking has to be started again here.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					} 
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that nothing was loaded, an expansion from the resource
				// arrays is requested. Its result comes back to this receiver as PLAYLIST_EXPANDED
				// or as an ERROR broadcast.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was refreshed. We need to simulate the loading of a playlist
				// but we already have a playlist in memory so we don't need to load again.
				boolean wasPlayingThisPlaylist = ((audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Works like PLAYLIST_LOADED, but there is no savePlaylist call here.
				// expandPlaylist already asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179499_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					playlistAssign(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					} 
				}
				// The refresh animation started by expandPlaylist ends here even when the manager
				// returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the PlaylistManager.extra prefix, while the broadcast
				// actions use the Audio179499.PlaylistManager prefix. Senders must use exactly
				// these names.
				String statusText = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a status name that PlaylistStatus does not define. Only
					// ERROR_EXPANDING has an effect: it ends the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	
	}
	
	/**
	 * Replaced in every onStart by the value PodcastPreferences holds for this context.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A static field shared by every instance of this activity; shouldShowAds asks it about the
	 * "none" key.
	 */
	private static MivorioActivity.ActivityHelper permissionGate = new MivorioActivity.ActivityHelper();
	
	private LocalBroadcastManager broadcastManager;
	
	private static boolean firstRun = true;
	/**
	 * Set when bindService is called for the player, so a second bind is not started while the
	 * first connection is still pending. onStop clears it only if the connection had come up.
	 */
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * The text last passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no-track placeholder in several places to decide whether a title may be replaced.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1 and is passed to TrackLabels.getLabel when no share title could be built.
	 */
	int selectedIndex = -1;
	
	/**
	 * Brings the cache service's records for every playlist item in line with the files on disk
	 * and with what the service is playing, on a worker thread. onPostExecute refreshes the list
	 * when anything changed. The activity field must be set before execute, and playlist and
	 * cacheService are read through it from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask { 
		Audio179499 activity;
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Starts as AudioItem.empty() so that matches() always gets an item, even when the
			// service is not playing this playlist.
			AudioItem current = AudioItem.empty();
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				
				// Both policy flags are read once per run, so a change made during the run only
				// takes effect on the next run.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playingThisPlaylist) {
						current = activity.audioService.getCurrentItem();
					} 		
					int size = activity.playlist.size();
					for (int x = 0; x < size; x++) {
						// The task checks for cancellation before each item; onStop cancels the
						// task with interruption, which ends the loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(x);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsCurrent = audioItem.matches(current);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists;
									// When caching is disabled the file counts as missing, so
									// every flagged item loses its cached flag on this run.
									if (cacheEnabled) {
										fileExists = activity.cacheService != null 
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									// An item in the DOWNLOADED state that is not flagged gets its
									// flag back if the file exists; otherwise its state drops to
									// NONE. Both paths count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists;
										if (cacheEnabled) {
											fileExists = activity.cacheService != null 
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										} else {
											fileExists = false;
										}
										if (fileExists) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is downloaded only when auto-download is on and
								// the item is downloadable and not a live stream. Other queued
								// items stay queued.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { 
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !itemIsCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. In any other state, continue
							// skips the update and leaves changed as it was.
							if (playingThisPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) { 
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player there is no current item, so only the cached-flag and
					// file checks run. No downloads start and no playback states change.
					int size = activity.playlist.size();
					for (int x = 0; x < size; x++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(x);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists;
									if (cacheEnabled) {
										fileExists = activity.cacheService != null 
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists;
										if (cacheEnabled) {
											fileExists = activity.cacheService != null 
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										} else {
											fileExists = false;
										}
										if (fileExists) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								
							}
							
						}
					}
					
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			// AsyncTask is used as a raw type here, so the result is a boxed Boolean that
			// onPostExecute casts back.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when at least one cache record was changed during the run.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	private AudioService audioService;

	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The binder must be a ServiceBinder whose serviceRef still points at an AudioCacheService;
	 * the cast fails on any other binder, and a cleared reference leaves cacheService null before
	 * switchFile is called.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice) {
			
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
			cacheBound = true;
			// Two fixed file names are used, one for switchFile and one for requestLoad, and the
			// switch is made before the load request.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179499_cache.dat");
			
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the reference to playlistLoadTask.
			playlistLoadTask = null;
		}
		
	};
		
	private SetRingtoneReceiver ringtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * On connection it stores the service, updates the controls, reconciles the two playlists and
	 * performs any pending auto-play. The binder must be a ServiceBinder that still refers to an
	 * AudioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			
			audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			} 
			
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				// An empty service takes this playlist with auto-resume off, so binding alone
				// never starts playback.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Use the playlist the audio service already holds
					playlist = audioServicePlaylist;
					
					// The service's own instance is adopted as the playlist, so the list, the
					// index and the shuffle order stay shared with what is playing.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// autoPlayTrack comes from the launch intent. For example, with AutoPlayTrack=3
				// and a stopped service, track 3 starts; if the service is paused on this same
				// playlist, nothing starts. In both cases the request is cleared so it runs at
				// most once.
				if (autoPlayTrack >= 0) {
					boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
						startTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					startTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
		
	};
	/**
	 * Menu switches. Ringtone, notification and alarm entries start off and sharing starts on;
	 * both onCreateItemContextMenu and onContextItemSelected check these before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean shareActionVisible = true;
	
	// Toggles the current time label while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn flips on every tick, so the label alternates between visible and
				// invisible; Blinker decides how often the tick runs.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	
	/**
	 * Moves the seek bar to the service's position and posts itself again after 1000 ms for as
	 * long as the service reports it is playing. A pause or stop ends the loop because nothing
	 * posts it again. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Decides how the playlist is obtained: through the manager's load and expand services when
	 * true, or built in place from resources when false. onRestart and onStop act only when it is
	 * true.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	private CacheBinding playlistLoadTask;
	
	private boolean pendingAutoPlay;
	/**
	 * The index of the track to auto-play once both the playlist and the service are ready; -1
	 * means none. It is consumed by onServiceConnected or refreshList, whichever runs first with
	 * both present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu replays it later.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	
	/**
	 * The track-info dialog's state, from here through trackInfoScrollY, is kept in the saved
	 * instance state so the dialog and a pending lookup survive recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with stream URLs by isNewBadHtml; a match skips the live-stream metadata fetch.
	 * Being volatile, a write from any thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared in
	 * onPause.
	 */
	private boolean activityRetained;
	
	/**
	 * Hands a newly loaded playlist to the service and keeps the playing position. If the
	 * service's playlist is a different playlist altogether, it returns without touching the
	 * service. Otherwise the playing index is carried over: for example, if the service plays an
	 * item that sits at index 2 in the new list, the new list's index becomes 2. The match is
	 * tried by item first and by URI second. If no match is found the index stays where it was.
	 */
	private void playlistAssign(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// this.playlist is compared here. Both callers in this class have already set it
				// to the argument before calling.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is reused only if it still points at the item the
					// service reports as current; otherwise the item is searched for in the new
					// list.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = playlist.indexOf(playingItem);
							if (index == -1) {
								index = playlist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so that savePosition later stores the real player
				// state with the current index.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the share text as the track title plus any artist, album and year in parentheses. For
	 * example, title Song, artist A, year 1999 and no album give "Song (A, 1999)". A URL-backed
	 * item also gets " " and its URI appended. An item without a title gives its URI alone, and a
	 * null item gives an empty name. The result is always passed through the listening_to format
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String metadata = "";
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					metadata += " (";
					if (haveArtist) {
						
						metadata += artist;
						if (haveAlbum) {
							metadata += ", " + album;
						}
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveAlbum) {
						metadata += album;
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveYear) {
						metadata += year;
					}
					metadata += ")";
				}
				String withMetadata = item.title + metadata;
				String streamTitle = item.uri;
				if (item.hasUrl()) {
					if (withMetadata.length() > 0) {
						withMetadata += " " ;
					}
					withMetadata += streamTitle;
				}
				title = withMetadata;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
			
		}
		return getString(R.string.listening_to, title);		
	}
	
	@Override
	protected final void applyColors(int primary, int accent) {
		// A primary colour of -1 leaves the controls' background unchanged. The accent is passed
		// on to applyThemeColors, where -1 means the colour is resolved from the toolbar theme.
		if (primary != -1) {
			layoutBackgroundColor = primary;
			LinearLayout layout = (LinearLayout)  findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(layoutBackgroundColor);
			}
		}
			
		applyThemeColors(accent);
		
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedTrack) {
		
		// Each entry's group id picks the action in onContextItemSelected and its item id carries
		// the track index. Invalid indices produce an empty menu. The ringtone entry also needs a
		// phone radio.
		if (playlist != null && playlist.isValidIndex(selectedTrack)) {
			AudioItem audioItem = playlist.getItem(selectedTrack);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, selectedTrack, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position goes to startTrack, which depends on
		// the adapter to reject indices that are out of range.
		if (position < 0) {
			return;
		}
		startTrack(position);
		
		getAnalyticsEvent();
		getString(R.string.Audio179499_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179499");
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio179499_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return permissionGate.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 belongs to the system write-settings screen opened by
		// requestSettingsPermission. If write access was granted, the pending set-as-sound request
		// continues with the storage check; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private int lastRotation = -1;

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the playlist to the service and asks it, by intent, to start the
				// playlist's current index. With no playlist, a null playlist and index 0 are
				// sent.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
	
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getAnalyticsEvent();
				getString(R.string.Audio179499_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179499");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they just move the local index and redraw the list, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
	
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent stopIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Sequential turns shuffle on, and any other mode switches back to sequential, so two
			// taps return to the starting mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap moves repeat one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back
			// to OFF, and shows a toast for the new mode.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id selects the action. Items without a
		// track index (-1) and unknown groups go to the superclass. Handled groups return true.
		int trackIndex = item.getItemId();
		Intent intent;
		AudioItem audioItem;
		
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		
		switch (groupId) {
			case 1:
				// Setting a sound needs system write-settings access first; setSoundWithPermission
				// then checks storage permission. Without write access, the user is sent to the
				// settings screen and the request waits in the pending fields.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
				}
				
				break;
			case 4:
				intent = null;
				if (shareMenuEnabled) {
					String title = "";
					if (playlist != null) {
						
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								// Falls back to a label from TrackLabels when the built share text
								// is empty.
								title = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
							}
							
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item must be stored before showDialog(3), because onPrepareDialog
						// reads pendingTrackInfoItem to start the lookup while the progress dialog
						// is shown.
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a track and then plays it. The PLAY intent for the track carries the
			// playlist id, the manager's action prefix, the title and a pending intent to reload
			// the playlist. It is wrapped in an immutable PendingIntent and handed to the cache
			// service for when the download finishes. Live streams and items that can't be
			// downloaded are skipped without a message.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							boolean liveStream = selectedItem.type.isLiveStream();
							if (!liveStream) {
								// Each pending intent gets a fresh request code from IdGenerator.
								// PendingIntents with the same intent and the same code are
								// treated as one, so reused codes could make two downloads share
								// the same extras.
								int requestId = IdGenerator.next();
								
								Playlist callbackPlaylist = playlist;
								String autoPlayTrackTitle = selectedItem.title;
								Intent autoPlayIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
										null, this, AudioService.class);
								autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
								autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
								if (callbackPlaylist != null) {
									autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", callbackPlaylist.id);
								}
								autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179499_PlaylistManager.getActionPrefix());
								if (autoPlayTrackTitle != null && !autoPlayTrackTitle.isEmpty()) {
									autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", autoPlayTrackTitle);
								}
								
								Intent playlistLoadIntent = Audio179499_PlaylistManager.createLoadIntent(this,
									"Audio179499_playlist.json");
								autoPlayIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent autoPlayPending = PendingIntent.getService(this,
									requestId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
								if (autoPlayPending != null) {
									
									// When the cache service is bound it is called directly.
									// Otherwise the same request is sent as a DOWNLOAD intent,
									// which starts the service.
									if (cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, autoPlayPending);
									} else {
										intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
									    		getApplicationContext(), AudioCacheService.class);
								    	intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", selectedItem.uri);
								    	intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
								    	intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoPlayPending);
								    	
								    	startService(intent);
				
									}
									
									getAnalyticsEvent();
									getString(R.string.Audio179499_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio179499");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									// If no pending intent could be created, the user is told and
									// no download starts.
									return true;
								}
							}
						}
	
					}
				}
				
				break;
			// Downloads without auto-play. The inner break leaves the switch early for
			// downloadable non-live items, and the method still returns true.
			case 12:
				
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null) {
					
						if (audioItem.isDownloadable()) {
							boolean liveStream = audioItem.type.isLiveStream();
							if (!liveStream) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
								} else {
									intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
								    		getApplicationContext(), AudioCacheService.class);
											
							    	intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							    	intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
									startService(intent);
				
								}
								break;
							}
						} 
					}
				} 
		
				break;
			case 13:
				
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// fallback intent.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				startTrack(trackIndex);
				
				getAnalyticsEvent();
				getString(R.string.Audio179499_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179499");
				
				break;
			case 16:
				
				// Pause applies only to the service's current track of this playlist. For any
				// other track the action does nothing and still returns true.
				if (audioService != null && playlist != null &&
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				} 
				break;
			case 17:
				
				if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				} 
				break;
			case 18:
				
					// For the current track, playback seeks back to 0 and the saved progress
					// resets. For other tracks only the cache service's saved progress resets, and
					// only if it is bound. The list is redrawn whenever something was reset.
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUri(trackIndex), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUri(trackIndex), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				break;
			case 19:

				// Deletes the cached copy, either through the bound service or by sending it a
				// DELETE intent.
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							
						} else {
							intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
						    		getApplicationContext(), AudioCacheService.class);
							
					    	intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(intent);
		
						}
					}
				} 
				break;
			default:
				
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio179499_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the ids inside music_controls, which the button lookups
			// below rely on.
			stub.setInflatedId(View.NO_ID);
			// The controls are inflated from the stub once. A stub that is already gone on a
			// recreated view leaves stub null, and this block is skipped.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// R.id.recycler must be in the audio_main layout; recyclerView is used here and in several
		// later methods without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			
			// restoringTrackInfo is true when the dialog was showing or a lookup was in progress.
			// It changes the max age of the playlist load below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html" and "StartProgressWhenActionReady", which holds refreshInProgress.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// A launch intent without the AutoPlayTrack extra yields -1, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} 
		pendingAutoPlay = false;
		
		// While the manager is already loading or expanding, no second load is started; its broadcast will
		// deliver the playlist.
		if (!Audio179499_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist needs the manager is decided from the track types and track
			// files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179499_track_types, R.array.Audio179499_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, on a normal start and 0
				// while the track-info dialog is being restored. It is passed to the manager as
				// MAX_AGE_MILLISECS.
				requestPlaylistLoad(
						!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// When the playlist does not need expanding, it is built at once from the track
				// files, titles, descriptions and types, with the saved modes, and shown without
				// involving the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179499/playlist_638277_531164_179499";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio179499_track_files,
						R.array.Audio179499_track_titles, R.array.Audio179499_track_descriptions,
						R.array.Audio179499_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
			
		} else {
			// A first launch works out the expandable flag again. A recreated activity keeps the
			// restored flags, since the manager's pending broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio179499_track_types, R.array.Audio179499_track_files);
			}
			if (Audio179499_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
			 
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// An opaque white accent is passed, not -1, so applyThemeColors skips the theme lookup for
		// the accent.
		applyThemeColors(0xFFFFFFFF);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		
		case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it in and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both the OK button and cancelling clear showingTrackInfo, so the
							// dialog isn't restored after recreation.
							showingTrackInfo = false;
						}
					
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
			} 
		case 3:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes dialog 3, so
			// the next lookup gets a fresh dialog. The cleanup only runs while a task is set.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
				
			});
			return dlg;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// The track-info lookup is cancelled and the service reference dropped; onStop has already
		// unbound by this point in the lifecycle.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true. The shuffle items clear it so the superclass sees them too, and the
		// repeat items clear it only when there is no playlist.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
	
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it once
			// the expanded playlist arrives.
			savePosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio179499_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio179499");
			Analytics.trackEvent("Audio", "Refresh", null);

			break;
		case R.id.share:
			String title = "";

			// The share text uses the service's current track whenever the service has one,
			// whatever playlist that track belongs to. A URL-backed item appends its URI after the
			// text.
			boolean isPlayingThisPlaylist = audioService != null && audioService.hasTrack();
			if (isPlayingThisPlaylist) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += shareItem.uri;
				} 
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
			}

			Intent intent = new Intent(
					Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					title);
			startActivity(intent);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list's scroll position, the player state and the current index to the
		// activity's preferences each time the screen is paused.
		savePosition();
		activityRetained = false;
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
						getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; an immediate scrollTo would be limited to the old content
							// height.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			
		} else if (id == 3) {
			// For dialog 3, one of three lookups starts. For live streams, MetadataTask runs
			// unless the URL equals lastBadHtml, in which case empty metadata is shown at once.
			// Assets are read by AssetInfoTask, and other items by RemoteInfoTask. Each result
			// reaches the activity through a listener that gets the activity and the item.
			final AudioItem item = pendingTrackInfoItem;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// Live streams need their track info fetched from the stream server
						pendingTrackInfoItem = item;
						MetadataTask task = new MetadataTask(new TrackInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					if (item.isAsset()) {
						
						AssetInfoTask task = new AssetInfoTask(new Audio179499MetadataListener(this, item));
						trackInfoTask = task;
						
						try {
							String path = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								// Asset paths are relative to the playlist's folder; for example,
								// folder music and uri a.mp3 open "music/a.mp3". A null or empty
								// folder uses the URI alone.
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset can't be opened, the pending state is cleared and an
							// error runnable is posted, so the progress dialog isn't left waiting.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio179499ErrorRunnable(this, item));
							}
						}
					} else {
						
						RemoteInfoTask task = new RemoteInfoTask(new Audio179499MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					
				}
			} else {
				// A missing item, for example after recreation without saved state, posts the
				// failure handler instead of starting a lookup.
				if (handler != null) {
					handler.post(new TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes, which are
		// read from preferences each time the menu is prepared.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					item = submenu.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					item = submenu.findItem(R.id.repeat_mode_single);
					break;
				default:
					item = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(	int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the menu type 1, 2 or 3 that setSoundWithPermission used, and it
		// maps to the ringtone, notification or alarm sound type. The pending fields are cleared
		// afterwards for every request code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only playlists managed by the manager are refreshed here. EXPANDED status triggers a new
		// expansion, SAVED triggers a load with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio179499_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The scroll position is read from the live
		// dialog view only while the dialog is showing; otherwise the last known value is kept.
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			
			// The player is bound with the START action intent; BIND_AUTO_CREATE creates the
			// service if it isn't running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {	
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {	
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {	
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver( 
						playlistReceiver, filter);
			}
		} 
		updateProgressUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saving is skipped while the manager is already saving or expanding, and an expansion
		// saves its own result.
		if (playlistExpandable && !Audio179499_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again later; updateProgressUi looks
		// up the seek bar again on every call.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		stopRefreshAnimation();
		
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	private void refreshList() {
		
		if (recyclerView == null) {
			
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, (R.layout.audio_list_row_audio179499)));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
			
		}
		SharedPreferences layoutPrefs = getPreferences(MODE_PRIVATE);
		if (layoutPrefs != null) {
			int firstVisible = layoutPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					startTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
		
			} else if (pendingAutoPlay) {
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					startTrack(0);
				}
			} else {
				// Nothing to auto-play, so the pending flag is left as it is.
				return;
			}
			pendingAutoPlay = false;
		
		}
		
	}	
	
	private SharedPreferences getPrefs() {
		// The named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// per-activity preferences that savePosition uses.
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// A saved value always wins, and a missing one gives OFF, so the playlist and service
		// fallbacks apply only when no preferences object is returned. valueOf throws if the
		// stored name is no longer a RepeatMode constant.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String savedModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Works the same way as getRepeatMode, with SEQUENTIAL as the default and the
		// PLAYLIST_MODE key.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String savedModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the max age on. The reply
	 * is expected as one of the broadcasts PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent playlistLoadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.action.LOAD", null, this,
				Audio179499_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				"Audio179499_playlist.json");
		playlistLoadIntent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistLoadIntent);

	}

	private void savePosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when the list is empty or no row is fully visible, is
			// stored as 0.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences layoutPrefs = getPreferences(MODE_PRIVATE);
			if (layoutPrefs != null) {
				SharedPreferences.Editor editor = layoutPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// playlist.playerState must be non-null here, or name() throws.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the pause
					// finishes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, saves the choice and shows a toast if one was given. The service's list is
	 * reshuffled only if its order differs from the local one. When both are the same instance,
	 * for example after onServiceConnected adopted it, the single shuffle done locally is enough.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !current.hasSameOrder(playlist) : true)) {
				current.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode reaches the service through setRepeatMode and the local playlist through its
		// field, so each keeps the choice even while the other is absent.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * Sets the manager's current playlist from an expander configured with the same path, source,
	 * modes and class name that onCreate uses. It then sends EXPAND with the resource array ids,
	 * the file name and a request to save afterwards. The spinner starts here and stops on
	 * PLAYLIST_EXPANDED or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio179499_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179499/playlist_638277_531164_179499";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio179499_PlaylistManager.setCurrentPlaylist(
			expander.build());

		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179499_track_files);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179499_track_titles);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179499_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179499_track_types);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179499_playlist.json");

		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// The action view is collapsed only if the menu item exists; the pending flag is
			// always cleared.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Sets the playlist's index before the adapter lookup. It then hands the playlist to the
	 * service and asks it to play that index. If the adapter has no item at the index, nothing is
	 * sent. Without a bound service nothing plays, because audioService is null.
	 */
	private void startTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (audioItem != null) {
			
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
	
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
				
				startService(playIntent);
		
				// The title view is dropped so setTrackTitle looks it up again on its next call.
				trackTitleView = null;
		
				// If the connection is gone, the play intent is reused to bind again, and
				// onServiceConnected refreshes the controls. Otherwise they refresh at once.
				if (!serviceBound) {
					bindRequested = true;
					
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
					
				} else {
					updateProgressUi();
		
				}
			} 
	
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// Identity is decided by isSamePlaylist, not by object reference, so a reloaded copy of
		// the same playlist still counts.
		return audioService != null && playlist != null &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * The manager reads the playlist to save from its static current playlist, so
	 * setCurrentPlaylist must run before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent playlistLoadIntent = new Intent(
				"com.mivorio.dev531164.app638277.Audio179499.PlaylistManager.action.SAVE", null, this,
				Audio179499_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				"Audio179499_playlist.json");
		Audio179499_PlaylistManager.setCurrentPlaylist(
				playlist);
		
		startService(playlistLoadIntent);
	}
	
	/**
	 * The label is looked up once and then cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * One Toast is reused, so rapid mode toggles replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * A value of -1 takes the accent from the toolbar theme's text colour; any other value is used
	 * as the accent directly. toolbarTint is the theme's secondary colour derived from the accent,
	 * or the accent itself when no toolbar theme is set. The transport buttons and time labels use
	 * the accent, and the shuffle and repeat buttons use toolbarTint.
	 */
	private void applyThemeColors(int colorOverride) {
		if (colorOverride == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = colorOverride;
		}
		
		toolbarTint = accentColor;	
		
		int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (index != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, index),
					accentColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
			shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
			repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
        
        TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Looks up the seek bar again and fills the controls from the service when it plays this
	 * playlist. Otherwise it disables the bar and resets everything to zero and the no-track
	 * title.
	 */
	private void updateProgressUi() {	
		
		int pos;
		int duration;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// title is set or the placeholder is showing, so an error message that is on
					// screen stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						
						setTrackTitle(audioService.getNowPlayingText());
					}
					pos = audioService.getPosition();
					
					if (pos != -1) {
						
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
		
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Each call while playing posts another progressUpdater tick, 1000 ms later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on every call. A drag seeks only while the service
				// plays this playlist, but the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							
							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}
							
							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
							
							@Override
							public final void onProgressChanged(
									SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
								
							}
						});
				
				updatePlayPauseButtons(audioService.isPlaying());
				
			} else {
				
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
								
				// With no track from this playlist, the rows are redrawn so they lose any playing
				// marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					
					adapter.notifyDataSetChanged();
				}
				
			} 
		}	
		
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The label is made visible only if it was already looked up, so blinking never leaves it
	 * hidden.
	 */
	private void resetBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * OFF and ALL_TRACKS both use the plain repeat icon and ONE_TRACK uses the repeat-one icon.
	 * OFF is tinted with toolbarTint, while the two active modes are tinted with the accent by the
	 * final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if (indicator != null) {
	        int color;
	        switch (repeat) {
	        case OFF:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            color = toolbarTint;
	            break;
	        case ONE_TRACK:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            color = accentColor;
	            break;
	        case ALL_TRACKS:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	        	color = accentColor;
	        	break;
	        default:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	            return;
	        }
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffle keeps whatever icon is already shown and only changes its tint: accent when on,
	 * toolbarTint when sequential.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
	        int color;
	        switch (mode) {
	        case SEQUENTIAL:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            color = toolbarTint;
	            break;
	        case SHUFFLE:
	        	color = accentColor;
	            break;
	        default:
	            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		        return;
	        }
	        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * These hold a set-as-sound request across permission dialogs and the settings screen.
	 * pendingSoundType is the menu type 1 to 3, not a RingtoneManager constant, and -1 means no
	 * request is waiting.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Needs mounted external storage, refuses live streams and refuses ringtones on devices
	 * without a phone radio. It then sends the item, its folder and the RingtoneManager type to
	 * SetRingtoneService. Results come back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(final int trackIndex,
			final int soundType) {
		String externalState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
					.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneRadio()
						&& soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this,
						SetRingtoneService.class);
				setRingtoneIntent.putExtra(
						"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra(
						"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra(
						"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType) {
		int titleRes;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			titleRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleRes = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleRes = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(titleRes);
	}

	/**
	 * With a menu item present, the action view is expanded and nothing is left pending. Without
	 * one, refreshInProgress is set so onCreateOptionsMenu can start the animation once the item
	 * exists.
	 */
	private void startRefreshAnimation() {
		boolean animate;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			animate = false;
		} else {
			animate = true;
		}
		refreshInProgress = animate;
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonsSwitched;

		if (playing && isPlayingThisPlaylist()) {
			buttonsSwitched = true;
		} else {
			buttonsSwitched = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(buttonsSwitched ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(buttonsSwitched ? View.VISIBLE
					: View.GONE);
		}
	}

	private boolean canWriteSettings() {
		// Write-settings access is a special permission only from API 23 on; earlier versions
		// count as always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	// menuType is 1 (ringtone), 2 (notification) or 3 (alarm); it also serves as the permission request code
	private void setSoundWithPermission(int menuType, int trackIndex) {
		pendingSoundType = menuType;
		pendingTrackIndex = trackIndex;
		// WRITE_EXTERNAL_STORAGE is checked here. When the system suggests a rationale, a confirm
		// dialog comes first; otherwise the request is made directly. The menu type doubles as the
		// request code, which onRequestPermissionsResult maps back.
		String permissionToCheck = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String message;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				permissionToCheck);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permissionToCheck)) {
				message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio179499.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingSoundType);
									break;
								default:
									// Any button other than OK, and cancelling, drop the pending
									// request.
									pendingSoundType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						menuType);

			}
		} else {
			// With permission already granted, the sound is set at once and the pending fields are
			// cleared.
			switch (menuType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user to confirm. On OK it opens the system write-settings
	 * page for this package with request code 50, which onActivityResult handles.
	 */
	private void requestSettingsPermission(int menuType, int trackIndex) {
		pendingSoundType = menuType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
							startActivityForResult(intent,
									50);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * The same click listener handles both buttons, so it must tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
		// radio.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String getAnalyticsEvent() {
		// Always yields "audio_event": "Audio" lowercased, followed by "_event".
		return ("Audio".toLowerCase()) + "_event";
	}

	private Toast toast = null;
	
	private int layoutBackgroundColor;
	/**
	 * Nearly opaque white until applyThemeColors replaces it in onCreate.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	
	private boolean isNewBadHtml(String url) {
		// True for any non-null URL other than the last stream whose fetch went bad. For example,
		// if lastBadHtml holds URL x, isNewBadHtml(x) is false and the fetch is skipped. A null
		// URL is false.
		return url != null && !url.equals(lastBadHtml);
	}
	
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 result) {
		String shoutcast;
		
		// empty() is compared by reference, so only that shared instance counts as no result.
		if (result != null && result != TrackMetadata2.empty()) {
			
			String newline = System.getProperty("line.separator");
			
			if (result.getSongTitle().length() > 0) {
				// With a song title the dialog title has two lines; for example "Track" and song
				// "Live" give "Track", a blank line, then "Live".
				trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines of stream details, each ending with the platform line separator except
			// the last: status, current and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those rows, and the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending lookup at once. The dialog change is posted to the main thread, so
	 * listeners can call this from a worker thread. There the progress dialog is removed, the
	 * fields are filled, the scroll is reset and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		// Puts the track-info dialog back at the top the next time its description is shown.
		trackInfoScrollY = 0;
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view is found, so saved state and the
		// placeholder checks always see the latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}	
	}
	
}
