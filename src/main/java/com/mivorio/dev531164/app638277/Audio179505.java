/*
 * Drives one audio playlist screen. It builds or loads the track list, binds to a playback service
 * and a cache service, and mirrors the player in a seek bar, a title line, play/pause buttons and
 * a recycler list. Lists come either straight from resource arrays or from a playlist manager
 * service, whose broadcasts swap in the new list and push it to the player service. Player
 * broadcasts are ignored unless the service holds this screen's list. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the activity's list and the service's list.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them.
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

/**
 * One instance answers the control buttons through onClick and the list rows through the adapter's
 * item-click and context-menu callbacks.
 */
public class Audio179505 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the class and read only by shouldShowAds.
	 */
	private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set by applyColors only when a real app color arrives (not -1), then painted onto the player
	 * controls row.
	 */
	private int backgroundColor;

	// Cache
	private AudioCacheService cacheService;
	/**
	 * True from cacheConnection's connect until disconnect or onStop, so onStart binds the cache
	 * service at most once per start.
	 */
	private boolean cacheBound;

	/**
	 * Created in onCreate. All three receivers register with it, so they hear only in-process
	 * local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it
	 * only when null, and onStop unregisters it and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last text passed to setTrackTitleText. Several paths compare it with the no_track string
	 * to decide whether the shown title may be overwritten or blanked. It is saved and restored
	 * with the instance state.
	 */
	private String statusText;
	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance of the same playlist, and PlaylistManagerReceiver may replace it with a loaded or
	 * expanded list.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop, so a run that finishes after the screen stops never touches
	 * the adapter.
	 */
	private AudioTrackTask playlistTask;
	private CacheBinding cacheBindingTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starts at -1 and is passed to TrackLabels.getLabel as the last-resort label when share text
	 * comes out empty.
	 */
	int nowPlayingIndex = -1;

	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
	 * clear it, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the info dialog. showTrackInfo fills them, and they are saved and
	 * restored so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Used as context-menu group ids; the item id carries the track index. onContextItemSelected
	 * switches on the group and treats the item id as the position.
	 */
	private static final int MENU_CONTEXT_RINGTONE_TRACK = 1;
	private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int MENU_CONTEXT_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_PLAY_TRACK = 14;
	private static final int MENU_CONTEXT_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_CONTEXT_DOWNLOAD = 12;
	private static final int MENU_CONTEXT_REMOVE_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_PLAY = 15;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_RESET = 18;
	private static final int MENU_CONTEXT_DELETE = 19;

	/**
	 * The three ringtone codes serve as permission request codes and are parked in
	 * pendingRequestCode. REQUEST_CODE_WRITE_SETTINGS tags the system settings screen started for
	 * a result.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These two hold a ringtone request across the permission dialogs and the settings screen; -1
	 * means none. Every outcome path, whether granted, denied, cancelled or done, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable and restored in onCreate,
	 * so a recreated progress dialog has an item to look up again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live-stream URI equal to this value skips the network lookup and shows empty info at once.
	 * Being volatile, a write from any thread is visible to the main thread's next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Both colors are replaced by applyThemeColors during onCreate, where secondaryColor is
	 * derived from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Playback service
	private AudioService playerService;
	/**
	 * serviceBindRequested blocks a second bindService while the first is still pending. onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Refreshed from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags decide which context-menu entries appear, and onContextItemSelected checks them
	 * again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Both onServiceConnected
	 * and refreshTrackList try to consume it, because either the service or the playlist may
	 * become ready last.
	 */
	private int autoPlayTrack = -1;
	/**
	 * onCreate always resets this to false. While true, track 0 is started once both list and
	 * service are ready.
	 */
	private boolean autoStartPending;
	/**
	 * playlistExpandable says the list comes from the playlist manager. refreshNeeded keeps the
	 * refresh menu entry. refreshSpinning remembers a requested spinner until the menu item
	 * exists.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean refreshSpinning;
	/**
	 * Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Flipped on every blinker tick, so the time label alternates between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; lookup
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the null checks below cover a null
			// result.
			playerService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before any playlist swap, so they reflect the service's state
			// right away.
			updatePlaybackUi();
			// Reconnecting to a paused player on this list restarts the blinking time label.
			if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlayerState.Paused){
				if (titleBlinker != null){
					titleBlinker.start();
				}
			}

			// Figure out which playlist to use
			if (playlist != null && playerService != null) {
				// A non-empty service list that belongs to a different playlist is left alone, so
				// binding never replaces another screen's playback.
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0){ // Playlist is loaded into service
					if (playlist.isSamePlaylist(servicePlaylist)) { //Activity playlist is a copy
						// Both fields now refer to one object, so index changes made by the player
						// show in the list without copying.
						playlist = servicePlaylist; // Use service playlist
						// Each time the service list is assigned or adopted, the start position is
						// reset and auto-resume turned off; the same pair recurs throughout the
						// class.
						playerService.startPosition = 0;
						playerService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else { // Playlist may be brand new or the service was killed while stopped
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
				}
				// The condition reads stopped || (paused && !sameList) because && binds tighter
				// than ||. A stopped player, or one paused on another list, starts the requested
				// track. One paused on this list keeps its spot, yet the request is still
				// consumed.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
					if (playerService.isStopped() || playerService.isPaused() && !sameList) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending){
					playTrackAt(0);
					autoStartPending = false;
				}
			}
			// Icons follow the stored preferences, not the service list just adopted.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; playerService keeps its reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The shared cache file is switched in and the per-screen file is loaded only after
			// the binder arrives, because both calls need the service instance.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made current first; the load then merges this section's own
			// cache file into it.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179505_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheBindingTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time label. stopTitleBlink stops the ticks and forces the
	 * label visible again.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{

		@Override
		public final void run()
		{
			// The label is looked up lazily by setCurrentTimeText, so it may not exist yet on the
			// first tick.
			if (currentTimeView != null){
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second and reposts itself on the seek bar only while the player
	 * reports playing. After a pause or stop the chain ends, and updatePlaybackUi must start it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable(){
		@Override
		public final void run()
		{
			if (playerService != null && seekBar != null){
				int pos = playerService.getPosition();
				// -1 means the player has no position. The bar is handed -1, which ProgressBar
				// clamps to its minimum, and the label shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (playerService.isPlaying()){
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with the player's
	 * state, off the main thread. It asks the adapter to redraw when any record changed. The
	 * activity field must be set before execute, because doInBackground dereferences it at once.
	 */
	final class AudioTrackTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio179505 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// Any status or flag write sets this flag, and onPostExecute redraws only when it is
			// true.
			boolean changed = false;
			Playlist listToModify = activity.playlist;
			// With no list or no bound cache service the run returns false, so nothing redraws.
			if (listToModify == null || activity.cacheService == null) {
				return changed;
			}

			// Both cache policies are read once per run, so a mid-run change takes effect on the
			// next run.
			boolean cacheEnabled = CachePolicy.isCacheEnabled();
			boolean downloadWhilePlaying = CachePolicy.isAutoDownloadEnabled();

			if (activity.playerService != null) {
				// Update list to change playing track if it's our playlist.
				boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
				// When another list is playing, entries are matched against an empty placeholder
				// instead of a track from that list.
				AudioItem nowPlaying = (isPlayingThisList ? activity.playerService.getCurrentItem() : AudioItem.empty());

				// For each track in playlist
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++){
					// Cancellation is checked before each entry. A cancelled task gets onCancelled
					// instead of onPostExecute, so partial changes never trigger a redraw.
					if (isCancelled()) return changed;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					String key = item.uri;
					boolean isNowPlayingTrack = item.matches(nowPlaying);

					// If track has a cache item
					if (activity.cacheService.isDownloaded(key)){
						// Remove invalid items from the cache.
						CacheItem cache = activity.cacheService.getCacheItem(key);

						// An entry flagged as cached keeps the flag only while caching is on and
						// its file exists; otherwise the flag is cleared.
						if (cache.cached){
							boolean pinned = cacheEnabled && activity.hasCachedFile(cache.fileName);
							if (!pinned){
								activity.cacheService.setItemFlag(key, false);
								changed = true;
							}
						} else { // fully downloaded file
							// A DOWNLOADED entry whose file is present is flagged as cached. With
							// the file gone or caching off, its state drops to NONE. Either way
							// changed is set, so every DOWNLOADED entry forces a redraw.
							if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								boolean pinned = cacheEnabled && activity.hasCachedFile(cache.fileName);
								if (pinned){
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}

						// Download the QUEUED items
						CacheItem.CacheState state = cache.state;
						// Queued entries start downloading only when auto-download is on and the
						// item is a downloadable, non-live file.
						if (downloadWhilePlaying && state == CacheItem.CacheState.QUEUED){
							if (item.isDownloadable() && !item.type.isLiveStream()){
								activity.cacheService.downloadFile(item.uri);
							}
						} else {
							// Update states as necessary
							if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
								// A PLAYING or STREAMING mark left on an entry the player is not
								// on is downgraded to STOPPED, which clears stale rows after a
								// track change.
								if (!isPlayingThisList || !isNowPlayingTrack) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
					}
					// The entry being played is marked STREAMING, PLAYING or PAUSED. A stopped
					// player leaves it alone, and continue skips setting changed.
					if (isPlayingThisList && isNowPlayingTrack){
						if (activity.playerService.isPlaying()){
							if (activity.playerService.isStreaming()){
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.playerService.isPaused()){
							activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						changed = true;
					}
				}
			} else {
				// For each track in playlist
				int count = activity.playlist.size();
				// Without a bound player only the file checks run; playback marks are left as they
				// are.
				for (int i = 0; i < count; i++){
					if (isCancelled()) return changed;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					String key = item.uri;

					// If track has a cache item
					if (activity.cacheService.isDownloaded(key)){
						// Remove invalid items from the cache.
						CacheItem cache = activity.cacheService.getCacheItem(key);

						if (cache.cached){
							boolean pinned = cacheEnabled && activity.hasCachedFile(cache.fileName);
							if (!pinned){
								activity.cacheService.setItemFlag(key, false);
								changed = true;
							}
						} else { // fully downloaded file
							if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								boolean pinned = cacheEnabled && activity.hasCachedFile(cache.fileName);
								if (pinned){
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Cancellation is checked again in case it arrived after the background work finished.
			if (isCancelled()) return;

			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null){
					// A full redraw, because the task does not record which rows changed.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Turns player broadcasts into control updates. Every broadcast is dropped unless the service
	 * is on this screen's list, so another list's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()){
				return;
			}

			// State changed broadcast will contain only the final state for the sequence of events
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)){
				// valueOf throws if the extra is missing or is not a PlayerState name, so the
				// sender must always include a valid state.
				String stateText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateText);

				switch (newState){
					// A new track is loading: show its title, show pause, stop blinking and zero
					// the bar and label.
					case Preparing:
						if (null != playerService) {
							setTrackTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// A pause keeps the position on screen and makes the time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != titleBlinker) {
							titleBlinker.start();
						}
						break;

					case Stopped:
						// onStop nulls seekBar, so it may need to be found again here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked only when it shows real text. A null status or the
						// no_track placeholder is left as it is.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					default:
						break;
				}

				// Update adapter state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw so each entry's state icon follows the new player state.
				if (null != adapter){
					adapter.notifyDataSetChanged();
				}

			}else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)){
				// Seek broadcasts update the bar and label without touching the play buttons.
				if (seekBar != null){
					int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// An empty or missing text shows the no_track placeholder. Otherwise, a stopped
				// player blanks the line when it already shows real text: with status "Song A" and
				// state Stopped, "Song B" becomes "".
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				if (null == nowPlayingText || 0 == nowPlayingText.length()) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (null != playerService && playerService.getState() == AudioService.PlayerState.Stopped
							&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitleText(nowPlayingText);
			} else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)){
				// Nothing to do for a track change
			}
			else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)){
				// Errors replace the title line; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ringtone results are not reported to the user
			if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)){
			}
			else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)){
			}
		}

	}
	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
	 * list, a failed load falls back to expansion, and expansion results or expansion errors stop
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Computed before the list is replaced. It is true when the service has no list or
				// holds the same playlist as the old one, which allows the new list to be pushed
				// to the service below.
				boolean playingThisCurrentList = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

				// The current modes are captured from preferences first, so the loaded list takes
				// the user's present choices instead of any modes stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio179505_PlaylistManager.getCurrentPlaylist();

				// Use the loaded list
				if (loadedPlaylist != null){
					// The field is assigned before syncServicePlaylist, which compares the service
					// list against this field.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the list, with the modes just applied, back to the same JSON file.
					savePlaylistToFile();
					if (playingThisCurrentList){
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					// The controls and the paused blink are refreshed after the swap, since
					// isPlayingThisPlaylist now tests the new list.
					updatePlaybackUi();
					if (playerService != null && isPlayingThisPlaylist() &&
							playerService.getState() == AudioService.PlayerState.Paused){
						if (titleBlinker != null){
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// With no saved list available, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();

			} else if ("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				boolean playingThisCurrentList = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio179505_PlaylistManager.getCurrentPlaylist();

				// Use the expanded list
				if (expandedPlaylist != null){
					// The same swap as for a loaded list, minus the save, because expansion is
					// started with its own save request.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisCurrentList){
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}

				// The spinner stops even when no expanded list was available.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
				// Nothing to do once saved

			} else if ("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.ERROR".equals(action)){
				String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (status != null){

					// valueOf throws on a status name outside PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only expansion errors end the spinner; load and save errors leave the
						// screen unchanged.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded list to the player service. When the service already holds a version of
	 * the same playlist, the player's current track position is carried into the new list first.
	 * When it holds a different playlist, the method returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (playerService != null && loadedPlaylist != null){
			Playlist nowPlayingList = playerService.getPlaylist();
			if (nowPlayingList != null){	// Service has a playlist stored
				Playlist.prepare();
				// Both callers assign the field before calling, so playlist and loadedPlaylist are
				// the same object here.
				if (!nowPlayingList.isEqualTo(playlist)){
					if (!nowPlayingList.isSamePlaylist(loadedPlaylist)){
						return;
					}
					// The service list's own index is trusted only if it still points at the item
					// the player reports.
					int index = nowPlayingList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(nowPlayingList.getItem(index), playerService.getCurrentItem())){
						// The list doesn't match what the player is playing.  Search for current item
						AudioItem nowPlaying = playerService.getCurrentItem();
						if (nowPlaying != null) {
							// Lookup is by item equality first, then by URI. An entry whose
							// metadata changed on reload but whose URI did not is still found.
							index = loadedPlaylist.indexOf(nowPlaying);	// First comparison
							if (index == -1){
								index = loadedPlaylist.indexOfUri(nowPlaying.uri); // Falling back to key comparison
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index)){
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Save playback settings
				loadedPlaylist.playerState = playerService.getState();
			}

			// Also reached when the service had no list at all, so a fresh service receives the
			// loaded list.
			playerService.setPlaylist(loadedPlaylist);
			playerService.startPosition = 0;
		}
	}

	/**
	 * True only for a non-empty name whose path, resolved by the cache service, exists on disk. It
	 * is always false while the cache service is unbound. AudioTrackTask calls it from its
	 * background thread.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the listening_to text for one track: the title, then album, artist and year in
	 * parentheses, then the URL. For example, title "Song", artist "Band" and year "1999" with no
	 * album give "Song (Band, 1999)". A track without a title uses its URI alone, and a null item
	 * still fills the format with an empty title.
	 */
	private String describeTrack(AudioItem item){
		String title ="";
		if (null != item) {

			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0){
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Collect track info
				StringBuilder sb = new StringBuilder();
				sb.append(trackTitle);
				if (hasAlbum || hasArtist || hasYear) {
					sb.append(" (");
					if (hasAlbum){
						sb.append(album);
						if (hasArtist){
							sb.append(", ").append(artist);
						}
						if (hasYear){
							sb.append(", ").append(year);
						}
					} else if (hasArtist){
						sb.append(artist);
						if (hasYear){
							sb.append(", ").append(year);
						}
					} else if (hasYear){
						sb.append(year);
					}
					sb.append(")");
				}
				title = sb.toString();
				// Web items get their URI after a space, so shared text carries a link.
				if (item.hasUrl()){
					if (title.length() > 0){
						title += " ";
					}
					title += item.uri;
				}
			}else {
				if (item.uri != null && item.uri.length() > 0){
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list within maxAge.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that follow.
	 */
	private void startPlaylistLoad(long maxAge){
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.LOAD", null, this, Audio179505_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME","Audio179505_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		startService(intent);
	}

	/**
	 * Sets the list's index, then looks up the item through the adapter, so without an adapter
	 * nothing plays. It then hands the list to the service and starts it with the index as an
	 * extra. recyclerView must already be set.
	 */
	private void playTrackAt(int index)
	{
		// Set the playlist index
		if (null != playlist){
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null) {
			if (playerService != null) {
				// Play the track
				playerService.setPlaylist(playlist);
				// The start position is reset so the chosen track plays from the beginning.
				playerService.startPosition = 0;
				playerService.setAutoResume(false);
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitleText look it up
				// again.
				trackTitleView = null;

				// A send without a binding also binds, so onServiceConnected refreshes the UI once
				// the binder arrives.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Before the menu exists there is no item to expand, so the request is remembered in
	 * refreshSpinning and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a stopped spinner is not replayed
	 * later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Stores a freshly built list in the manager's static slot, then asks the manager service to
	 * expand it from the four resource arrays and save the result to the JSON file. The spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179505_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path="Audio179505/playlist_638277_531164_179505";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		// The built list goes into the manager's slot before the service starts; the intent
		// carries only resource ids.
		Audio179505_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",R.array.Audio179505_track_files);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio179505_track_titles);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio179505_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio179505_track_types);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME","Audio179505_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches an adapter on first use or swaps in the current list. It then restores the saved
	 * scroll row and consumes any pending autoplay request. It returns early when there is no
	 * recycler.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null) return;

		// Make sure the adapter is hooked up
		if (recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179505));
		}else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll row lives in the activity's private preferences, not in the named file that
		// getPrefs opens for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs){
			int pos = prefs.getInt("listIndex",0);
			if (null != layoutManager){
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && playerService != null) {
			// Either request is consumed even when the player state skips playback, so it cannot
			// fire later. Example: a player paused on this list leaves the pause in place and
			// clears the request.
			if (autoPlayTrack >= 0) { // Play a specific track

				// Make sure not interrupting a different playlist
				boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() || playerService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else  if (autoStartPending){

				// Make sure not interrupting a different playlist
				boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() || playerService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoStartPending = false;
		}
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);

	}

	/**
	 * The named file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf throws on an unknown stored name.
	 * The list, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		SharedPreferences sharedPref = this.getPrefs();
		Playlist.RepeatMode mode = null;
		if (null != sharedPref) {
			String modeString = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (null == mode){
			if (null != playlist){
				mode = playlist.repeatMode;
			}else if (null != playerService){
				mode = playerService.getRepeatMode();
			}else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The same lookup for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		SharedPreferences sharedPref = this.getPrefs();
		Playlist.ShuffleMode shuffleMode  = null;
		if (null != sharedPref) {
			String modeString = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (null == shuffleMode){
			if (null != playlist){
				shuffleMode = playlist.shuffleMode;
			}else if (null != playerService){
				shuffleMode = playerService.getShuffleMode();
			}else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the list's
	 * player state and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void savePlaybackPosition(){
		if (layoutManager != null){
			SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) currentIndex = 0;
			if (null != sharedPref){
				SharedPreferences.Editor editor = sharedPref.edit();
				if (null != editor){
					editor.putInt("listIndex",currentIndex);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current list to the manager's static slot, then starts the SAVE action for the
	 * same JSON file.
	 */
	private void savePlaylistToFile(){
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.action.SAVE", null, this, Audio179505_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME","Audio179505_playlist.json");
		Audio179505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound, a list exists, and the service holds the same playlist;
	 * most UI decisions hinge on it.
	 */
	private boolean isPlayingThisPlaylist(){
		return playerService  != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Finds the seek bar again. It then either fills every control from the service when the
	 * service is on this list, or resets all controls to placeholders and redraws the list.
	 */
	private void updatePlaybackUi(){
		// Set up the player UI
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					// The bar's range is the track duration in the units getPosition uses, so
					// progress and seeks share one scale.
					seekBar.setMax(playerService.getDuration());
					// The title is replaced only when it is missing or shows the placeholder, so a
					// text already on screen, such as an error message, stays.
					if (null == trackTitleView || null == statusText
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(playerService.getNowPlayingText());
					}
					int pos = playerService.getPosition();
					String position = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						position = TimeFormatter.format(pos);

					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(position);
					int dur = playerService.getDuration();
					position = "0:00";
					if (dur != -1) {
						position = TimeFormatter.format(dur);
					}
					setTotalTimeText(position);

					// Starts the once-a-second progress chain only while playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Installed on every call. Only user drags seek, and only when the service is on
				// this list; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && null != playerService) {
							if (isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				// Without this list playing, rows redraw to clear any playback marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so later comparisons still see
	 * the intended text.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(position);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}


	/**
	 * Pause is shown only when playing is true and the service is on this list; otherwise play is
	 * shown. Whenever both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean setPlay = true;
		if (playing && isPlayingThisPlaylist()) setPlay = false;

		// Show play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (setPlay){
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		// Show pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (setPlay){
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Shuffle on tints the current drawable with the primary color; sequential reloads the
	 * drawable and tints it with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle == null) return;
		switch (mode) {
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies a shuffle mode to the activity list and the service list, reshuffling on SHUFFLE.
	 * The service list is reshuffled only when hasSameOrder reports a different order from the
	 * freshly shuffled activity list, or when there is no activity list. The mode is persisted and
	 * the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toastText) {
		// Set playlist mode
		if (null != playlist){
			playlist.shuffleMode = mode;
			if (Playlist.ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}

		// Set service mode
		Playlist servicePlaylist = null;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
			if (Playlist.ShuffleMode.SHUFFLE == mode) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Set the icon
		updateShuffleIcon(mode);

		// Save to preferences
		SharedPreferences sharedPref = getPrefs();
		if (null != sharedPref){
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor){
				// Persisted so that getShuffleMode, which reads preferences first, returns the new
				// mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * Each repeat mode gets its own drawable and tint; unknown modes fall back to the OFF look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat == null) return;
		switch (repeatMode){
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the mode on the service, then on the list, updates the icon and persists REPEAT_MODE.
	 * The optional toast confirms the change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText){
		// Set service mode
		if (null != playerService) {
			playerService.setRepeatMode(repeatMode);
		}

		// Set playlist mode
		if (null != playlist){
			playlist.repeatMode = repeatMode;
		}

		// Set the icon
		updateRepeatIcon(repeatMode);

		// Save to preferences
		SharedPreferences sharedPref = getPrefs();
		if (null != sharedPref){
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Share is forced into the action bar when enabled and removed otherwise. The refresh entry
	 * stays only when refreshNeeded, and a spinner requested earlier starts now that its item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the icon
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the stored modes each time the menu opens.
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (null != subMenu) {
				MenuItem shuffleOption = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != shuffleOption) {
					shuffleOption.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenu) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (null != subMenu) {
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatOption = subMenu.findItem(repeatModeId);
				if (null != repeatOption) {
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unhandled items fall through to the superclass. Repeat choices count as handled only
		// when a list exists.
		boolean handled = false;
		switch (item.getItemId())
		{
			// This entry always just shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false; // Keep going to allow the menu manager to uncheck this
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false; // Keep going to allow the menu manager to uncheck this
				break;

			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (playerService != null)
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				handled = true;
				break;
			// Share text comes from the service's now-playing text plus the track URL when the
			// service has a track. Otherwise it comes from the current list item, and as a last
			// resort from the TrackLabels fallback. For example, now-playing "Song" on a web item
			// gives the listening_to text for "Song", a space, then the URI.
			case R.id.share:
				String shareTrackTitle = "";
				if (playerService != null && playerService.hasTrack()) {
					String trackTitle = playerService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareTrackTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = playerService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()){
						if (shareTrackTitle.length() > 0)
							shareTrackTitle += " ";
						shareTrackTitle += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareTrackTitle += describeTrack(audioItem);
				}
				if (shareTrackTitle.length() == 0){
					shareTrackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, this.nowPlayingIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareTrackTitle);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.refresh:
				// Save the track info for startup
				savePlaybackPosition();

				// Start playlist expansion
				expandPlaylist();

				// Two events are sent: one tagged with this screen and one untagged.
				Analytics.trackEvent("Audio", "Refresh", "Audio179505");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
		}

		if (!handled){
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}

		return true;
	}

	/**
	 * Forces the time label visible, so a blink stopped mid-cycle never leaves it hidden. Nothing
	 * happens until the label has been looked up.
	 */
	private void stopTitleBlink(){
		if (titleBlinker != null && currentTimeView != null){
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores empty messages and reuses the single Toast, replacing its text.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) return;

		// Play the track
		playTrackAt(position);

		Analytics.trackEvent("Audio", "Play", "Audio179505");
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group. The ringtone
	 * entry also requires a device with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (null == playlist || false == playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null){
			menu.setHeaderTitle(item.title);
			menu.add(MENU_CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhone()){
			menu.add(MENU_CONTEXT_RINGTONE_TRACK, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled){
			menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled){
			menu.add(MENU_CONTEXT_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled){
			menu.add(MENU_CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			// Play restarts the service on this list at the list's current index, or at 0 when
			// there is no list.
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.trackEvent("Audio", "Play", "Audio179505");
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
				startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
				startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// When the service is on another list, prev and next only move this list's index
				// and redraw; nothing plays.
				startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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

	/**
	 * A grant finishes the parked ringtone request. The pending fields are cleared for every
	 * request code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[]permissions, int[]grantResults){
		switch(requestCode){
			case REQUEST_CODE_RINGTONE:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SOUND:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		this.pendingRequestCode=-1;
		this.pendingTrackIndex=-1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// On return from the settings screen the permission is checked again. If it is granted and
		// a request is parked, the storage step runs next; otherwise the parked request is
		// dropped.
		if(requestCode==REQUEST_CODE_WRITE_SETTINGS){
			if(canWriteSettings()){
				if(this.pendingRequestCode!=-1 && this.pendingTrackIndex!= -1){
					this.requestStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}else{
				this.pendingRequestCode=-1;
				this.pendingTrackIndex=-1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Below API 23 there is no write-settings permission to ask for, so it counts as granted.
	 */
	private boolean canWriteSettings(){
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Second stage of the ringtone chain. Without storage permission it shows a rationale dialog
	 * or asks directly, and the grant returns through onRequestPermissionsResult under the same
	 * code. With permission it sets the tone at once and clears the parked request.
	 */
	private void requestStorageThenSetRingtone(int requestCode, int trackIndex){
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialogInterface,int which){
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog callback runs later, so it reads the parked code from
								// the field instead of the parameter.
								ActivityCompat.requestPermissions(Audio179505.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode=-1;
								pendingTrackIndex=-1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialogInterface){
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
					}
				});
			}else{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
			return;
		}

		switch(requestCode){
			case REQUEST_CODE_RINGTONE:
				this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_SOUND:
				this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		this.pendingRequestCode=-1;
		this.pendingTrackIndex=-1;
	}

	/**
	 * First stage on API 23 and up when writing settings is not allowed. It parks the request,
	 * explains, and opens the system write-settings screen for this package; the answer comes back
	 * in onActivityResult.
	 */
	private void requestWriteSettingsThenSetRingtone(final int requestCode, final int trackIndex){
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialogInterface,int which){
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
						startActivityForResult(intent, Audio179505.REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface dialogInterface){
				pendingRequestCode=-1;
				pendingTrackIndex=-1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
		android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = ad.create();
		dialog.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu; -1 marks an item that did
		// not come from there.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()){
			case MENU_CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null){
						// Only the item is stored here. onPrepareDialog for the progress dialog
						// starts the actual lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_CONTEXT_RINGTONE_TRACK:
				if (!ringtoneEnabled) break;
				// Write-settings permission is obtained first, then storage, and finally the tone
				// is set.
				if(canWriteSettings()){
					this.requestStorageThenSetRingtone(REQUEST_CODE_RINGTONE, position);
				}else{
					this.requestWriteSettingsThenSetRingtone(REQUEST_CODE_RINGTONE, position);
				}
				break;
			case MENU_CONTEXT_NOTIFICATION_SOUND:
				if (!notificationEnabled) break;
				if(canWriteSettings()){
					this.requestStorageThenSetRingtone(REQUEST_CODE_NOTIFICATION_SOUND, position);
				}else{
					this.requestWriteSettingsThenSetRingtone(REQUEST_CODE_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_CONTEXT_ALARM_SOUND:
				if (!alarmEnabled) break;
				if(canWriteSettings()){
					this.requestStorageThenSetRingtone(REQUEST_CODE_ALARM_SOUND, position);
				}else{
					this.requestWriteSettingsThenSetRingtone(REQUEST_CODE_ALARM_SOUND, position);
				}
				break;
			case MENU_CONTEXT_SHARE:
				if (!shareEnabled) break;

				Intent sendIntent = null;
				String message = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						message = describeTrack(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, TrackLabels.getLabel(this, this.nowPlayingIndex));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;

			case MENU_CONTEXT_PLAY_TRACK:
			case MENU_CONTEXT_PLAY:
				playTrackAt(position);
				Analytics.trackEvent("Audio", "Play", "Audio179505");
				break;
			// Builds a play PendingIntent carrying the index, list id, manager action prefix,
			// optional title, and a nested PendingIntent that reloads the saved list. The cache
			// service downloads the file and receives the play intent for autoplay. Two fresh
			// IdGenerator ids keep the two PendingIntents from matching each other or earlier
			// ones.
			case MENU_CONTEXT_PLAY_AND_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int pendingIntentId = IdGenerator.next();
						Playlist thisPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
						if (null != thisPlaylist){
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						// Pass the prefix to the service
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179505_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Audio179505_PlaylistManager.createLoadIntent(this, "Audio179505_playlist.json");
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (null != playPendingIntent) {
							if (null != cacheService) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								// While unbound, the download is requested by starting the cache
								// service with an intent instead of a direct call.
								Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							Analytics.trackEvent("Audio", "Play", "Audio179505");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case MENU_CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (null != cacheService) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Removal is only attempted while the cache service is bound.
			case MENU_CONTEXT_REMOVE_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_CONTEXT_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (null != cacheService) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_CONTEXT_STOP:
				// Stop and pause act only when the item is the current track of the list the
				// service is playing.
				if (playerService != null && playlist != null) {
					if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_CONTEXT_PAUSE:
				if (playerService != null && playlist != null) {
					if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_CONTEXT_RESET:
				if (playerService != null && playlist != null) {
					boolean updated = false;
					// The current track of the playing list is also sought to 0. Any other entry
					// only has its stored progress reset in the cache, and only when the cache
					// service is bound.
					if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);
						if (null != cacheService) {
							cacheService.updateProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (null != cacheService) {
						cacheService.updateProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtoneFromTrack(int trackIndex, int type)
	{
		// Make sure we can access the external storage
		String state = Environment.getExternalStorageState();
		// Runs its checks in order: storage mounted, a valid item, not a live stream, and a phone
		// for the ringtone type. Each failure shows a toast naming the sound type. The item, list
		// folder and type then go to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(state)){
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				// A live stream can't be used as a ringtone
				if (audioItem.type.isLiveStream()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}

				// Without a phone a ringtone can't be set
				if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE){
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type; every
	 * caller passes one of the three.
	 */
	private String getRingtoneTypeName(int type)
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

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the listeners and the recycler, restores saved state, reads the
	 * autoplay extra, then picks a playlist source. If the manager is busy its result is awaited;
	 * an expandable list is loaded from file; otherwise the list is built from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio179505_activity_title);

		// Get references to views
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id its own root declares.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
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

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		// Shuffle mode icon
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		// Repeat mode icon
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The recycler must exist in the layout; later code dereferences it without checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state
		boolean restoringTrackInfo = false;
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending lookup also counts as restoring track info, which affects the
			// load below.
			if (pendingItem != null) restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText  = savedInstanceState.getString("StatusText");
			if  (null != statusText) {
				setTrackTitleText(statusText);
			}

			// The refresh flags come back here, so a spinner running before recreation restarts
			// when the menu is built.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =  savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=  savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Process the intent
		Intent intent = getIntent();
		if (null != intent) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;



		// Get the playlist
		if (Audio179505_PlaylistManager.isLoadingOrExpanding(this)){
			// While the manager is busy, no second load starts. Its broadcast reaches
			// playlistReceiver once onStart registers it, and the spinner resumes only for an
			// expansion.
			if (savedInstanceState ==  null) {
				// Set the playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179505_track_types, R.array.Audio179505_track_files);
				refreshNeeded=playlistExpandable;
			}
			if (Audio179505_PlaylistManager.isExpanding(this)){
				startRefreshAnimation();
			}
		}else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179505_track_types, R.array.Audio179505_track_files);
			if (playlistExpandable){
				refreshNeeded=true;
				// The max-age extra is one day. It is 0 when
				// track info is showing or being restored after recreation.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}else {
				// Load the local playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built straight from the four resource arrays with the
				// stored modes and shown at once.
				expander.path="Audio179505/playlist_638277_531164_179505";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio179505_track_files, R.array.Audio179505_track_titles, R.array.Audio179505_track_descriptions, R.array.Audio179505_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = this.getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}


		// Set volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation  = display.getRotation();
		}

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With color -1 the primary color becomes the toolbar theme's text color; it stays unchanged
	 * if the theme has no toolbar style. Any other value is used directly. The secondary color is
	 * derived from the primary, and both tint the controls.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = color;
			}
		}else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0){
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		// Player controls
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null){
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null){
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null){
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null){
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle mode icon
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null){
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat mode icon
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null){
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int appColor, int textColor)
	{
		// -1 means no app color, and the background is left as it is.
		if (appColor != -1) {
			this.backgroundColor = appColor;

			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog. trackInfoView is kept so
	 * onPrepareDialog and onSaveInstanceState can reach the info layout.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id){
			case DIALOG_TRACKINFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, drops the pending item and
				// removes the dialog, so the next request builds a new one.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null){
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled, so it cannot post into a destroyed activity.
		if (infoTask != null){
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		playerService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause stores the scroll row and playback index for the next launch.
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * For the info dialog, each section's heading, line and text are shown or hidden by whether
	 * its string is empty. For the progress dialog, the matching lookup starts: stream metadata,
	 * asset tags, or remote tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id){
			case DIALOG_TRACKINFO:
				if (showingTrackInfo && trackInfoView != null){

					// Title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null){
						if (trackInfoTitle != null && trackInfoTitle.length() > 0){
							titleText.setText(trackInfoTitle);
						}else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0){
						if (artistHeading != null){ artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null){artistLine.setVisibility(View.VISIBLE);}
						if (artistText != null){
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}else {
						if (artistHeading != null){ artistHeading.setVisibility(View.GONE); }
						if (artistLine != null){artistLine.setVisibility(View.GONE);}
						if (artistText != null){ artistText.setVisibility(View.GONE); }
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
						if (albumHeading != null){ albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null){albumLine.setVisibility(View.VISIBLE);}
						if (albumText != null){
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}else {
						if (albumHeading != null){ albumHeading.setVisibility(View.GONE); }
						if (albumLine != null){albumLine.setVisibility(View.GONE);}
						if (albumText != null){ albumText.setVisibility(View.GONE); }
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0){
						if (yearHeading != null){ yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null){yearLine.setVisibility(View.VISIBLE);}
						if (yearText != null){
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}else {
						if (yearHeading != null){ yearHeading.setVisibility(View.GONE); }
						if (yearLine != null){yearLine.setVisibility(View.GONE);}
						if (yearText != null){ yearText.setVisibility(View.GONE); }
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
						if (shoutcastHeading != null){ shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null){shoutcastLine.setVisibility(View.VISIBLE);}
						if (shoutcastText != null){
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}else {
						if (shoutcastHeading != null){ shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null){shoutcastLine.setVisibility(View.GONE);}
						if (shoutcastText != null){ shoutcastText.setVisibility(View.GONE); }
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0){
						if (descriptionHeading != null){ descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null){descriptionLine.setVisibility(View.VISIBLE);}
						if (descriptionText != null){
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted because the text is laid out only after this
							// pass; scrolling now would be undone.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable(){
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}else {
						if (descriptionHeading != null){ descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null){descriptionLine.setVisibility(View.GONE);}
						if (descriptionText != null){ descriptionText.setVisibility(View.GONE); }
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null){
					AudioItem audioItem = pendingItem;
					if (audioItem.type.isLiveStream()){
						// Only query the stream if its 7.html hasn't failed before
						if (hasNewBadHtml(audioItem.uri)){
							// The listener receives the metadata result for the live stream.
							pendingItem = audioItem;
							Audio179505ItemListener client = new Audio179505ItemListener(this, audioItem);
							MetadataTask task = new MetadataTask(client);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});

						} else {
							// The stream already failed this way, so empty info is shown without a
							// network call.
							showTrackInfo(audioItem, TrackMetadata2.empty());
						}
					} else {
						pendingItem = audioItem;
						Audio179505MetadataListener callback = new Audio179505MetadataListener(this, audioItem);
						// Asset paths are relative to the list folder: folder "music" and URI
						// "a.mp3" open "music/a.mp3".
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String assetPath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)){
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								// Close the dialog
								infoTask = null;
								// The lookup is abandoned and an error runnable posted to the main
								// thread.
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio179505ErrorRunnable(this, audioItem));
								}
							}
						} else {
							// Any other track is inspected remotely by its URI.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}else {
					// The progress dialog was prepared with no item, such as after a failed
					// restore; a toast is posted and the case is logged.
					if (handler != null) {
						handler.post(new Audio179505ToastRunnable(this));
					}
					Analytics.trackEvent("Audio","Show Track Info","Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the saved description scroll, so the next info dialog opens at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True when the URL is non-null and differs from the last failing one. Null gives false, as
	 * does the URL of the last failure.
	 */
	private boolean hasNewBadHtml(String url){
		if (url != null && !url.equals(lastBadHtml)){
			return true;
		}
		return false;
	}


	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info)
	{
		// The pending fields are cleared at once, so a later save does not restore a finished
		// lookup.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackMetadata2.empty() is compared by reference, so only that exact instance
					// counts as "no stream info".
					if (info != null && info != TrackMetadata2.empty()) {
						// For a live stream, the title gains the current song after a blank line,
						// and the listener figures become a block of lines.
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						// A non-zero status reads as online.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +  lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = audioItem.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
					}

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the track description
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the
					// sections.
					showDialog(DIALOG_TRACKINFO);
					// The event label reflects whether this URI is the last failing one.
					Analytics.trackEvent("Audio","Show Track Info",(hasNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload the local playlist and check if there's a remote list waiting
		if (playlistExpandable){
			// After a restart an expandable list is refreshed from the manager's last status.
			// EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
			// does nothing.
			AdLoader.refresh();
			PlaylistStatus status = Audio179505_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}

		}

	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio179505_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared helper with the key "none".
		return appHelper.isEnabled(this, "none");
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName(){
		String name = "Audio".toLowerCase();
		return name + "_event";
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
		// Marks a configuration change in progress; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The scroll offset is
	 * taken from the live dialog view, so the recreated dialog reopens at the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null){
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on each start so preference changes take effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before binding, so a second start while binding is pending does not
			// bind again.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			// Bound only when not already bound; the connection loads the cache files on arrival.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts
		if (null == audioReceiver) {
			// Player, ringtone and playlist manager receivers are created and registered only when
			// absent, which pairs each with the unregister in onStop.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Ringtone broadcasts
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager broadcasts
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Set up the player UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio179505_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable list is saved on stop unless the manager is already saving or
			// expanding.
			savePlaylistToFile();
		}

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Audio Service broadcasts
		if (audioReceiver != null){
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Set ringtone broadcasts
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Playlist manager broadcasts
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again after restart; the blinker and spinner are
		// stopped so nothing runs while hidden.
		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null){
			titleBlinker.stop();
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

}
