/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through seek
 * bar, play, pause, previous, next, shuffle and repeat controls. The playlist is either built at
 * once from resource arrays or, when expandable, obtained from Audio179544_PlaylistManager. That
 * manager is started with LOAD, EXPAND and SAVE intents and answers with local broadcasts; the
 * receiver replaces the playlist field with the result and hands it to the player service. Player
 * state reaches the screen through AudioServiceReceiver broadcasts plus a one-second
 * progressUpdater loop posted on the seek bar. Bindings and receivers are set up in onStart and
 * released in onStop, so service-dependent code checks playerService for null. Context-menu
 * entries fetch track info through async tasks and two managed dialogs, set a track as a system
 * sound after settings and storage permission steps, share, and manage cached downloads through
 * AudioCacheService.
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

import com.mivorio.dev531164.app638277.AudioService.PlayerState;
import com.mivorio.dev531164.app638277.CacheItem.CacheState;
import com.mivorio.dev531164.app638277.Playlist.AdvanceReason;
import com.mivorio.dev531164.app638277.Playlist.PlaylistSource;
import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.RepeatMode;
import com.mivorio.dev531164.app638277.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio179544 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Name of the playlist file the manager loads, saves and writes after expanding; the
	 * download-and-play menu path also passes it to createLoadIntent.
	 */
	private final static String     DEFAULT_PLAYLIST_FILE = "Audio179544_playlist.json";

	/**
	 * Keys in the preferences file from getPrefs; the values are enum names, and Enum.valueOf
	 * throws if a stored name is not a ShuffleMode or RepeatMode constant.
	 */
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE   = "REPEAT_MODE";

	/**
	 * IDs for the managed dialog cycle of showDialog, onCreateDialog and onPrepareDialog: 3 is the
	 * indeterminate progress dialog during a lookup, 2 the finished track-info view.
	 */
	private final static int DIALOG_TRACK_INFO         = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group IDs; every entry's item ID is the row position. The three sound groups
	 * double as permission request codes, so onRequestPermissionsResult can tell which sound type
	 * to set.
	 */
	private final static int MENU_GROUP_RINGTONE           = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND        = 3;
	private final static int MENU_GROUP_SHARE              = 4;
	private final static int MENU_GROUP_TRACK_INFO         = 6;

    private static boolean firstRun = true;

    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String                 statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioService playerService;
	/**
	 * serviceBound is set in onServiceConnected. bindRequested keeps onStart from binding again
	 * while a bind is still pending, and onStop clears both together.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved across recreation and reapplied after the
	 * description is filled; it is reset to 0 for every newly shown track.
	 */
	int        trackInfoScrollY;

    /**
     * Texts shown by the track-info dialog; they are filled by fillTrackInfo or the listener
     * helpers and round-trip through the instance state.
     */
    String       trackInfoTitle;
    String       trackInfoAlbum;
    String       trackInfoArtist;
    String       trackInfoYear;
    String       trackInfoShoutcast;
    String       trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. onCreate treats that
	 * as restoring track info, which changes the playlist load age to 0.
	 */
	AudioItem     trackInfoItem;
	/**
	 * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI remembered as bad, compared in isNewBadHtml to skip a metadata fetch; volatile so
	 * a write made on another thread becomes visible to the UI thread.
	 */
	volatile String      lastBadHtml;

	/**
	 * True when the track arrays say the playlist must be built by the playlist manager; onRestart
	 * and onStop only talk to the manager when it is set.
	 */
	private boolean playlistExpandable;

	protected RecyclerView       recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a request to show the refresh spinner made before the menu
	 * existed, so onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean  startProgressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Only passed to TrackLabels.getLabel when a share message would otherwise be empty.
	 */
	int currentIndex = -1;
	/**
	 * Together these carry a set-as-sound request across the settings screen and the permission
	 * dialog; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tint colors for the controls; applyThemeColors replaces them from the theme or its argument,
	 * and keeps the previous primaryColor when given -1 and no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int controlsBackgroundColor;

	private boolean ringtoneEnabled             = false;
	private boolean notificationSoundEnabled    = false;
	private boolean alarmSoundEnabled           = false;
	private boolean shareEnabled                = true;
	private boolean shareOptionEnabled          = true;

	private TextView titleView;
	private SeekBar  seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each titleBlinker tick; the current-time view is made visible when it was true
	 * and invisible when it was false.
	 */
	private boolean titleVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Bound cache service and the task that reconciles its per-item cache states with files on
	 * disk and with playback; onStop cancels the task and unbinds.
	 */
	private AudioCacheService cacheService;
	private CacheBinding   cacheBinding;
	private boolean          cacheServiceBound;
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Track requested through the AutoPlayTrack start extra. It is consumed once, by whichever of
	 * onServiceConnected or refreshList first sees both a playlist and the service, and then reset
	 * to -1. pendingAutoPlay asks those same places to play track 0.
	 */
	private int     autoPlayIndex  = -1;
	private boolean pendingAutoPlay;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean retainingInstance;

	// Audio list callbacks

	@Override
	public final void onItemClick(int position)
	{
		// A negative position is dropped here, before playTrack would store it as the playlist's
		// current index.
		if(position < 0)
			return;

		playTrack(position);

		// Track event

		getEventName();
		getString(R.string.Audio179544_activity_title);

	    Analytics.trackEvent("Audio", "Play", "Audio179544");
	}

	/**
	 * Builds the long-press menu for one row; each item's ID is the row position, which
	 * onContextItemSelected reads back to find the track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);

		// Only a resolved item gets its title as the header and the track-info entry. Otherwise a
		// generic header is used, and the sound and share entries are still offered.
		if(audioItem != null)
		{
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry needs a phone radio; hasPhoneRadio also answers true when no
		// TelephonyManager is available.
		if(ringtoneEnabled && hasPhoneRadio())
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if(notificationSoundEnabled)
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

		if(alarmSoundEnabled)
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

		if(shareEnabled)
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@SuppressWarnings("deprecation")
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors player-service broadcasts into the controls. It is registered in onStart and
		 * unregistered in onStop through the local broadcast manager, and it ignores every
		 * broadcast while the service plays another playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the current playlist isn't the one playing, do nothing

			if(!isPlayingCurrentPlaylist())
				return;

			if("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
			{
				// Enum.valueOf throws on a null or unknown name, so STATE_CHANGED must always
				// carry a valid STATE extra.
				PlayerState state      = PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE"));

	            intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

	            switch(state)
				{
					// startTitleBlink stops the blinker and forces the time view visible; only
					// Paused starts the blinking.
					case Playing:
						updateProgressView();
						updatePlayPauseButtons(true);
	                    startTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

	                    if(titleBlinker != null)
	                    	titleBlinker.start();
						break;

					case Preparing:
						if(playerService != null)
	                        setTrackTitle(playerService.getNowPlayingText());

						updatePlayPauseButtons(true);
	                    startTitleBlink();

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

	                    startTitleBlink();

						// Blanks the title unless it already shows the no_track string.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

	            // Every state change redraws all rows, so the per-row play state follows the
	            // player; recyclerView is set in onCreate.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if(adapter != null)
	                adapter.notifyDataSetChanged();

			}
			else if("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts that arrive before updateProgressView has found the seek bar
				// are dropped.
				if(seekBar == null)
					return;

	            // The position is in the same units as the bar's max, which updateProgressView
	            // takes from getDuration.
	            int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);

	            seekBar.setProgress(position);
	            setCurrentTimeText(TimeFormatter.format(position));
			}
	        else if("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
	            String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");

	            // An empty text shows no_track. While the player is stopped and the title is
	            // already something other than no_track, the title is blanked instead of showing
	            // the new text.
	            if(text == null || text.length() == 0)
	                text = getString(R.string.no_track);
	            else if(playerService != null && playerService.getState() == PlayerState.Stopped
	                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
	                text = "";

				setTrackTitle(text);
			}
	        else if("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
	        {

	        }
			else if("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");

				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playlist-manager results. A loaded or expanded playlist replaces the field,
		 * takes the saved shuffle and repeat prefs, and is handed to the player service when the
		 * service had no playlist or the same one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;

				// Computed before the field is replaced, so the comparison uses the old playlist;
				// a service with no playlist counts as playing this one, and with no service this
				// stays false.
				if(playerService != null)
					isPlayingThisPlaylist = playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist);

				RepeatMode   repeatMode   = getRepeatModePref();
				ShuffleMode  shuffleMode  = getShuffleModePref();

				Playlist loadedPlaylist = Audio179544_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					// The stored prefs override whatever modes the loaded file carried.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

	                // syncPlaylist carries the service's current index and player state into the
	                // new object before refreshList draws it.
	                syncPlaylist(playlist);

	                refreshList();

	                updateShuffleIndicator(getShuffleModePref());
	                updateRepeatIndicator(getRepeatModePref());

	                // Writes the loaded playlist back out; the expanded branch skips this because
	                // expandPlaylist asks the manager to save after expanding.
	                savePlaylist();

	                // This can only be true when playerService was non-null above, so the
	                // dereference below has a service.
	                if(isPlayingThisPlaylist)
	                {
	                    playerService.setPlaylist(playlist);
	                    // Resetting startPosition keeps the newly assigned playlist from resuming
	                    // at a stale offset.
	                    playerService.startPosition = 0;
	                }

	                updateProgressView();

					// Blink the title while playback is paused

	                if(playerService != null && isPlayingCurrentPlaylist())
	                {
	                    if(playerService.getState() == PlayerState.Paused)
	                    {
	                        if(titleBlinker != null)
	                            titleBlinker.start();
	                    }
	                }
				}
			}
			else if("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt by expansion; its result
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;

				if(playerService != null)
					isPlayingThisPlaylist = playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist);

				RepeatMode   repeatMode   = getRepeatModePref();
				ShuffleMode  shuffleMode  = getShuffleModePref();

				final Playlist loadedPlaylist = Audio179544_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

	                syncPlaylist(playlist);
	                refreshList();

	                updateShuffleIndicator(getShuffleModePref());
	                updateRepeatIndicator(getRepeatModePref());

	                if(isPlayingThisPlaylist)
	                {
	                    playerService.setPlaylist(playlist);
	                    playerService.startPosition = 0;
	                }
				}

				// The refresh spinner stops even when the manager returned no playlist.
				stopRefreshAction();
			}
			else if("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing STATUS extra leaves status null and does nothing; an unknown name
				// makes valueOf throw.
				String          statusString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				PlaylistStatus status       = null;

				if(statusString != null)
					status = PlaylistStatus.valueOf(statusString);

				if(status != null)
				{
					switch(status)
					{
						// Only an expansion error ends the refresh spinner; load and save errors
						// change nothing here.
						case ERROR_EXPANDING:
		                    stopRefreshAction();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("UnusedParameters")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Toggle the elapsed time view to make it blink

	private Blinker titleBlinker = new Blinker(new Runnable() {

		// Run by titleBlinker between start and stop; each call flips the current-time view
		// between visible and invisible.
		@Override
		public void run()
		{
			if(currentTimeView == null)
				return;

			currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);

			titleVisible = !titleVisible;
		}
	});

	// Update the seek bar and elapsed time for the current track

	private Runnable progressUpdater = new Runnable() {

		// Polls the service once a second while it plays. The chain ends on the first run after
		// playback stops, or when onStop has cleared seekBar.
		@Override
		public void run()
		{
			if(playerService == null)
				return;

			if(seekBar == null)
				return;

			int position = playerService.getPosition();

			// getPosition returns -1 when there is no position; the label then shows 0:00.
			if(position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// Reschedules only while playing, so pausing or stopping ends the loop after at most
			// one more run.
			if(playerService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs on each bind. It adopts the service's playlist object when it is the same playlist,
		// or gives the service this one when the service has none or an empty one, and then
		// performs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// Get the player service

			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// serviceBound is set even if the binder's reference yielded null; every player step
			// below checks playerService first.
			serviceBound = true;

			// Runs before the playlist swap below, so it compares against the activity's own
			// playlist.
			updateProgressView();

			if(playerService != null)
			{
				if(isPlayingCurrentPlaylist())
				{
					// If the player is paused, start blinking the title

					if(playerService.getState() == PlayerState.Paused)
					{
						if(titleBlinker != null)
							titleBlinker.start();
					}
				}
			}

			if(playlist != null && playerService != null)
			{
				Playlist servicePlaylist = playerService.getPlaylist();

				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing the service's instance means this list and the service read one
						// current index.
						playlist = servicePlaylist;

						playerService.startPosition = 0;
						playerService.setAutoResume(false);

	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

	                    if(adapter != null)
	                        adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
				}

				// A requested track plays only when the player is stopped, or paused on a
				// different playlist; otherwise the request is discarded and the current session
				// continues.
				if(autoPlayIndex >= 0)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

					if(playerService.isStopped() || (playerService.isPaused() && !isPlayingThisPlaylist))
						playTrack(autoPlayIndex);

					autoPlayIndex   = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators come from the preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; playerService keeps its last reference.
			serviceBound  = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// Get the cache service

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179544_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound  = false;
			cacheBinding = null;
		}
	};

	// Ensure Manage Settings permission has been granted

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime WRITE_SETTINGS grant to check, so this answers true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Stores the pending sound request, asks for confirmation, then opens the system
	 * write-settings screen with request code 50. onActivityResult resumes the chain, while a
	 * negative answer or a cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package: URI opens the write-settings page for this app alone.
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));

						startActivityForResult(intent, 50);

						break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex  = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex  = -1;
			}
		});
	}

	/**
	 * Back from the settings screen, the grant is read again rather than trusting the result code.
	 * If access is now granted and a request is pending, the storage check follows; otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:

				if(canWriteSettings())
				{
					if(pendingRequestType != -1 && pendingTrackIndex != -1)
						ensureWriteStoragePermission(pendingRequestType, pendingTrackIndex);
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex  = -1;
				}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Ensure Write External Storage permission has been granted

	private void ensureWriteStoragePermission(final int requestCode, final int trackIndex)
	{
		// Last step before setting a sound: stores the request, then asks for
		// WRITE_EXTERNAL_STORAGE with the menu group as request code. When the permission is
		// already granted, it sets the sound at once and clears the pending fields.
		pendingRequestType = requestCode;
		pendingTrackIndex  = trackIndex;

        // Check for permission

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted

        	if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
				// Show an alert

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio179544.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);

								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex  = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex  = -1;
					}
				});
        	}
        	else
        	{
        		// The answer arrives in onRequestPermissionsResult under this same group code.
        		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        	}
        }
        else
        {
        	// Permission has been granted

			switch(requestCode)
			{
				// requestCode is one of the three sound groups; any other value sets nothing but
				// still clears the pending fields.
				case MENU_GROUP_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex  = -1;
        }
    }

	/**
	 * Sets the pending track as a sound only when the first result is granted; an empty
	 * grantResults counts as denied. The pending fields are cleared for every request code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MENU_GROUP_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex  = -1;
	}

	@Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179544_activity_title);
    }

	@Override
    protected final String getActivityType()
    {
        return "Audio";
    }

	@Override
    protected final boolean shouldShowAds()
    {
        return themeHelper.isEnabled(this, "none");
    }

	@Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Builds share text for one item. Example: title Song, artist A, no album, year 1999 and a URL
	 * item with uri u gives "Song (A, 1999) u" inside the listening_to string. An item with no
	 * title falls back to its uri, and a null item yields listening_to with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		CharSequence text = "";

		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String title  = item.title;
				String artist = item.artist;
				String album  = item.album;
				String year   = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum  = album != null && album.length() > 0;
				boolean hasYear   = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
						{ title += artist;  if(hasAlbum) title += ", " + album; if(hasYear) title += ", " + year; }
					else if(hasAlbum)
						{ title += album; if(hasYear) title += ", " + year; }
					else if(hasYear)
						{ title += year; }

					title += ")";
				}

	            if(item.hasUrl())
	            {
	            	if(title.length() > 0)
	            		title += " ";

	            	title += item.uri;
	            }

	            text = title;
			}
			else if(item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Wires the controls, restores dialog and title state, and reads the auto-play extra. It then
	 * builds the playlist from resource arrays or asks the playlist manager for it. Nothing here
	 * touches the player service, which arrives later through the bind in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179544_activity_title);

		// NO_ID lets the inflated controls keep the ID set in their own layout instead of taking
		// the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton  = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
        	playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
        	pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if(prevButton != null)
        	prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if(nextButton != null)
        	nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null)
        	shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton != null)
        	repeatButton.setOnClickListener(this);

        // Set the recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself,
		// so it can skip a full layout pass.
		recyclerView.setHasFixedSize(true);

		layoutManager   = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Restore the track info state

		boolean restoringTrackInfo;

		if(savedInstanceState != null)
		{
			// A lookup saved under GettingTrackInfo also counts as restoring, so a recreated
			// activity loads the playlist with a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = restoringTrackInfo;

			lastBadHtml      = savedInstanceState.getString("LastBad7Html");

			trackInfoItem  = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if(trackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
                setTrackTitle(statusText);

            // Restored before the menu is created, so onCreateOptionsMenu can replay a refresh
            // spinner that was running.
            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction       = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent startIntent = getIntent();

		if(startIntent != null)
		{
			// -1 means no track was requested.
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Load or build the playlist

		if(!Audio179544_PlaylistManager.isLoadingOrExpanding(this))
		{
			// With the manager idle, the playlist is set up here. While it is loading or
			// expanding, its broadcast will deliver the playlist and only the flags are set.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179544_track_types, R.array.Audio179544_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// With no track-info dialog to restore, a saved file up to 86400000 ms (24 hours)
				// old is accepted; while restoring, the max age sent is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built at once from the four resource arrays and
				// shown without the manager or a saved file.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);

				playlistExpander.path = "Audio179544/playlist_638277_531164_179544";

				PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Audio179544_track_files, R.array.Audio179544_track_titles, R.array.Audio179544_track_descriptions, R.array.Audio179544_track_types);

				tracksExpander.source        = PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode   = getShuffleModePref();
				tracksExpander.repeatMode    = getRepeatModePref();
				tracksExpander.className     = getClass().getName();

				playlist = tracksExpander.build();

				refreshList();
			}
		}
		else
		{
			// On recreation the restored flags are kept; on a fresh start they are recomputed
			// while the manager is still busy.
			if(savedInstanceState == null)
			{
				// Check whether the playlist is expandable

				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179544_track_types, R.array.Audio179544_track_files);
				needRefreshAction  = playlistExpandable;
			}

			// Re-arms the refresh spinner; the menu may not exist yet, in which case only
			// startProgressWhenReady is set.
			if(Audio179544_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}

        // Ensure that the device's volume buttons control the music

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Get the display rotation

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();

		if(display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup and clears the item so it is not saved or treated as pending.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		playerService = null;

		super.onDestroy();
	}

    /**
     * Saves what onCreate reads back; the keys must match those reads exactly, including
     * "LastBad7Html" and "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html",                 lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",            showingTrackInfo);

		// The scroll is read from the live view only while the dialog shows; otherwise no value is
		// written and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle",               trackInfoTitle);
        outState.putString("TrackInfoAlbum",               trackInfoAlbum);
        outState.putString("TrackInfoArtist",              trackInfoArtist);
        outState.putString("TrackInfoYear",                trackInfoYear);
        outState.putString("TrackInfoShoutcast",           trackInfoShoutcast);
        outState.putString("TrackInfoDescription",         trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",           needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",        playlistExpandable);

        outState.putString("StatusText",                   statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

	@Override
	public final void loadAds()
	{
		super.loadAds();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is skipped when
	 * already done, so repeated onStart calls do not bind or register twice, and onStop undoes all
	 * of them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the audio player preference

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service

		if(!serviceBound && !bindRequested)
		{
			// Set before bindService, so a second onStart before the connection callback does not
			// bind again.
			bindRequested = true;

			// Binding with BIND_AUTO_CREATE creates the service if needed, but it does not run
			// onStartCommand, so the START action and PLAYER_TYPE here only reach the service's
			// bind handling.
			Intent startIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if(!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");

			// An intent with no categories still matches this filter; adding DEFAULT also admits
			// senders that set that category.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Redraws the controls from the current playerService; while it is null, the idle no-track
		// look is shown.
		updateProgressView();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status re-runs the expansion, SAVED
	 * reloads the file with the one-day limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
            AdLoader.refresh();

			PlaylistStatus status = Audio179544_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * The list position, current track and player state are written on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then undoes everything
	 * onStart set up. seekBar and titleView are nulled so later code finds the views again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio179544_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel synchronization task

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if(serviceBound)
		{
			unbindService(playerConnection);

			serviceBound  = false;
			bindRequested = false;
		}

		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		titleView      = null;
		seekBar        = null;

		if(titleBlinker != null)
			titleBlinker.stop();

		// Collapses the spinner and clears any deferred start, so after a restart it only returns
		// if an expansion is started again.
		stopRefreshAction();
	}

	// Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is rebuilt from the resource on each call; refreshMenuItem must be taken from
		// this new menu.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if(shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

        // The refresh item exists only when needRefreshAction is set. Keeping a reference lets
        // updateRefreshAction and stopRefreshAction toggle its action view, and a request made
        // before the menu existed is replayed here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Initialize the shuffle menu

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		// The radio states are read from the preferences each time the menu opens, so they match
		// changes made with the indicator buttons.
		if(shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if(shuffleSubMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleModePref();

				// Any mode other than SEQUENTIAL checks the on item.
				int shuffleRadioButtonID = shuffleMode == ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem radioItem = shuffleSubMenu.findItem(shuffleRadioButtonID);

				if(radioItem != null)
					radioItem.setChecked(true);
			}
		}

		// Initialize the repeat menu

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if(repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if(repeatSubMenu != null)
			{
				RepeatMode repeatMode = getRepeatModePref();

				// OFF, and any mode not listed below, checks the off item.
				int repeatRadioButtonId = R.id.repeat_mode_off;

				switch(repeatMode)
				{
					case ONE_TRACK:
						repeatRadioButtonId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatRadioButtonId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem radioItem = repeatSubMenu.findItem(repeatRadioButtonId);

				if(radioItem != null)
					radioItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// success marks items fully handled here, and anything else goes to the superclass; the
		// shuffle items leave it false, so they are passed up after being applied.
		boolean success = false;

		switch(item.getItemId())
		{
			// Saves the list position before the manager replaces the playlist, then starts an
			// expansion whose result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
	            savePlaylistState();

	            expandPlaylist();

		        getEventName();
		        getString(R.string.Audio179544_activity_title);

		        Analytics.trackEvent("Audio", "Refresh", "Audio179544");
		        Analytics.trackEvent("Audio", "Refresh", null);
			}

			success = true;
			break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				success = true;

				break;

			case R.id.stop:

				// Stop is sent as a start intent carrying the service's stop action, so it reaches
				// the service's command handling.
				if(playerService != null)
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));

				success = true;

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; with none, the item falls through to the
				// superclass.
				if(playlist != null)
					{ setRepeatMode(RepeatMode.OFF, null); success = true; }
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
					{ setRepeatMode(RepeatMode.ONE_TRACK, null); success = true; }
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
					{ setRepeatMode(RepeatMode.ALL_TRACKS, null); success = true; }
				break;

			// Prefers the service's now-playing text plus the URL of a URL item. Without a track
			// in the service, it describes the playlist's current item, and a still-empty message
			// falls back to the label for currentIndex.
			case R.id.share:

				String message = "";

				if(playerService != null && playerService.hasTrack())
				{
					// Append the current track

					String track = playerService.getNowPlayingText();

					// The no_track placeholder text is never shared as a track name.
					if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, track);

					// Get the audio item. If it is a URL, append it

					AudioItem audioItem = playerService.getCurrentItem();

					if(audioItem != null && (audioItem.hasUrl()))
					{
						if(message.length() > 0)
							message = message + " ";

						message = message + audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();

					message = getNowPlayingText(audioItem);
				}

                if(message.length() == 0)
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

	            Intent intent = new Intent(Intent.ACTION_SEND);

	            intent.setType("text/plain");

	            intent.putExtra(Intent.EXTRA_TEXT, message);

	            startActivity(intent);

	            success = true;

	            break;

			default:
				break;
		}

		if(!success)
			return super.onOptionsItemSelected(item) ? true : false;
		else
			return true;
	}

	// Dialogs

	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		// Each dialog ID is created once and reused. onPrepareDialog refills it on every
		// showDialog, and removeDialog discards the instance so the next show creates a new one.
		switch(dialogID)
		{
			case DIALOG_TRACK_INFO:

				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

				dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both OK and cancel clear showingTrackInfo, so a later save does not
						// restore the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				return dialogBuilder.create();

			case DIALOG_GETTING_TRACK_INFO:

				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));

				dialog.setIndeterminate(true);

				// Cancelling the progress dialog abandons the lookup and discards the dialog; the
				// late result then finds trackInfoTask already null.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask  = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});

				return dialog;

			default:
				return super.onCreateDialog(dialogID);
		}
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);

		// For the progress dialog, this is where the lookup starts. Live streams use MetadataTask
		// unless their URI is the remembered bad one, assets read an AssetFileDescriptor, and
		// everything else uses RemoteInfoTask; each result later swaps the progress dialog for the
		// info dialog.
		switch(dialogID)
		{
			case DIALOG_GETTING_TRACK_INFO:

				if(trackInfoItem != null)
				{
					final AudioItem audioItem = trackInfoItem;

					// A live stream whose URI equals lastBadHtml skips the fetch and shows only
					// the item's own fields, since fillTrackInfo treats empty metadata as having
					// no stream stats.
					if(audioItem.type.isLiveStream())
					{
						if(isNewBadHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;

							MetadataTask metadataTask = new MetadataTask(new Audio179544ItemListener(this, audioItem));

							trackInfoTask = metadataTask;

							metadataTask.execute(new String[] {audioItem.uri});

							return;
						}

						showTrackInfo(audioItem, TrackMetadata2.empty());

						return;
					}

					trackInfoItem = audioItem;

					if(audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179544MetadataListener(this, audioItem));

						trackInfoTask = assetInfoTask;

						try
						{
							String assetFilename = audioItem.uri;

							// Assets are opened under the playlist's folder when it has one; for
							// example, folder audio and uri a.mp3 open audio/a.mp3.
							String assetFolder = playlist != null ? playlist.folder : null;

							if(assetFolder != null && !"".equals(assetFolder))
								assetFilename = assetFolder + "/" + assetFilename;

							// openFd throws an IOException for a missing asset and also for one
							// stored compressed; both reach the catch below.
							AssetFileDescriptor assetFD = getAssets().openFd(assetFilename);

							assetInfoTask.execute(new AssetFileDescriptor[] {assetFD});
						}
						catch(IOException e)
						{
							e.printStackTrace();

							// The error path is posted rather than run here, so the dialog swap
							// happens after onPrepareDialog and showDialog have returned.
							trackInfoTask = null;
							trackInfoItem = null;

							if(handler != null)
							{
								handler.post(new Audio179544ErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179544MetadataListener(this, audioItem));

						trackInfoTask = remoteTask;

						remoteTask.execute(new String[] {audioItem.uri});
					}
				}
				else
				{
					// With no item there is nothing to look up; the posted runnable removes the
					// progress dialog and shows a toast.
					if(handler != null)
					{
						handler.post(new Audio179544ToastRunnable(this));
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}

				break;

			case DIALOG_TRACK_INFO:

				// Fills the info dialog from the trackInfo fields. Each section's heading, line
				// view and text are shown only for a non-empty value and set to GONE otherwise, so
				// empty sections take no space.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));

					View        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View        artistLine    = trackInfoView.findViewById(R.id.artist_line);

					TextView    artistText    = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)	artistHeading.setVisibility(View.VISIBLE);
						if(artistLine    != null)	artistLine.setVisibility(View.VISIBLE);

						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)	artistHeading.setVisibility(View.GONE);
						if(artistLine    != null)	artistLine.setVisibility(View.GONE);

						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View        albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View        albumLine    = trackInfoView.findViewById(R.id.album_line);

					TextView    albumText    = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)	albumHeading.setVisibility(View.VISIBLE);
						if(albumLine    != null)	albumLine.setVisibility(View.VISIBLE);

						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)	albumHeading.setVisibility(View.GONE);
						if(albumLine    != null)	albumLine.setVisibility(View.GONE);

						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View        yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View        yearLine    = trackInfoView.findViewById(R.id.year_line);

					TextView    yearText    = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)	yearHeading.setVisibility(View.VISIBLE);
						if(yearLine    != null)	yearLine.setVisibility(View.VISIBLE);

						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)	yearHeading.setVisibility(View.GONE);
						if(yearLine    != null)	yearLine.setVisibility(View.GONE);

						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View       shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View       shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView   shoutcastText    = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)	shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine    != null)	shoutcastLine.setVisibility(View.VISIBLE);

						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)	shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine    != null)	shoutcastLine.setVisibility(View.GONE);

						if(shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View        descriptionLine    = trackInfoView.findViewById(R.id.description_line);

					TextView    descriptionText    = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)	descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine    != null)	descriptionLine.setVisibility(View.VISIBLE);

						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Only the description section restores the scroll. It is posted so it
							// runs after the new text has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

			                if(scrollView != null)
			                {
				                scrollView.post(new Runnable() {
						            @Override
						            public void run()
						            {
										scrollView.scrollTo(0, trackInfoScrollY);
						            }
						        });
			                }
						}
					}
					else
					{
						if(descriptionHeading != null)	descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine    != null)	descriptionLine.setVisibility(View.GONE);

						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

                break;
		}
	}

	// Context menu callback

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the row position set when the menu was built, and the group picks the
		// action; an ID of -1 goes to the superclass.
		int itemId = item.getItemId();

		if(itemId == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:

                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the lookup.
                if(playlist != null)
                {
    				AudioItem audioItem = playlist.getItem(itemId);

    				if(audioItem != null)
    				{
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
    				}
                }
				return true;

			case MENU_GROUP_RINGTONE:

				if(ringtoneEnabled)
				{
					// Settings write access is checked first and storage permission second; each
					// step resumes the same request through pendingRequestType and
					// pendingTrackIndex.
					if(canWriteSettings())
						ensureWriteStoragePermission(MENU_GROUP_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);

					return true;
				}

				break;

			case MENU_GROUP_NOTIFICATION_SOUND:

				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
						ensureWriteStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);

					return true;
				}

				break;

			case MENU_GROUP_ALARM_SOUND:

				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
						ensureWriteStoragePermission(MENU_GROUP_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemId);

					return true;
				}

				break;

			case MENU_GROUP_SHARE:

				Intent intent = null;

				// Shares the chosen row's text, not the playing track's; a missing playlist or
				// item shows a toast instead.
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if(audioItem != null)
						{
					    	String message = getNowPlayingText(audioItem);

		                    if(message.length() == 0)
		                        message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if(intent != null)
						startActivity(intent);
				}

				break;

			// Downloads the item and hands the cache service a pending PLAY intent to fire when
			// done. That intent carries the track index, playlist ID, manager prefix, title and a
			// pending intent that loads the default playlist file.
			case 11:

				// Download the track and play it when done

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from IdGenerator keep the two PendingIntents
						// distinct, since getService returns an existing PendingIntent for an
						// equal intent with the same code.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;

						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179544_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);

						Intent loadIntent = Audio179544_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);

						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

						if(playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}

						// With the cache service bound the call is direct; otherwise a DOWNLOAD
						// intent starts the service with the same autoplay data.
						if(cacheService != null)
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);

							startService(downloadIntent);
						}

						// Track event

						getEventName();
						getString(R.string.Audio179544_activity_title);

						Analytics.trackEvent("Audio", "Play", "Audio179544");

						return true;
					}
				}

				break;

			// Download without autoplay. Live streams and non-downloadable items fall through to
			// the break and still return true.
			case 12:

				// Download the track

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);

							return true;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);

						startService(downloadIntent);

						return true;
					}
				}

				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:

				// Cancel the download

				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);

						return true;
					}
				}

				break;

			case 14:
			case 15:

				playTrack(itemId);

				// Track event

				getEventName();
				getString(R.string.Audio179544_activity_title);

				Analytics.trackEvent("Audio", "Play", "Audio179544");

				return true;

			// Pause, like stop below, acts only on the row that is current in the playlist the
			// service is playing; startPosition and auto-resume are reset first, as playTrack
			// does.
			case 16:

				// Pause the track

				if(playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					playerService.startPosition = 0;
					playerService.setAutoResume(false);

					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));

					return true;
				}

				break;

			case 17:

				// Stop the track

				if(playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					playerService.startPosition = 0;
					playerService.setAutoResume(false);

					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));

					return true;
				}

				break;

			// Rewind seeks the playing track to 0 and also stores progress 0 in the cache. A row
			// that is not playing only has its cached progress reset, and only when the cache
			// service is bound. The list is redrawn only when something was reset.
			case 18:

				// Rewind the track to the beginning

				if(playerService != null && playlist != null)
				{
					boolean positionReset = false;

					if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);

						if(cacheService != null)
							cacheService.updateProgress(playlist.getUri(itemId), 0);

						positionReset = true;
					}
					else if(cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(itemId), 0);

						positionReset = true;
					}

					if(positionReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();

							return true;
						}
					}
				}

				break;

			// Deletes through the bound service, or with a DELETE intent when the service is not
			// bound.
			case 19:

				// Delete the downloaded file

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);

							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);

						startService(deleteIntent);

						return true;
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// Button listeners

	@Override
	public void onClick(View v)
	{
		// Every control click is routed here by its view ID.
		if(v == null)
			return;

		int viewId = v.getId();

		// Play hands this playlist to the service and plays its current index, or 0 without a
		// playlist, whatever playlist the service had before.
		if(viewId == R.id.play)
		{
			if(playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;

				Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

				startService(playIntent);

			    // Track event

			    getEventName();
			    getString(R.string.Audio179544_activity_title);

			    Analytics.trackEvent("Audio", "Play", "Audio179544");
			}
		}
		else if(viewId == R.id.pause)
		{
			if(playerService != null)
				startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
		}
		else if(viewId == R.id.stop)
		{
			if(playerService != null)
				startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
		}
		else if(viewId == R.id.prev)
		{
			// While this playlist is playing, previous and next go to the service; otherwise only
			// the local current index moves and the list is redrawn, with no playback started.
			if(isPlayingCurrentPlaylist())
				startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
			else if(playlist != null)
			{
				playlist.previous();

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if(adapter != null)
	                adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
				startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
			else if(playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if(adapter != null)
	                adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.indicator_shuffle)
		{
			// The stored pref, not the playlist, decides which way the toggle goes.
			if(getShuffleModePref() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatModePref();

			switch(repeatMode)
			{
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				default:
					break;
			}
		}
	}

	// Start expanding the playlist manifest file

	private void expandPlaylist()
	{
        // Seeds the manager with a playlist built from only the path, modes and class name, then
        // sends the resource array IDs to expand. The result arrives as PLAYLIST_EXPANDED and,
        // because of SAVE_AFTER_EXPANDING, is also written to the default file.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179544_PlaylistManager.class);

		PlaylistExpander playlistExpander = new PlaylistExpander(this);

		playlistExpander.path          = "Audio179544/playlist_638277_531164_179544";
		playlistExpander.source        = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode   = getShuffleModePref();
		playlistExpander.repeatMode    = getRepeatModePref();
		playlistExpander.className     = getClass().getName();

		Audio179544_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio179544_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio179544_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio179544_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio179544_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",             DEFAULT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner, or records the request when the menu is not built yet.
        updateRefreshAction();
	}

	// Load the playlist

	private void loadPlaylist(long validMilliseconds)
	{
        // Asks the manager to read the default file, with validMilliseconds as the maximum file
        // age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // an expansion.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.LOAD", null, this, Audio179544_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",                DEFAULT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",       validMilliseconds);

        startService(intent);
	}

	// Refresh the playlist

	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
		// to the saved list position and settles any pending auto-play.
		if(recyclerView == null)
	        return;

        if(recyclerView.getAdapter() == null)
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179544));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

     	// Restore the previous position in the list from the preferences

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// Written by savePlaylistState; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play the requested track if nothing else is playing

		if(playlist != null && playerService != null)
		{
			// Same rule as in onServiceConnected: the first of the two places to see both the
			// playlist and the service consumes the request.
			if(autoPlayIndex >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

				if(playerService.isStopped() || (playerService.isPaused() && !isPlayingThisPlaylist))
					playTrack(autoPlayIndex);

				autoPlayIndex = -1;
			}
			else
			{
				if(!pendingAutoPlay)
					return;

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

				if(playerService.isStopped() || (playerService.isPaused() && !isPlayingThisPlaylist))
					playTrack(0);
			}

			pendingAutoPlay = false;
		}
	}

	// Start or restart a track

	private void playTrack(int position)
	{
		// The index changes even when nothing will be played below.
		if(playlist != null)
			playlist.setCurrentIndex(position);

	    // With no adapter, or when the adapter yields null, nothing is sent to the service.
	    PlaylistAdapter adapter   = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem       audioItem = adapter != null? adapter.getItem(position) : null;

		if(audioItem != null && playerService != null)
		{
	        playerService.setPlaylist(playlist);
	        playerService.startPosition = 0;

	        playerService.setAutoResume(false);

	        Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

	        startIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);

	        startService(startIntent);

	        // titleView is nulled so setTrackTitle looks the view up again.
	        titleView = null;

	        // The play intent doubles as the bind intent when the service is not bound yet.
	        if(!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
	        else
	            updateProgressView();
		}
	}

	// Save the current list position, current track, and playback state

	private void savePlaylistState()
	{
		// Save the list position

		if(layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example when one row is taller than the list; 0 is saved then.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState",  playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Save the playlist file

	private void savePlaylist()
	{
        // The intent carries only the filename; the playlist reaches the manager through its
        // static current-playlist setter just before the service starts.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179544.PlaylistManager.action.SAVE", null, this, Audio179544_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);

		Audio179544_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
	}

	// Carry the service's playback position and state over to a newly loaded playlist

	private void syncPlaylist(Playlist loadedPlaylist)
	{
		// Hands a freshly loaded playlist to the service, keeping its place. When the service's
		// own index still points at its current item, that index is reused; otherwise the item is
		// searched in the loaded list, first by equality and then by URI. Example: service index 4
		// holds item Y while the service plays X, and X sits at 6 in the loaded list, so 6 becomes
		// current.
		if(playerService == null || loadedPlaylist == null)
			return;

		Playlist servicePlaylist = playerService.getPlaylist();

		if(servicePlaylist != null)
		{
			Playlist.prepare();

			// Both callers set the playlist field to loadedPlaylist just before, so this compares
			// the service's playlist with the loaded one; a different playlist returns early and
			// leaves the service's playlist untouched.
			if(!servicePlaylist.isEqualTo(playlist))
			{
				if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();

				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem()))
				{
					AudioItem currentItem = playerService.getCurrentItem();

					if(currentItem != null)
					{
						index = loadedPlaylist.indexOf(currentItem);

						if(index == -1)
							index = loadedPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}

				// An index outside the loaded playlist leaves its current index as loaded.
				if(loadedPlaylist.isValidIndex(index))
					loadedPlaylist.setCurrentIndex(index);
			}

			// The service's player state is copied in every path that gets here, including an
			// equal playlist.
			loadedPlaylist.playerState = playerService.getState();
		}

		playerService.setPlaylist(loadedPlaylist);
		playerService.startPosition = 0;
	}

	/**
	 * Stops the blinker and forces the time view visible, so a paused-state blink never leaves it
	 * hidden.
	 */
	private void startTitleBlink()
	{
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	// Set a track as the ringtone, notification sound, or alarm sound

	private void setAsSound(int trackIndex, int soundType)
	{
		// Checks in order that storage is mounted, the item resolves, it is not a live stream, and
		// a ringtone has a phone radio; each failure shows a toast naming the sound type.
		// Otherwise SetRingtoneService receives the item, the playlist folder and the
		// RingtoneManager type.
		boolean externalStorageIsAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if(!externalStorageIsAvailable)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

			return;
		}

		if(playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

			    	return;
				}

				if(!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM",   audioItem);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws, so setAsSound must be
	 * called with one of them.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	// Is the mobile device a phone?

	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means no
		// phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise leaves
	 * startProgressWhenReady set for onCreateOptionsMenu to replay.
	 */
	private void updateRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view if there is one, and always cancels a deferred start.
	 */
	private void stopRefreshAction()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null is never new, and while
	 * lastBadHtml is null every non-null URI is new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	// Is the playing playlist the current playlist?

	private boolean isPlayingCurrentPlaylist()
	{
		// A true result also means playerService is non-null, which callers rely on.
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	// Update the seek bar, times, title and buttons for the current track

	private void updateProgressView()
	{
		// Looks the seek bar up on every call, because onStop clears it. With this playlist
		// playing, it enables the bar, sets max to the duration, shows position and total,
		// restarts the one-second poll while playing and installs the drag listener; otherwise it
		// resets everything to the idle no-track look.
		seekBar        = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if(playerService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if(playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());

					// The service's title replaces the current one only when no title view has
					// been looked up yet, no status is set, or the title shows no_track, so error
					// text and restored titles stay.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// Show the service's current track title

						setTrackTitle(playerService.getNowPlayingText());
					}

					int position = playerService.getPosition();

					String currentTime = "0:00";

					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					// A duration of -1 shows as 0:00.
					int duration = playerService.getDuration();

					String durationString = duration != -1? TimeFormatter.format(duration) : "0:00";

					setTotalTimeText(durationString);

					if(playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener is set on each call. Only user drags seek, and only while this
				// playlist is the one playing, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (playerService != null))
						{
							if(isPlayingCurrentPlaylist())
								playerService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Set play/pause buttons

				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Set play/pause buttons

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if(adapter != null)
	                adapter.notifyDataSetChanged();
			}
		}
	}

	// Show or hide the play/pause buttons as appropriate

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service counts only when it plays this playlist, so another playlist's
		// playback still shows the play button here.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Show pause button and hide play button when playing

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton  = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Show the track title

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text still reaches the saved
		// state.
		statusText = text;

		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if(titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	// Get the shuffle mode

	private ShuffleMode getShuffleModePref()
	{
		// The pref defaults to SEQUENTIAL, so shuffleMode is null only when getPrefs returns null;
		// then the playlist, the service or SEQUENTIAL decides. valueOf throws on a stored name
		// that is not a ShuffleMode.
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));

		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(playerService != null)
				shuffleMode = playerService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// Update the shuffle mode UI indicator.

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		// SEQUENTIAL and any other mode get the plain icon in the accent color; SHUFFLE keeps the
		// current icon and only switches to the primary color.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleButton == null)
			return;

		switch(shuffleMode)
		{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the shuffle mode

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		// Set the mode in the playlist objects, and generate a random list if necessary

		if(playlist != null)
		{
	        playlist.shuffleMode = shuffleMode;

	        if(shuffleMode == ShuffleMode.SHUFFLE)
	        	playlist.shuffle();
		}

		Playlist playerPlaylist = playerService != null? playerService.getPlaylist() : null;

		if(playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;

	        // The service's playlist is reshuffled only when its order differs from ours, or when
	        // there is no local playlist; a shared instance already shuffled above is not shuffled
	        // twice.
	        if(shuffleMode == ShuffleMode.SHUFFLE && (playlist != null? !playerPlaylist.hasSameOrder(playlist) : true))
	        	playerPlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		// Save playlist mode to the preferences file

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// The pref is what getShuffleModePref and the menu read back, so it is written on
				// every change.
				editor.commit();
			}
		}

		// Toast the change

		if(toastText != null && toastText.length() > 0)
			toast(toastText);
	}

	// Get the repeat mode

	private RepeatMode getRepeatModePref()
	{
		// Mirrors getShuffleModePref, with OFF as both the default and the last fallback.
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,   RepeatMode.OFF.name()));

		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(playerService != null)
				repeatMode = playerService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	// Update the repeat mode UI indicator

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		// OFF and any other mode get the plain repeat icon in the accent color. ONE_TRACK gets the
		// repeat-one icon and ALL_TRACKS the plain icon, both finally tinted with the primary
		// color.
		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeatIndicatorView == null)
			return;

		switch(repeatMode)
		{
			case OFF:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the repeat mode

	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
        // Both the service and the local playlist get the mode; the pref saved below is what the
        // indicators and the menu read back.
        if(playerService != null)
            playerService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the mode indicator

		updateRepeatIndicator(repeatMode);

		// Save repeat mode to the preferences file

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Toast the change

        if(toastText != null && toastText.length() > 0)
			toast(toastText);
	}

	// Helper

	private SharedPreferences getPrefs()
	{
		// One named file shared by the shuffle and repeat prefs, unlike getPreferences, which
		// stores the list position per activity.
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected final void applyColors(int primaryColor, int accentColor)
    {
        // A primaryColor of -1 leaves the controls background unchanged; the accent color is
        // passed on, where -1 means it is taken from the theme.
        if(primaryColor != -1)
        {
            controlsBackgroundColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if(layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1 and that theme resolves. accentColor becomes the theme's secondary color for
     * primaryColor, or primaryColor itself without a theme. Play, pause, previous, next and the
     * title and time texts get primaryColor; the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int accentColor)
    {
    	if(accentColor == -1)
    	{
    		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    		if(toolbarTheme != 0)
    		{
    			accentColor  = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    			this.primaryColor = accentColor;
    		}
    	}
    	else
    		this.primaryColor = accentColor;

    	this.accentColor = this.primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if(toolbarTheme != 0)
        	this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);

    	ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);

        if(imageView != null)
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if(imageView != null)
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if(textView != null)
        	textView.setTextColor(this.primaryColor);

        textView = (TextView)findViewById(R.id.time_current);

        if(textView != null)
        	textView.setTextColor(this.primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);

        if(imageView != null)
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if(imageView != null)
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if(imageView != null)
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(imageView != null)
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if(textView != null)
        	textView.setTextColor(this.primaryColor);
    }

	// Show the track info dialog for an item on the UI thread

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
	{
		// Clears the pending lookup at once, and posts the dialog swap so it runs on the UI thread
		// whichever thread calls this.
		trackInfoTask = null;
		trackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(audioItem, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// isNewBadHtml is evaluated when the runnable runs, so it sees lastBadHtml as
					// it stands by then.
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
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
	 * Without metadata (null, or identical to what TrackMetadata2.empty() returns), the title is
	 * the item's title and the stream section is blank. Otherwise the song title is appended after
	 * a blank line, and the stream section lists status, listeners, peak, max and bitrate, one per
	 * line. Example: item Radio with song Tune gives Radio, an empty line, then Tune. Artist,
	 * album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata)
	{
		// Create the track info message from the item and metadata

		final String lineSeparator = System.getProperty("line.separator");

		if(metadata == null || metadata == TrackMetadata2.empty())
		{
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		else
		{
			if(metadata.getSongTitle().length() > 0)
				this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				this.trackInfoTitle = audioItem.title;

			// A nonzero status counts as online.
			this.trackInfoShoutcast = getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
									  getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
									  getString(R.string.metadata_peak_listeners,    metadata.peakListeners) + lineSeparator +
									  getString(R.string.metadata_max_listeners,     metadata.maxListeners) + lineSeparator +
									  getString(R.string.metadata_bitrate,           metadata.bitrate);
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; a back press
	 * or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queueing several
	 * toasts.
	 */
	private void toast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Nested classes

	// Synchronize track cache/stream status with actual playback status

	final class PlaylistCacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the playlist, services
		 * and recycler view through it.
		 */
		Audio179544 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
            // Runs off the UI thread and walks every playlist item, reconciling the cache
            // service's record with the files on disk and with what the player is doing. It
            // returns whether any record changed, so onPostExecute can redraw.
            boolean dataSetModified = false;

			if((activity.playlist != null) && (activity.cacheService != null))
			{
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoQueue    = CachePolicy.isAutoDownloadEnabled();

				if(activity.playerService != null)
				{
					boolean  isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// While another playlist plays, items are compared against AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem                = isPlayingCurrentPlaylist? activity.playerService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem == null)
							continue;

						String      uri        = audioItem.uri;
						boolean    isCurrent  = audioItem.matches(currentItem);

						if(activity.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A cached flag survives only when caching is enabled and the named
							// file exists; a DOWNLOADED record gains the flag when its file
							// exists, and drops back to NONE otherwise.
							if(cacheItem.cached)
							{
                                if(!(cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemFlag(uri, false);

                                    dataSetModified = true;
                                }
							}
							else if(cacheItem.state == CacheState.DOWNLOADED)
							{
                                if(cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheState.NONE);

								dataSetModified = true;
							}

	                        // QUEUED items start downloading when auto-download is on; a PLAYING
	                        // or STREAMING record not belonging to the current item is marked
	                        // STOPPED.
	                        if(cacheItem.state == CacheState.QUEUED && autoQueue)
	                        {
	                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	                            {
	                                activity.cacheService.downloadFile(audioItem.uri);
	                            }
	                        }
	                        else if(cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING)
	                        {
	    	                    if(!isPlayingCurrentPlaylist || !isCurrent)
	    	                    {
	                                activity.cacheService.setItemStatus(uri, CacheState.STOPPED);

	                                dataSetModified = true;
	    	                    }
	                        }
						}

						// The current item's record is then set from the service: STREAMING or
						// PLAYING while playing, PAUSED when paused. Any other state moves on to
						// the next item without a change.
						if(isCurrent && isPlayingCurrentPlaylist)
						{
							AudioCacheService cacheService;
							CacheState            state;

							if(activity.playerService.isPlaying())
							{
	                            if(activity.playerService.isStreaming())
								{
									cacheService = activity.cacheService;
									state       = CacheState.STREAMING;
								}
								else
								{
									cacheService = activity.cacheService;
									state       = CacheState.PLAYING;
								}
							}
							else if(activity.playerService.isPaused())
							{
		                        cacheService = activity.cacheService;
		                        state       = CacheState.PAUSED;
							}
							else
								continue;

							cacheService.setItemStatus(uri, state);

							dataSetModified = true;
	                    }
					}
			    }
			    else
			    {
					// Without a player service only the file checks run, and no play states are
					// touched.
					int count = activity.playlist.size();

					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem == null)
							continue;

						String      uri        = audioItem.uri;

						if(activity.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if(cacheItem.cached)
							{
                                if(!(cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
                                {
                                    activity.cacheService.setItemFlag(uri, false);

                                    dataSetModified = true;
                                }
							}
							else if(cacheItem.state == CacheState.DOWNLOADED)
							{
	                            if(cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
	                                activity.cacheService.setItemFlag(uri, true);
	                            else
	                                activity.cacheService.setItemStatus(uri, CacheState.NONE);

								dataSetModified = true;
							}
						}
					}
			    }
			}
			else if(activity.playlist != null)
			{
                AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(dataSetModified);
		}

		@Override
		protected final void onCancelled()
		{

		}

	    @Override
	    protected final void onPostExecute(Object result)
		{
	    	// Runs on the UI thread; when nothing changed, the list is left as it is.
	    	Boolean dataSetModified = (Boolean)result;

	    	if(!isCancelled() && dataSetModified && (activity.recyclerView != null))
	    	{
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

	    		if(adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    }
	}
}
