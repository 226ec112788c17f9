/*
 * Drives an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * sends play, pause, stop, seek and skip requests to AudioService as intents. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them. The receivers update the title, seek bar, buttons and rows
 * from the service's state and from the playlist manager's load, expand and error results.
 * Handlers test isPlaylistCurrent and hand the playlist field to the service with setPlaylist
 * before playing. Track info runs through dialog 3, a progress dialog while a lookup runs, and
 * dialog 2, the result.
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
import android.graphics.drawable.Drawable;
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

public class Audio179526 extends MivorioActivity implements View.OnClickListener,
								PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	/**
	 * Applies the player service's local broadcasts to the controls. Every broadcast is dropped
	 * while the service holds a different playlist, so another screen's playback never moves this
	 * screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Audio179526.this.isPlaylistCurrent())
				return;
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException when the state string names no
				// PlayerState constant, and NullPointerException when the extra is missing.
				switch (AudioService.PlayerState.valueOf(state))
				{
					// A new track is loading: its title is shown, pause replaces play, any pause
					// blinking stops and the position resets to 0:00 before playback reports
					// progress.
					case Preparing:
						if (Audio179526.this.audioService != null)
							Audio179526.this.setTrackTitle(Audio179526.this.audioService.getNowPlayingText());
				
						Audio179526.this.updatePlayPauseButtons(true);
					
						Audio179526.this.stopBlinking();
		
						if (Audio179526.this.seekBar != null)
							Audio179526.this.seekBar.setProgress(0);
				
						Audio179526.this.setCurrentTimeText("0:00");
					
						break;
					
					// The seek bar is looked up again here because onStop drops the cached
					// reference. The title is blanked unless it currently shows the no-track text,
					// so that message survives a stop.
					case Stopped:
					{
						if (Audio179526.this.seekBar == null)
							Audio179526.this.seekBar = (SeekBar) Audio179526.this.findViewById(R.id.seekbar);
						if (Audio179526.this.seekBar != null)
							Audio179526.this.seekBar.setProgress(0);
				
						Audio179526.this.setCurrentTimeText("0:00");
					
						Audio179526.this.updatePlayPauseButtons(false);
					
						Audio179526.this.stopBlinking();
						
						if (Audio179526.this.statusText != null)
						{
							if (!Audio179526.this.statusText.equals(Audio179526.this.getString(R.string.no_track)))
								Audio179526.this.setTrackTitle("");
						}
					
						break;
					}
					
					// updateControls reloads duration, position and title from the service and,
					// while it plays, schedules progressUpdater.
					case Playing:
					{
						Audio179526.this.updateControls();
					
						Audio179526.this.updatePlayPauseButtons(true);
				
						Audio179526.this.stopBlinking();
					
						break;
					}
					
					// A pause leaves the current time blinking through blinkHandler until a later
					// Preparing, Stopped or Playing state calls stopBlinking.
					case Paused:
					{
						Audio179526.this.updatePlayPauseButtons(false);
					
						Blinker blinker = Audio179526.this.blinkHandler;
						if (blinker != null)
							blinker.start();
					
						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change, whichever branch ran.
				RecyclerView.Adapter adapter = Audio179526.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			
			// The position is applied directly as the bar's progress, in the unit of getDuration,
			// which sets the bar's maximum in updateControls. This branch does not look the bar
			// up, so the update is skipped while seekBar is null.
			if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio179526.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					Audio179526.this.seekBar.setProgress(position);
					Audio179526.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			
			// An empty or missing text shows the no-track message. While the service is stopped,
			// other text becomes an empty title unless the title currently shows the no-track
			// message, the same rule the Stopped branch applies.
			if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = Audio179526.this.getString(R.string.no_track);
				}
				else if (Audio179526.this.audioService != null)
				{
					if (Audio179526.this.audioService.getState() == AudioService.PlayerState.Stopped)
						if ((Audio179526.this.statusText != null) && (!Audio179526.this.statusText.equals(Audio179526.this.getString(R.string.no_track))))
							nowPlayingText = "";
				}
				
				Audio179526.this.setTrackTitle(nowPlayingText);
				
				return;
			}
			
			// Only an ERROR broadcast enters this block, and it replaces the title with the error
			// message; TRACK_CHANGED and any other action end here with no effect.
			if ((!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
				&& ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Audio179526.this.setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
	 * current playlist, reapply the stored shuffle and repeat modes and pass it to the player
	 * service. NOT_LOADED falls back to building the playlist, SAVED needs nothing, and ERROR only
	 * ends the refresh indicator when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The flag is true when the service has no playlist or holds the same playlist as
				// the activity. It is false when no service is bound or the service plays a
				// different playlist, so it is only true with a non-null audioService, which the
				// setPlaylist call below relies on.
				boolean audioServicePlaylistIsDirty;
				if (Audio179526.this.audioService == null)
					audioServicePlaylistIsDirty = false;
				else
				{
					Playlist audioServicePlaylist = Audio179526.this.audioService.getPlaylist();
					if ((audioServicePlaylist != null) && (!audioServicePlaylist.isSamePlaylist(Audio179526.this.playlist)))
						audioServicePlaylistIsDirty = false;
					else
						audioServicePlaylistIsDirty = true;
				}
				
				Playlist.RepeatMode repeatMode = Audio179526.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio179526.this.loadShuffleMode();
				Playlist manPlaylist = Audio179526_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null)
				{
					// The manager's instance becomes the activity's playlist, and the stored
					// repeat and shuffle preferences override whatever modes the loaded copy
					// carried.
					Audio179526.this.playlist = manPlaylist;
					
					Audio179526.this.playlist.repeatMode = repeatMode;
					Audio179526.this.playlist.shuffleMode = shuffleMode;
					
					// applyLoadedPlaylist runs after the field is replaced, so its comparison
					// against the playlist field compares the service's playlist with this new
					// instance.
					Audio179526.this.applyLoadedPlaylist(Audio179526.this.playlist);
					Audio179526.this.refreshPlaylistView();
					Audio179526.this.updateShuffleIcon(Audio179526.this.loadShuffleMode());
					Audio179526.this.updateRepeatIcon(Audio179526.this.loadRepeatMode());
					// The loaded result is written back through the manager at once. The EXPANDED
					// branch below does not call this; its request already carried
					// SAVE_AFTER_EXPANDING.
					Audio179526.this.savePlaylist();
					
					if (audioServicePlaylistIsDirty)
					{
						Audio179526.this.audioService.setPlaylist(Audio179526.this.playlist);
						Audio179526.this.audioService.startPosition = 0;
					}
				
					Audio179526.this.updateControls();
				
					// Same effect as the Paused broadcast branch, for a service that is already
					// paused on this playlist when the load completes.
					if ((Audio179526.this.audioService != null) && (Audio179526.this.isPlaylistCurrent()) && (Audio179526.this.audioService.getState() == AudioService.PlayerState.Paused))
					{
						Blinker blinker = Audio179526.this.blinkHandler;
						if (blinker != null)
							blinker.start();
					}
				}
				return;
			}
			
			// No saved playlist could be used, so the playlist is built from the resource arrays
			// instead; the result is handled by the EXPANDED branch below.
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio179526.this.expandPlaylist();
				return;
			}
			
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean audioServicePlaylistIsDirty;
				if (Audio179526.this.audioService == null)
					audioServicePlaylistIsDirty = false;
				else
				{
					Playlist audioServicePlaylist = Audio179526.this.audioService.getPlaylist();
					if ((audioServicePlaylist != null) && (!audioServicePlaylist.isSamePlaylist(Audio179526.this.playlist)))
						audioServicePlaylistIsDirty = false;
					else
						audioServicePlaylistIsDirty = true;
				}
				
				Playlist.RepeatMode repeatMode = Audio179526.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio179526.this.loadShuffleMode();
				Playlist audioServicePlaylist = Audio179526_PlaylistManager.getCurrentPlaylist();
				if (audioServicePlaylist != null)
				{
					Audio179526.this.playlist = audioServicePlaylist;
					
					Audio179526.this.playlist.repeatMode = repeatMode;
					Audio179526.this.playlist.shuffleMode = shuffleMode;
					
					Audio179526.this.applyLoadedPlaylist(Audio179526.this.playlist);
					Audio179526.this.refreshPlaylistView();
					Audio179526.this.updateShuffleIcon(Audio179526.this.loadShuffleMode());
					Audio179526.this.updateRepeatIcon(Audio179526.this.loadRepeatMode());
				
					if (audioServicePlaylistIsDirty)
					{
						Audio179526.this.audioService.setPlaylist(Audio179526.this.playlist);
						Audio179526.this.audioService.startPosition = 0;
					}
				}
				
				// The refresh indicator started by expandPlaylist stops whether or not the manager
				// had a playlist to hand over.
				Audio179526.this.stopRefreshing();
				
				return;
			}
			
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				return;
			
			// A missing status ends the broadcast with no effect, and PlaylistStatus.valueOf
			// throws on a name it does not know. Of the error kinds, only ERROR_EXPANDING has a
			// visible effect: it ends the refresh indicator.
			if ("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio179526.this.stopRefreshing();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Off the main thread, reconciles the cache service's record for each playlist track with the
	 * files on disk and, when the player service is bound, with live playback. doInBackground
	 * returns a Boolean telling whether any record changed, and onPostExecute redraws the list
	 * only in that case and only when the task was not cancelled. It reads the activity through
	 * its activity field, which must be set before execute; onStop cancels the task.
	 */
	final class TrackCacheSyncTask extends AsyncTask
	{
		Audio179526 activity;
		
		@Override
		final protected Object doInBackground(Object[] params)
		{
			boolean tracksWereUpdated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both policies are read once per run, so a change made while the loop runs takes
				// effect on the next sync.
				boolean cachingEnabled = CachePolicy.isCacheEnabled();
				boolean autoCachingEnabled = CachePolicy.isAutoDownloadEnabled();
				AudioCacheService ats = activity.audioCacheService;
				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item for the current-track test. The current-track branch at the
					// end of the loop is also skipped, because serviceIsCurrent is false.
					boolean serviceIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (serviceIsCurrent)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();
					
					int offset = activity.playlist.size();
					for (int i = 0; i < offset; i++)
					{
						// Cancellation is checked before each track, so cancel(true) from onStop
						// ends the scan at the next item; records already changed stay changed.
						if (isCancelled())
							break;
						
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String trackUri = track.uri;
							boolean thisIsCurrentTrack = track.matches(currentTrack);
							// Only tracks the cache service already has a download record for are
							// checked against disk. A cached flag is cleared when caching is off,
							// when the record has no file name, or when the file no longer exists.
							if (ats.isDownloaded(trackUri))
							{
								CacheItem cacheItem = ats.getCacheItem(trackUri);
								if (cacheItem.cached)
								{
									if (cachingEnabled)
									{
										File file = null;
										String cpath = cacheItem.fileName;
										if ((cpath != null) && (cpath.length() > 0))
											file = new File(ats.getFilePath(cpath));
										if ((file == null) || (!file.exists()))
										{
											ats.setItemFlag(trackUri, false);
											tracksWereUpdated = true;
										}
									}
									else
									{
										ats.setItemFlag(trackUri, false);
										tracksWereUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record without the cached flag gets the flag
									// back when caching is on and its file exists; otherwise its
									// status falls back to NONE. This branch always reports a
									// change, even when it only sets the flag again.
									if (cachingEnabled)
									{
										File file = null;
										String cpath = cacheItem.fileName;
										if ((cpath != null) && (cpath.length() > 0))
											file = new File(ats.getFilePath(cpath));
										if ((file == null) || (!file.exists()))
											ats.setItemStatus(trackUri, CacheItem.CacheState.NONE);
										else
											ats.setItemFlag(trackUri, true);
									}
									else
										ats.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									tracksWereUpdated = true;
								}
								
								// With auto-download on, a QUEUED track starts downloading if it
								// is downloadable and not a live stream. A PLAYING or STREAMING
								// mark on any track that is not the service's current one becomes
								// STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if ((autoCachingEnabled) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((track.isDownloadable()) && (!track.type.isLiveStream()))
										ats.downloadFile(track.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!serviceIsCurrent || !thisIsCurrentTrack)
									{
										ats.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										tracksWereUpdated = true;
									}
								}
							}
							
							// The service's current track takes its status from the player: PAUSED
							// while paused, STREAMING or PLAYING while playing. A stopped player
							// leaves the record unchanged. This step runs even for tracks with no
							// download record.
							if (serviceIsCurrent && thisIsCurrentTrack)
							{
								if (!activity.audioService.isPlaying())
								{
									if (activity.audioService.isPaused())
									{
										ats.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
										tracksWereUpdated = true;
									}
								}
								else if (activity.audioService.isStreaming())
								{
									ats.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									tracksWereUpdated = true;
								}
								else
								{
									ats.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									tracksWereUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound player service, only the disk reconciliation runs and playback
					// marks are left untouched.
					int offset = activity.playlist.size();
					for (int i = 0; i < offset; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem track = activity.playlist.getItem(i);
						
						if (track != null)
						{
							String trackUri = track.uri;
							if (ats.isDownloaded(trackUri))
							{
								CacheItem cacheItem = ats.getCacheItem(trackUri);
								if (cacheItem.cached)
								{
									if (cachingEnabled)
									{
										File file = null;
										String cpath = cacheItem.fileName;
										if ((cpath != null) && (cpath.length() > 0))
											file = new File(ats.getFilePath(cpath));
										if ((file == null) || (!file.exists()))
										{
											ats.setItemFlag(trackUri, false);
											tracksWereUpdated = true;
										}
									}
									else
									{
										ats.setItemFlag(trackUri, false);
										tracksWereUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled)
									{
										File file = null;
										String cpath = cacheItem.fileName;
										if ((cpath != null) && (cpath.length() > 0))
											file = new File(ats.getFilePath(cpath));
										if ((file == null) || (!file.exists()))
											ats.setItemStatus(trackUri, CacheItem.CacheState.NONE);
										else
											ats.setItemFlag(trackUri, true);
									}
									else
										ats.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									tracksWereUpdated = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(tracksWereUpdated);
		}

		@Override
		final protected void onCancelled()
		{
		}

		/**
		 * The whole list is redrawn once after the scan rather than once per changed record.
		 */
		@Override
		final protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private static boolean showControls = true;
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means no track is selected. This value is also passed to TrackLabels.getLabel when
	 * share text is empty.
	 */
	int trackIndex = -1;
	/**
	 * Null until the bind started in onStart completes; isPlaylistCurrent returns false while it
	 * is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * A ringtone request kept across the permission dialogs. The type is 1, 2 or 3 (ringtone,
	 * notification, alarm) and the index is a playlist position; -1 in both means nothing is
	 * pending, and every outcome of the dialogs resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	private int controlsBackgroundColor;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect.
	 * serviceBindRequested stops onStart and playTrack from issuing a second bind while the first
	 * is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean cacheServiceBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager recyclerLayoutManager;
	private Audio179526.TrackCacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	private boolean blinkVisible = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle. Handlers use it to tell whether the no-track message is
	 * showing, and it survives recreation under StatusText.
	 */
	private String statusText;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. It is non-null only while a lookup is pending, and
	 * it is saved as GettingTrackInfo and restored by onCreate.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 holds filled-in info. onPrepareDialog fills the dialog only when this is
	 * set, and OK or cancel clears it.
	 */
	boolean trackInfoReady;
	/**
	 * URI of the last stream whose stats lookup failed. A live stream with this URI gets no new
	 * lookup and shows empty info instead.
	 */
	volatile String failedTrackId;
	/**
	 * True when the resource arrays describe a playlist that needs expanding. It selects the async
	 * load in onCreate and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack is the AutoPlayTrack intent extra, -1 when absent. It and autoPlayPending are
	 * consumed by refreshPlaylistView or onServiceConnected, whichever first finds both a playlist
	 * and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean retainingConfig;
	/**
	 * progressWhenReady defers startRefreshing until onCreateOptionsMenu supplies the refresh
	 * item, and refreshNeeded decides whether that item stays in the menu; both survive recreation
	 * through instance state.
	 */
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private Playlist playlist;
	private CacheBinding cacheStatusTask;
	
	/**
	 * Builds share text: the title, then whichever of album, artist and year are non-empty in
	 * parentheses, then the URI for URL tracks, all passed through the listening_to format. For
	 * example, title Song, album A, no artist and year 1999 give Song (A, 1999). A track with no
	 * title uses only its URI, and a null track formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String nowPlaying = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		if (track != null)
		{
			String title = track.title;
			if ((title != null) && (title.length() > 0))
			{
				nowPlaying = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				if ((album != null) && (album.length() > 0))
					hasAlbum = true;
				if ((artist != null) && (artist.length() > 0))
					hasArtist = true;
				if ((year != null) && (year.length() > 0))
					hasYear = true;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				
				// URL tracks also get their URI appended
				if (track.hasUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += track.uri;
				}
			}
			else
			{
				if ((track.uri != null) && (track.uri.length() > 0))
					nowPlaying = track.uri;
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Hands a freshly loaded copy of a playlist to the service without losing its place. A service
	 * already on a different playlist keeps it, because the method returns before setPlaylist. For
	 * the same playlist, the service's index is kept while it still points at the playing item;
	 * otherwise the playing item is searched in the new copy, first as an item and then by URI. An
	 * index that is not valid in the copy leaves the copy's own index. The service's state is
	 * copied in before the handover.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				// The receivers have already set the playlist field to the new instance, so a
				// service playlist equal to it skips the index search and is replaced as is.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// A different playlist is left untouched
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Example: the service's index is 4, but its item there is no longer what it
					// plays; the playing item is then found in the new copy, say at 6, and 6
					// becomes the copy's current index.
					int oldIndex = audioServicePlaylist.getCurrentIndex();
					if ((oldIndex == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							oldIndex = newPlaylist.indexOf(currentItem);
							if (oldIndex == -1)
								oldIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							oldIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(oldIndex))
						newPlaylist.setCurrentIndex(oldIndex);
				}
				
				// Save the player state
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. If the permission is already held, it sets at once. Otherwise it asks, through a
	 * rationale dialog when the platform suggests one, using the type as request code so
	 * onRequestPermissionsResult can finish with pendingTrackIndex. The pending fields are stored
	 * first because the dialog and permission callbacks read them later.
	 */
	private void checkStoragePermissionThenSet(int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
			
		int requestPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (requestPermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The request code comes from the field, which still holds the
								// type stored on entry.
								ActivityCompat.requestPermissions(Audio179526.this, permissions, pendingRingtoneType);
								break;
							}
							
							default:
							{
								// The negative button shares this listener, because
								// showConfirmDialog gives one listener to both buttons; declining
								// clears the pending request.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// Request codes 1-3 stand for ringtone, notification and alarm
			switch (type)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS; the result is handled by the LOADED and NOT_LOADED branches of
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistAsync(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.action.LOAD", null,
							this, Audio179526_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179526_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields that onPrepareDialog shows in dialog 2. With no metadata, or the
	 * shared empty instance (compared by identity), only the title and description remain. With
	 * stream metadata, the song title follows after a blank line, and the comment holds online
	 * status, current listeners, peak, maximum and bitrate on separate lines. Artist, album and
	 * genre stay empty in both cases.
	 */
	private void showTrackInfo(AudioItem track, TrackMetadata2 info)
	{
		if ((info == null) || (info == TrackMetadata2.empty()))
		{
			trackInfoArtist = "";
			trackInfoTitle = track.title;
			trackInfoAlbum = "";
			trackInfoGenre = "";
			trackInfoComment = "";
		}
		else
		{
			String eol = System.getProperty("line.separator");
			trackInfoTitle = track.title;
			if (info.getSongTitle().length() > 0)
				trackInfoTitle += (eol + eol + info.getSongTitle());
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoGenre = "";
			String shoutcast = "";
			if (info.status != 0)
				shoutcast += getString(R.string.metadata_status_online);
			else
				shoutcast += getString(R.string.metadata_status_offline);
			shoutcast += (eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			shoutcast += (eol + getString(R.string.metadata_peak_listeners, info.peakListeners));
			shoutcast += (eol + getString(R.string.metadata_max_listeners, info.maxListeners));
			shoutcast += (eol + getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoComment = shoutcast;
		}
		
		trackInfoDescription = track.description;
	}

	/**
	 * Ends a lookup with its result. The pending task and item are cleared at once, so
	 * onSaveInstanceState no longer records a pending lookup. The dialog switch is posted to the
	 * handler, which runs on the main thread the activity was created on. The analytics label
	 * records whether the track's URI differs from failedTrackId.
	 */
	void showItemMetadata(final AudioItem track, final TrackMetadata2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// 3: getting track info, 2: track info
					removeDialog(3);
					showTrackInfo(track, info);
					trackInfoScrollY = 0;
					trackInfoReady = true;
					// trackInfoReady is set before showDialog so that onPrepareDialog fills the
					// dialog rather than leaving it empty.
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info",
								isDifferentFromLastBad(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only tints it with primaryColor.
	 * SEQUENTIAL and any other mode set the shuffle drawable and tint it with secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			Drawable icon = null;
			int iconTint = secondaryColor;
		
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iconTint = secondaryColor;
					break;
				case SHUFFLE:
					iconTint = primaryColor;
					break;
				default:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iconTint = secondaryColor;
					break;
			}
			
			if (icon != null)
				shuffleIndicator.setImageDrawable(icon);
			shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, repaints the icon,
	 * stores the mode under PLAYLIST_MODE (the key loadShuffleMode reads) and shows an optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
    	if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when its order differs from the activity
				// playlist's order, which was just shuffled above. A service playlist already in
				// that new order keeps it.
				boolean fullShuffle = true;
				if (playlist != null)
					fullShuffle = !audioServicePlaylist.hasSameOrder(playlist);
				if (fullShuffle)
					audioServicePlaylist.shuffle();
			}
		}
			
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place for the next
				// loadShuffleMode call.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * OFF uses the repeat drawable with secondaryColor, ALL_TRACKS the same drawable with
	 * primaryColor, and ONE_TRACK the repeat-one drawable with primaryColor. The final
	 * setColorFilter call sets the tint in every case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			Drawable icon = null;
			int iconTint = secondaryColor;
		
			switch (repeatMode)
			{
				case OFF:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iconTint = secondaryColor;
					break;
				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconTint = primaryColor;
					break;
				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					iconTint = primaryColor;
					break;
				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iconTint = secondaryColor;
					break;
			}
			
			repeatIndicator.setImageDrawable(icon);
			repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Passes the mode to the service and to the activity playlist, repaints the icon and stores
	 * the mode under REPEAT_MODE, the key loadRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons report to clickListener, which must switch on the
	 * button id, and cancelListener handles dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause in place of play only when play was requested and the service holds this
	 * playlist, so a service playing another playlist leaves play visible here. The two views are
	 * looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playRequested)
	{
		boolean playing = (playRequested && isPlaylistCurrent());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null URI counts as not different, so it never qualifies for a new lookup. Otherwise the
	 * URI is compared with failedTrackId, and a null failedTrackId makes any URI different.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		boolean ok = false;
		if (uri != null)
			ok = (!uri.equals(failedTrackId));
		return ok;
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one showing instead of queuing
	 * another; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Asks the user to grant the write-settings permission in system settings. A positive answer
	 * opens this package's settings screen with request code 50, and onActivityResult resumes the
	 * pending request from there.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
						startActivityForResult(intent, 50);
						break;
					}
					
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Picks the control colors and tints the controls. A primary of -1 means none was supplied, so
	 * the toolbar theme's text color is used; the default is kept when the theme has no
	 * toolbar_theme. The secondary color is derived from the primary through the toolbar theme, or
	 * else equals it. Play, pause, previous, next and the title and time texts get the primary
	 * color; shuffle and repeat get the secondary.
	 */
	private void applyThemeColors(int primary)
	{
		if (primary == -1)
		{
			int appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (appTheme != 0)
			{
				Context appThemeId = ThemeUtils.getThemedContext(this, appTheme);
				int textColor = ThemeUtils.getTextColor(appThemeId);
				primaryColor = textColor;
			}
		}
		else
			primaryColor = primary;
		secondaryColor = primaryColor;
		int appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (appTheme != 0)
		{
			Context appThemeId = ThemeUtils.getThemedContext(this, appTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(appThemeId, primaryColor);
		}
		
		View playView = findViewById(R.id.play);
		if (playView != null)
		{
			ImageView iconView = (ImageView) playView;
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		View pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			ImageView iconView = (ImageView) pauseView;
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);
		
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);
		
		View prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			ImageView iconView = (ImageView) prevView;
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		View nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			ImageView iconView = (ImageView) nextView;
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		View shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			ImageView iconView = (ImageView) shuffleImage;
			iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		View repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			ImageView iconView = (ImageView) repeatImage;
			iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(primaryColor);
	}

	/**
	 * Validates the request, then starts SetRingtoneService with the item, the playlist folder and
	 * the RingtoneManager type. It refuses with a toast when external storage is not mounted,
	 * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
	 * asked for on a device without telephony. SetRingtoneReceiver listens for the RINGTONE_SET
	 * and ERROR actions.
	 */
	private void setAsRingtone(int wantedIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(wantedIndex))
					item = playlist.getItem(wantedIndex);
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Plays a playlist position. The index is set on the playlist even when nothing ends up
	 * playing. The row comes from the adapter, and nothing more happens if the adapter, row or
	 * service is missing. Otherwise the playlist is handed to the service and its play action is
	 * started with the index. The cached title view is dropped so it is looked up again. An
	 * unbound service is bound with the same intent; a bound one gets its controls refreshed.
	 */
	private void playTrack(int wantedIndex)
	{
  		if (playlist != null)
  			playlist.setCurrentIndex(wantedIndex);
  		
  		PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
  	
		AudioItem item = (pla != null) ? pla.getItem(wantedIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio179526.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", wantedIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * Records the text in statusText before updating the view, so comparisons with the no-track
	 * message and the saved StatusText reflect it even while the view is missing.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private static String getEventCategory()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Requests that the playlist be built from the track resource arrays. A playlist made by the
	 * expander is first put into the manager's static current playlist. The intent carries the ids
	 * of the file, title, description and type arrays, the save file name and
	 * SAVE_AFTER_EXPANDING. The refresh indicator starts at once and stops when PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.action.EXPAND", null,
										getApplicationContext(), Audio179526_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179526/playlist_638277_531164_179526";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio179526_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179526_track_files);
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179526_track_titles);
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179526_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179526_track_types);
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179526_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshing();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use, and restores the scroll
	 * position saved under listIndex. It then performs any pending autoplay once both the playlist
	 * and the service exist. An explicit autoPlayTrack plays when the service is stopped, or
	 * paused on another playlist, and is then cleared; otherwise autoPlayPending plays track 0
	 * under the same condition. Without a service, the pending autoplay waits for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
  		PlaylistAdapter pla = null;
		if (adapter == null)
		{
			pla = new PlaylistAdapter(this, Audio179526.this, Audio179526.this, playlist,
					R.layout.audio_list_row_audio179526);
			recyclerView.setAdapter(pla);
		}
		else
		{
			pla = (PlaylistAdapter) adapter;
			if (pla != null)
				pla.setPlaylist(playlist);
		}
		
		// This is the activity's own preferences file, the one saveListPosition writes, not the
		// shared file from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisibleElement = prefs.getInt("listIndex", 0);
			if (recyclerLayoutManager != null)
				recyclerLayoutManager.scrollToPosition(firstVisibleElement);
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept
	 * in getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF when unset. valueOf returns a constant or throws, so
	 * the fallback chain below runs only when getPrefs yields null; it prefers the playlist's
	 * mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
												Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, under the key PLAYLIST_MODE and with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
												Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
	 * returns -1), together with the playlist's player state and current index, in the activity's
	 * own preferences. Runs from onPause and before a refresh.
	 */
	private void saveListPosition()
	{
		if (recyclerLayoutManager != null)
		{
			int firstVisibleElement = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleElement == -1)
				firstVisibleElement = 0;
		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Save playlist scroll and any controls state
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleElement);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when a service is bound and holds the same playlist as this screen by
	 * isSamePlaylist. The broadcast receiver and the previous and next buttons branch on it.
	 */
	private boolean isPlaylistCurrent()
	{
		boolean result = false;
		if ((audioService != null) && (playlist != null))
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE cannot take a ringtone. When no TelephonyManager is
	 * available, the device is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Expands the refresh action view to show progress. Before onCreateOptionsMenu has supplied
	 * the item, the request is parked in progressWhenReady and replayed there.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * A statusBarColor of -1 leaves the controls background unchanged. The toolbar color,
	 * including -1, goes to applyThemeColors, which treats -1 as none supplied.
	 */
	@Override
	protected final void applyColors(int statusBarColor, int toolbarColor)
	{
		if (statusBarColor != -1)
		{
			controlsBackgroundColor = statusBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Builds a track's context menu, using the group id as the action and the item id as the track
	 * index; onContextItemSelected decodes both. Groups are 6 track info (only for a non-null
	 * item), 1 ringtone (which also needs telephony), 2 notification, 3 alarm and 4 share, each
	 * gated by its allowed flag. An invalid index adds nothing, not even a header.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, int index)
	{
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		
		playTrack(index);
		getEventCategory();
		getString(R.string.Audio179526_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179526");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio179526_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		LinearLayout contentAdPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdPlaceholder, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant is now present, the pending request continues to the storage-permission step;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
					checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On connect, it takes the service from the binder, refreshes the controls, restarts blinking
	 * for a service paused on this playlist, reconciles the two playlists, runs any pending
	 * autoplay and repaints the mode icons. A disconnect only clears serviceBound; audioService
	 * keeps its last value.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio179526.this.serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Audio179526.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio179526.this.serviceBound = true;
		
			Audio179526.this.updateControls();
		
			if ((Audio179526.this.audioService != null) && (Audio179526.this.isPlaylistCurrent()) && (Audio179526.this.audioService.getState() == AudioService.PlayerState.Paused))
			{
				Blinker blinker = Audio179526.this.blinkHandler;
				if (blinker != null)
					blinker.start();
			}
			
			// An empty service receives this playlist. A service holding the same playlist keeps
			// its own instance, which the activity and adapter then adopt so both sides share one
			// object. A service on a different playlist keeps that playlist.
			if ((Audio179526.this.playlist != null) && (Audio179526.this.audioService != null))
			{
				Playlist newPlaylist = Audio179526.this.audioService.getPlaylist();
				if ((newPlaylist == null) || (newPlaylist.size() == 0))
				{
					Audio179526.this.audioService.setPlaylist(Audio179526.this.playlist);
					Audio179526.this.audioService.startPosition = 0;
					Audio179526.this.audioService.setAutoResume(false);
				}
				else if (Audio179526.this.playlist.isSamePlaylist(newPlaylist))
				{
					// Use the service's instance of the same playlist
					Audio179526.this.playlist = newPlaylist;
					Audio179526.this.audioService.startPosition = 0;
					Audio179526.this.audioService.setAutoResume(false);
					
					PlaylistAdapter pla = (PlaylistAdapter) Audio179526.this.recyclerView.getAdapter();
					if (pla != null)
						pla.setPlaylist(newPlaylist);
				}
				
				// autoPlayTrack plays only when the service is stopped or paused on another
				// playlist, while autoPlayPending plays track 0 with no state check; both are
				// cleared here.
				if (Audio179526.this.autoPlayTrack >= 0)
				{
					boolean serviceOwnsPlaylist = Audio179526.this.playlist.isSamePlaylist(Audio179526.this.audioService.getPlaylist());
					if (Audio179526.this.audioService.isStopped() || (Audio179526.this.audioService.isPaused() && !serviceOwnsPlaylist))
						Audio179526.this.playTrack(Audio179526.this.autoPlayTrack);
					Audio179526.this.autoPlayTrack = -1;
					Audio179526.this.autoPlayPending = false;
				}
				else if (Audio179526.this.autoPlayPending)
				{
					Audio179526.this.playTrack(0);
					Audio179526.this.autoPlayPending = false;
				}
			}
			
			Audio179526.this.updateShuffleIcon(Audio179526.this.loadShuffleMode());
			Audio179526.this.updateRepeatIcon(Audio179526.this.loadRepeatMode());
		}
	};
	/**
	 * On connect, the cache service gets switchFile with audio_cache.dat and then requestLoad with
	 * this screen's Audio179526_cache.dat. A disconnect clears the bound flag and cacheStatusTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio179526.this.cacheServiceBound = false;
			Audio179526.this.cacheStatusTask = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Audio179526.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio179526.this.cacheServiceBound = true;
	
			Audio179526.this.audioCacheService.switchFile("audio_cache.dat");
			Audio179526.this.audioCacheService.requestLoad("Audio179526_cache.dat");
		}
	};
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * holds this playlist, the bar is enabled. With a track loaded, the bar's maximum is the
	 * duration and its progress the position, and -1 from either shows as 0:00. The title is taken
	 * from the service only when none has been shown or it shows the no-track message. With
	 * another playlist or no service, everything resets to the no-track state and blinking stops.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlaylistCurrent()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int totalSeconds = audioService.getDuration();
					seekBar.setMax(totalSeconds);
					if ((trackTitleView == null)
						|| (statusText == null)
						|| (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());
					int currentSeconds = audioService.getPosition();
					if (currentSeconds != -1)
					{
						seekBar.setProgress(currentSeconds);
						setCurrentTimeText(TimeFormatter.format(currentSeconds));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTotal = audioService.getDuration();
					if (totalTotal != -1)
						setTotalTimeText(TimeFormatter.format(totalTotal));					
					else
						setTotalTimeText("0:00");
					// Starts the once-a-second progress loop, which keeps posting itself while the
					// service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// The listener seeks only for user drags and only while this playlist is the
				// service's; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlaylistCurrent())
								audioService.seekTo(progress);
							Audio179526.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Writes the playlist to Audio179526_playlist.json through the manager service. The playlist
	 * is placed in the manager's static current playlist before the SAVE request starts, the same
	 * hand-off expandPlaylist uses.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.action.SAVE", null,
				this, Audio179526_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179526_playlist.json");
		Audio179526_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Sets up the controls and the list, restores track-info and refresh state from a saved
	 * bundle, reads the AutoPlayTrack extra and chooses how the playlist arrives. If the manager
	 * is idle, an expandable playlist is loaded asynchronously and a plain one is built from
	 * resources right away. If the manager is already loading or expanding, the activity waits for
	 * its broadcast and only restores the refresh indicator. Services and receivers are attached
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio179526_activity_title);

		// The controls stub is inflated in place. NO_ID keeps the music_controls id for
		// applyColors to find.
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (audioControls != null)
		{
			audioControls.setLayoutResource(R.layout.music_controls);
			audioControls.setInflatedId(ViewStub.NO_ID);
			if (audioControls.inflate() == null)
				audioControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain this view: playTrack, updateControls and other methods call it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(recyclerLayoutManager);
		
		boolean getTrackInfoAfterPlaylistLoads = false;
		if (savedInstanceState != null)
		{
			getTrackInfoAfterPlaylistLoads = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoReady = getTrackInfoAfterPlaylistLoads;
			failedTrackId = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				getTrackInfoAfterPlaylistLoads = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			// The genre field is stored under the TrackInfoYear key and the comment under
			// TrackInfoShoutcast; these keys must match onSaveInstanceState.
			trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
			trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		if (!Audio179526_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179526_track_types, R.array.Audio179526_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours. When a track-info dialog was showing or pending at
				// recreation, 0 is passed instead.
				long maxAgeMillis = 86400000L;
				if ((trackInfoReady) || (getTrackInfoAfterPlaylistLoads))
					maxAgeMillis = 0;
				loadPlaylistAsync(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes and shown at once, with no manager broadcast involved.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179526/playlist_638277_531164_179526";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio179526_track_files,
										R.array.Audio179526_track_titles,
										R.array.Audio179526_track_descriptions, R.array.Audio179526_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is computed here so the
			// refresh item appears; after recreation, both flags already came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179526_track_types, R.array.Audio179526_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio179526_PlaylistManager.isExpanding(this))
			{
				// Make sure the refresh item displays the accurate state
				startRefreshing();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdPlaceholder, AdConfig.AdPlacement.CONTENT);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyThemeColors use the toolbar theme's text color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it cancels the task
	 * and removes the dialog, so the next showDialog(3) builds a new one. Dialog 2 inflates the
	 * info layout into trackInfoView for onPrepareDialog to fill, and OK or cancel clears
	 * trackInfoReady so the dialog is not saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Getting track info
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			// Track info
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										trackInfoReady = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										trackInfoReady = false;
									}
								})
								.create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * When showShareAction is set, the share item is forced onto the action bar; otherwise it is
	 * removed. The refresh item is kept only when refreshNeeded is set, and a deferred progress
	 * request is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a pending info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	int itemId = item.getItemId();
    	boolean handled = true;
    	
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
				saveListPosition();
				expandPlaylist();
				getEventCategory();
				getString(R.string.Audio179526_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179526");
				Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            // Share text comes first from the service's now-playing text, plus the URI of a URL
            // track, when the service has a track. Otherwise it comes from the playlist's current
            // item through buildNowPlayingText, and as a last resort from the label for
            // trackIndex.
            case R.id.share:
            {
            	String shareText = "";
            	boolean playing = false;
            	if (audioService != null)
            	{
            		if (audioService.hasTrack())
            		{
						playing = true;
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
							shareText = getString(R.string.listening_to, title);
						
						// URL tracks also share their URI
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							if (currentTrack.hasUrl())
							{
								if (shareText.length() > 0)
									shareText += " ";
								shareText += currentTrack.uri;
							}
						}
            		}
            	}
            	
            	if (!playing)
            	{
            		if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            			shareText = buildNowPlayingText(playlist.getCurrentItem());
            	}
				
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	handled = false;
            	break;
            }
            case R.id.shuffle_mode_on:
            {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	handled = false;
            	break;
            }
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}
            case R.id.stop:
            {
        		if (audioService != null)
        			startService(new Intent(audioService.getStopAction(), null, Audio179526.this, audioService.getClass()));
                break;
            }
            default:
            {
            	handled = false;
            	break;
            }
        }
        
        // With handled false, super also processes the item. The shuffle entries do this even
        // after applying the mode; the repeat entries only when there is no playlist.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            	return true;
        	else
        		return false;
        }
        else
        	return true;
	}

	/**
	 * The list position is saved on every pause, and refreshPlaylistView scrolls back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		saveListPosition();
		
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills the info view from the track-info fields,
	 * showing each section's heading, divider and text only when its text is non-empty. For dialog
	 * 3 it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Track info
		if (id == 2)
		{
			// Without trackInfoReady, the dialog keeps whatever contents it had before.
			if (trackInfoReady)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.genre_heading);
					View yearLine = trackInfoView.findViewById(R.id.genre_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.genre_text);
					if ((trackInfoGenre != null) && (trackInfoGenre.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoGenre);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoComment != null) && (trackInfoComment.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoComment);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
						
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out. trackInfoScrollY is 0 for a fresh result and the
							// saved value after recreation.
							if (sv != null) 
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		// Getting track info
		else if (id == 3)
		{
			// Lookups by kind: a live stream has its stats read by MetadataTask unless its URI
			// matches the last failed one; an asset is read from an AssetFileDescriptor by
			// AssetInfoTask; anything else goes to RemoteInfoTask. Each task's listener receives
			// the activity and the item.
			if (trackInfoItem != null)
			{
				final AudioItem item = trackInfoItem;
				
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						trackInfoItem = item;
						MetadataTask streamInfoTask = new MetadataTask(new Audio179526ItemListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });	
						return;
					}

					// The last stats page for this stream was bad, so none is requested
					showItemMetadata(item, TrackMetadata2.empty());
					return;
				}

				trackInfoItem = item;

				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179526MetadataListener(this, item));
					trackInfoTask = assetInfoTask;
					try
					{
						String filePath = item.uri;
						String assetFolder = (playlist != null) ? playlist.folder : null;
						// Asset paths are relative to the playlist folder. Folder sounds with URI
						// a.mp3 opens sounds/a.mp3, and an empty or missing folder opens the URI
						// as is.
						if ((assetFolder != null) && (!"".equals(assetFolder)))
							filePath = assetFolder + "/" + filePath;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
					}
					catch (IOException e)
					{
						// If openFd fails, the lookup is cleared and the error runnable is posted,
						// rather than leaving the progress dialog up.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
							handler.post(new Audio179526ErrorRunnable(this, item));
					}
					return;
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio179526MetadataListener(this, item));
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
			}
			
			// With no item to query, the progress dialog is removed and a toast shown on a later main-thread pass.
			if (handler != null)
				handler.post(new Audio179526ToastRunnable(this));
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the shuffle and repeat radio items from the stored preferences rather than from the
	 * playlist object. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null)
		{
			SubMenu subMenu = shuffleParent.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedShuffleItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null)
					checkedShuffleItem.setChecked(true);
			}
		}
		
		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null)
		{
			SubMenu subMenu = repeatParent.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem checkedRepeatItem = subMenu.findItem(itemId);
				if (checkedRepeatItem != null)
					checkedRepeatItem.setChecked(true);
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by checkStoragePermissionThenSet, and a
	 * grant sets the pending track. The pending fields are cleared afterwards whatever the result,
	 * including for codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager left at EXPANDED rebuilds the
	 * playlist, one at SAVED reloads it with a 24-hour maximum age, and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
    	if (playlistExpandable)
    	{
			AdLoader.refresh();
    		PlaylistStatus status = Audio179526_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    			expandPlaylist();
    		else if (status == PlaylistStatus.SAVED)
    			loadPlaylistAsync(86400000L);
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are read back in onCreate. The info dialog's scroll offset is captured
	 * only while the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		savedInstanceState.putString("LastBad7Html", failedTrackId);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
		
		if (trackInfoReady)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) 
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoGenre);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoComment);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with its START action unless a bind is done or pending, binds the
	 * cache service, registers each of the three local receivers once, and then refreshes the
	 * controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179526.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		updateControls();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache sync task is cancelled, both services are unbound and the receivers are
	 * unregistered. The cached title and seek bar views are dropped so they are looked up again,
	 * and blinking and the refresh indicator stop.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ((playlistExpandable) && (!Audio179526_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		if (blinkHandler != null)
			blinkHandler.stop();
		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Updates the seek bar and time, then reposts itself after 1000 ms while the service plays. It
	 * ends on its own once the service stops playing or onStop clears seekBar. A -1 position is
	 * given to the bar as is and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
					if (seekBar != null)
					{
						int currentSeconds = audioService.getPosition();
						if (currentSeconds != -1)
						{
							seekBar.setProgress(currentSeconds);
							setCurrentTimeText(TimeFormatter.format(currentSeconds));
						}
						else
						{
							seekBar.setProgress(currentSeconds);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(this, 1000L);
					}
			}
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible to make the paused-state
	 * blink; stopBlinking forces it back to visible.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(newVisibility);
				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Does nothing while the time view has not been looked up, since there is no view to restore.
	 */
	private void stopBlinking()
	{
		if ((blinkHandler != null) && (currentTimeView != null))
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play hands the playlist to the service and plays its current index; pause and stop send the
	 * service's actions. Previous and next go to the service when it holds this playlist;
	 * otherwise they only move this playlist's current index and redraw. Shuffle toggles between
	 * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view)
	{
    	if (view == null)
    		return;
		
    	switch (view.getId())
    	{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio179526.this, audioService.getClass());
					// The index sent is whatever getCurrentIndex returns, -1 when the playlist has
					// no current track.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventCategory();
					getString(R.string.Audio179526_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio179526");
				}
				break;
			}
			
			case R.id.pause:
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio179526.this, audioService.getClass()));
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio179526.this, audioService.getClass()));
				break;
			}
			
			case R.id.prev:
			{
				if (isPlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio179526.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.next:
			{
				if (isPlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio179526.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
			
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
				break;
			}
				
			default:
				break;
		}
	}
	
	/**
	 * The item id is the track index and the group id the action, as built by
	 * onCreateItemContextMenu. An id of -1 carries no track and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		final int group = item.getGroupId();
		boolean dispatched = true;
		Intent intent = null;
		
		switch (group)
		{
			// Track info
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						boolean itemIsLive = audioItem.type.isLiveStream();
						if (!itemIsLive)
						{
							trackInfoItem = audioItem;
							showDialog(3);
						}
						else
						{
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			}
			
			// Ringtone
			case 1:
			{
				// Ringtone, alarm and notification share one path. Without the write-settings
				// grant the user is sent to settings first; then the storage permission is
				// checked, with the group id 1, 2 or 3 kept as request code.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						checkStoragePermissionThenSet(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			}
			
			// Alarm sound
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						checkStoragePermissionThenSet(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			}
			
			// Notification sound
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						checkStoragePermissionThenSet(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			}
			
			// Share
			case 4:
			{
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			
			// Add to the download queue
			case 12:
			{
				// Queues a download for a downloadable, non-live item, either directly on a bound
				// cache service or by starting the cache service with a DOWNLOAD intent and
				// AUTOPLAY false.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) &&
						(audioItem.isDownloadable()) &&
						(!audioItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			// Delete from the cache
			case 19:
			{
				// Deletes the cached copy through the bound service, or through a DELETE intent to
				// the cache service.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			// Cancel the download
			case 13:
			{
				// Cancelling needs a bound cache service; without one, nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			
			// Download, then play
			case 11:
			{
				// Downloads a track and arranges playback when it finishes. A PLAY intent holding
				// the track index, playlist id, manager action prefix, title and a PendingIntent
				// that reloads the playlist file is wrapped in an immutable PendingIntent and
				// given to the cache service. Each PendingIntent gets a fresh IdGenerator request
				// code, because PendingIntents whose intents compare equal, extras aside, and that
				// share a request code are reused.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) &&
						(audioItem.isDownloadable()) &&
						(!audioItem.type.isLiveStream()))
					{
						final int id = IdGenerator.next();
						
						Playlist q = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev531164.app638277.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
						if (q != null)
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", q.id);
						playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
								Audio179526_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
					
						Intent loadIntent = Audio179526_PlaylistManager.createLoadIntent(this,
							"Audio179526_playlist.json");
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
						
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							else
							{
								intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG).show();
							return true;
						}
						
						getEventCategory();
						getString(R.string.Audio179526_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio179526");
					}
				}
				break;
			}
			
			// Play
			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the row.
				playTrack(position);
				getEventCategory();
				getString(R.string.Audio179526_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179526");
				break;
			}
			
			// Pause
			case 16:
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistIsCurrent && playlist.isCurrentIndex(position))
					{	
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			
			// Stop
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistIsCurrent && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			
			// Rewind to the start
			case 18:
			{
				// Rewinds the row to its start. The current track of the service's playlist is
				// sought to 0 and its stored progress reset. Any other row only has its stored
				// cache progress reset, which needs a bound cache service. The list is redrawn
				// only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean trackChanged = false;
					if (playlistIsCurrent && playlist.isCurrentIndex(position))
					{	
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						trackChanged = true;
					}
					else if (audioCacheService != null)
					{	
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						trackChanged = true;
					}
				
					if (trackChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			
			default:
				dispatched = super.onContextItemSelected(item);
		}
		
		return dispatched;
	}
}
