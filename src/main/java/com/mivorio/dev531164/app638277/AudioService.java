package com.mivorio.dev531164.app638277;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a section's playlist with MediaPlayer, one track after the other by the playlist's repeat
 * mode. Sections bind to it (action START) to read its state, start it with the actions that its
 * getters name, and hear from it through local broadcasts. While it has a track it shows a
 * notification with its controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev531164.app638277.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
	static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The service while it runs, so that the playlist managers' calls reach it.
	 */
	private static volatile AudioService running;

	/**
	 * The index of the track that the service starts when the playlist it waits for arrives
	 * (see waitForPlaylist). Sections set it to 0 when they hand the service their playlist.
	 */
	public int startPosition;

	/**
	 * Offers from worker threads are posted here, so all playback state changes on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int playerType;
	private boolean autoResume;
	private String awaitedPlaylistId;
	private BroadcastReceiver managerReceiver;

	/**
	 * Called by a playlist manager, on its worker thread, when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		offer(playlist);
	}

	/**
	 * Called by a playlist manager, on its worker thread, when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		offer(playlist);
	}

	/**
	 * The running service takes a playlist with tracks if it is the one it waits for.
	 */
	private static void offer(final Playlist offered)
	{
		// Read once so the null check and the post use the same instance.
		final AudioService service = running;
		if (service != null && offered != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again on the main thread: the service may have been destroyed, or
					// the wait ended, between post and run. An empty playlist is ignored and the
					// wait goes on.
					if (service == running && service.isAwaiting(offered) && offered.size() > 0)
					{
						service.setPlaylist(offered);
					}
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A bind without the extra keeps the current player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Without TRACK_INDEX, the playlist's current track is used, or -1 with no playlist;
			// play turns an index it cannot use into a valid one.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
			// A PLAY naming a playlist other than the one held waits for that playlist instead of
			// playing the old one.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				waitForPlaylist(playlistId, index, intent);
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_SKIP.equals(action) && playlist != null)
		{
			// Skip and rewind always restart playback, even when the index does not move.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack(playlist.getCurrentIndex());
		}
		else if (ACTION_REWIND.equals(action) && playlist != null)
		{
			playlist.previous();
			startTrack(playlist.getCurrentIndex());
		}
		// A command that leaves nothing playing (such as PLAY without a playlist) keeps no start.
		if (state == PlayerState.Stopped)
		{
			stopSelf();
		}
		// After being killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so offers posted from now on fail the check in offer and are dropped.
		running = null;
		handler.removeCallbacksAndMessages(null);
		endWait();
		release();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_SKIP;
	}

	public String getPreviousAction()
	{
		return ACTION_REWIND;
	}

	/**
	 * Hands the service the playlist that it plays from; the track it plays goes on until it is
	 * told to play another. The playlist it waits for starts its awaited track.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			// The playlist gets the current state at once, since setState updates only the
			// playlist held at that time.
			playlist.playerState = state;
			if (isAwaiting(playlist))
			{
				endWait();
				play(startPosition);
			}
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * @param autoResume false: the service no longer waits for a playlist to start a track (a
	 *                   section has handed it its own); a wait that showed as Preparing ends
	 *                   Stopped
	 */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
		// stop is called only while a wait is pending; a playing track goes on.
		if (!autoResume && awaitedPlaylistId != null)
		{
			stop();
		}
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * @return whether the track comes from its URL rather than from a file on the device
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * @return whether the player holds a prepared track, whose position and duration it knows
	 */
	public boolean hasTrack()
	{
		return prepared;
	}

	/**
	 * @return the track that the player holds or last held, or null
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * @return the track's length in milliseconds, or -1 when it is unknown (a live stream)
	 */
	public int getDuration()
	{
		// The player is non-null whenever prepared is true, since release clears both together.
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * @return the position in the track in milliseconds, or -1 without a prepared track
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Moves to a position, in milliseconds; POSITION_CHANGED tells it once the player is there.
	 */
	public void seekTo(int position)
	{
		if (prepared)
		{
			// A seek before the track is prepared is dropped.
			player.seekTo(position);
		}
	}

	/**
	 * @return the title of the track that plays, or "" when none does
	 */
	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// The playlist's own mode wins when it has one; the field is only the fallback.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A pause that came while the track was being prepared keeps it paused.
		if (state == PlayerState.Preparing)
		{
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Moves on by the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS goes from the last
	 * track to the first, and OFF stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		Playlist.RepeatMode mode = getRepeatMode();
		if (index != -1 && mode != Playlist.RepeatMode.ONE_TRACK)
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			// After the last track advance stays on it, unless the whole list repeats.
			if (playlist.getCurrentIndex() == index && mode != Playlist.RepeatMode.ALL_TRACKS)
			{
				// -1 here means stop.
				index = -1;
			}
			else
			{
				index = playlist.getCurrentIndex();
			}
		}
		if (index == -1)
		{
			stop();
		}
		else
		{
			startTrack(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.audio_service_cannot_play, nowPlayingText));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	/**
	 * Plays the track at index, or the current track when index has none. The track that the
	 * player holds goes on where it was.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// An index the playlist rejects falls back to the current track, or to the first when
			// that is invalid too.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		// The track already prepared is resumed if paused and otherwise left alone, so PLAY does
		// not restart it. areSame also accepts an equal item from a rebuilt playlist.
		if (prepared && index == playlist.getCurrentIndex() && (item == currentItem || AudioItem.areSame(item, currentItem)))
		{
			if (state == PlayerState.Paused)
			{
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	/**
	 * Prepares the track at index from its asset in the playlist's folder, from its copy saved for
	 * offline use, or from its URL.
	 */
	private void startTrack(int index)
	{
		// The old player is released first, so two never play at once.
		release();
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// A track without a title shows its uri.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			// Assets never look in the offline cache. Any other type plays its saved copy when
			// there is one, and streams when there is none.
			File copy = item.isAsset() ? null : getOfflineCopy(item.uri);
			streaming = !item.isAsset() && copy == null;
			if (streaming)
			{
				player.setDataSource(item.uri);
			}
			else if (copy != null)
			{
				player.setDataSource(copy.getPath());
			}
			else
			{
				String folder = playlist.folder;
				// Folder "music" and uri "a.mp3" open "music/a.mp3". openFd throws an IOException
				// for a compressed asset, which ends in fail.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed once setDataSource has returned.
				fd.close();
			}
		}
		catch (IOException e)
		{
			fail(getString(R.string.audio_service_cannot_play, nowPlayingText));
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		// Preparing is set before prepareAsync, so onPrepared starts the track unless a pause came
		// in between.
		setState(PlayerState.Preparing);
		player.prepareAsync();
	}

	/**
	 * The sections save their downloads in the offline cache's shared map, which the cache service
	 * registers under its file name once a section has bound it.
	 *
	 * @return the track's saved copy, or null when the cache holds none
	 */
	static File getOfflineCopy(String uri)
	{
		// Null until a section has bound the cache service; then every non-asset track streams.
		AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
		File copy = cache != null && cache.isCached(uri) ? new File(cache.getFilePath(uri)) : null;
		// An entry marked cached whose file is gone, or whose path is "", streams instead.
		return copy != null && copy.isFile() ? copy : null;
	}

	private void pause()
	{
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Preparing))
		{
			// While preparing, only the state changes; onPrepared then sees Paused and does not
			// start.
			if (prepared)
			{
				player.pause();
			}
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Ends the track and any wait. The service keeps running while sections are bound to it.
	 */
	private void stop()
	{
		endWait();
		release();
		nowPlayingText = "";
		setState(PlayerState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	/**
	 * Stops, then shows the message in the sections.
	 */
	private void fail(String message)
	{
		// Stop comes first, so sections see Stopped before the error message.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * A PLAY for a playlist that the service does not hold, as when a track that a section saved
	 * for offline use has been downloaded after the section closed: the service shows the track's
	 * title, has the playlist's manager load the playlist, and starts the track when the manager
	 * hands the playlist over (onPlaylistLoaded). It gives up when the manager cannot load it.
	 */
	private void waitForPlaylist(String playlistId, int index, Intent intent)
	{
		endWait();
		release();
		awaitedPlaylistId = playlistId;
		startPosition = index;
		// Set after endWait has cleared it, so isAwaiting can match the awaited playlist.
		autoResume = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		nowPlayingText = title != null ? title : "";
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null)
		{
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			// An intent matches only a filter that has all of its categories, so this lets in
			// broadcasts that carry CATEGORY_DEFAULT, as this class's own do.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent result)
				{
					// Either action ends the wait as a failure.
					fail(getString(R.string.audio_service_no_playlist));
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		// Preparing keeps onStartCommand from stopping the service and shows the notification
		// during the wait. With no player yet, PAUSE has no effect.
		setState(PlayerState.Preparing);
		broadcastNowPlayingText();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try
		{
			// Without a load intent, the wait ends only when a manager offers the playlist, or on
			// STOP.
			if (loadIntent != null)
			{
				loadIntent.send();
			}
		}
		catch (PendingIntent.CanceledException e)
		{
			fail(getString(R.string.audio_service_no_playlist));
		}
	}

	private boolean isAwaiting(Playlist offered)
	{
		return autoResume && awaitedPlaylistId != null && awaitedPlaylistId.equals(offered.id);
	}

	private void endWait()
	{
		// autoResume is cleared too, so a late offer of the same playlist is ignored.
		autoResume = false;
		awaitedPlaylistId = null;
		if (managerReceiver != null)
		{
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		// Every state change rebuilds the notification.
		showNotification();
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the service in the foreground while it plays or prepares; a paused track's
	 * notification can be dismissed, and a stop removes it.
	 */
	private void showNotification()
	{
		if (state == PlayerState.Stopped)
		{
			// Removes the notification as well.
			stopForeground(true);
			return;
		}
		boolean paused = state == PlayerState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.audio_service_icon)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist != null ? playlist.title : null)
				.setContentIntent(getSectionIntent())
				.setOngoing(!paused)
				.setShowWhen(false)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		if (paused)
		{
			builder.addAction(R.drawable.audio_service_play, getString(R.string.audio_service_play), getActionIntent(ACTION_PLAY));
		}
		else
		{
			builder.addAction(R.drawable.audio_service_pause, getString(R.string.audio_service_pause), getActionIntent(ACTION_PAUSE));
		}
		builder.addAction(R.drawable.audio_service_next, getString(R.string.audio_service_next), getActionIntent(ACTION_SKIP));
		builder.addAction(R.drawable.audio_service_stop, getString(R.string.audio_service_stop), getActionIntent(ACTION_STOP));
		Notification notification = builder.build();
		if (paused)
		{
			// The notification is left up, then replaced under the same id by the dismissible one.
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notification);
		}
		else
		{
			startForeground(R.id.audio_playback_notification, notification);
		}
	}

	private PendingIntent getActionIntent(String action)
	{
		// Every action uses request code 0. The intents differ by action, so the PendingIntents do
		// not replace each other.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), getImmutableFlag());
	}

	/**
	 * Opens the section of the playlist: a playlist's id starts with its section's class name
	 * ("Audio179571/playlist_...").
	 */
	private PendingIntent getSectionIntent()
	{
		// For "Audio179571/playlist_x", end is 11 and the class is "Audio179571". Without a '/',
		// or with one at the start, there is no content intent.
		int end = playlist != null && playlist.id != null ? playlist.id.indexOf('/') : -1;
		if (end <= 0)
		{
			return null;
		}
		Intent intent = new Intent();
		intent.setClassName(this, getPackageName() + "." + playlist.id.substring(0, end));
		intent.putExtra("fromNotification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 0, intent, getImmutableFlag());
	}

	private static int getImmutableFlag()
	{
		// FLAG_IMMUTABLE exists only from API 23 on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}
}
