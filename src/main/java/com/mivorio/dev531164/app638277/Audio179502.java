/*
 * Runs the playlist screen for one set of audio tracks and lets the user play, pause, seek,
 * shuffle, repeat, share, cache and set tracks as ringtone, notification or alarm sounds. Playback
 * is delegated to a bound AudioService and offline copies to a bound AudioCacheService; both
 * bindings, and three local broadcast receivers for player, playlist-manager and ringtone events,
 * are set up in onStart and torn down in onStop. The track list either comes straight from
 * resource arrays or is loaded or expanded by the Audio179502_PlaylistManager service, which
 * answers with broadcasts that PlaylistManagerReceiver turns into a new local playlist handed to
 * the player. Shuffle and repeat modes are persisted in shared preferences and reapplied to every
 * playlist the screen receives. Track details are fetched by background tasks behind a busy
 * dialog, then shown in an info dialog whose text survives recreation through the saved instance
 * state.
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
 * Activity for one audio playlist; it is the click, context-menu and item-click listener that
 * PlaylistAdapter calls back into, so row taps and long-presses are all handled here.
 */
public class Audio179502 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Context menu group ids: onContextItemSelected switches on the group id while the menu item
	 * id carries the track index. The ringtone, notification and alarm ids double as permission
	 * request codes in requestStorageThenSet and onRequestPermissionsResult, so they must stay
	 * distinct from any other request code the base activity uses.
	 */
	private static final int CONTEXT_MENU_RINGTONE         = 1;
	private static final int CONTEXT_MENU_NOTIFICATION     = 2;
	private static final int CONTEXT_MENU_ALARM            = 3;
	private static final int CONTEXT_MENU_SHARE            = 4;
	private static final int CONTEXT_MENU_TRACK_INFO       = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY   = 11;
	private static final int CONTEXT_MENU_CACHE            = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE     = 13;
	private static final int CONTEXT_MENU_PLAY             = 14;
	private static final int CONTEXT_MENU_REPLAY           = 15;
	private static final int CONTEXT_MENU_PAUSE            = 16;
	private static final int CONTEXT_MENU_STOP             = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_START  = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * One day; loadPlaylist passes it as the maximum age of the saved playlist file, while
	 * onCreate passes 0 instead when the track info dialog is being restored.
	 */
	private static final long MAX_AGE_MILLIS    = DateUtils.DAY_IN_MILLIS;

	/**
	 * Shared by every instance; shouldShowAds asks it whether ads are enabled for this screen.
	 */
	private static MivorioActivity.ActivityHelper policyHelper = new MivorioActivity.ActivityHelper();

	private static boolean    firstRun = true;
	/**
	 * Passed to TrackLabels.getLabel to build fallback share text when no track description could
	 * be produced.
	 */
	int                       lastTrackIndex = -1;

	private int controlsBackgroundColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	/**
	 * A primary color of -1 leaves the controls background untouched; the accent color always goes
	 * through applyColorTheme, which treats -1 as "resolve from the toolbar theme".
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor)
	{
		if(primaryColor != -1)
		{
			controlsBackgroundColor = primaryColor;
			LinearLayout controlsGroup = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsGroup != null)
				controlsGroup.setBackgroundColor(controlsBackgroundColor);
		}

		applyColorTheme(accentColor);
	}

	/**
	 * Track info dialog contents: written by fillTrackInfo, read by onPrepareDialog, saved in
	 * onSaveInstanceState and restored in onCreate so the dialog reappears with the same text and
	 * scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being looked up; set before showDialog(DIALOG_ID_BUSY) so
	 * onPrepareDialog knows what to fetch, and cleared when the lookup ends, fails or is
	 * cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * True when the track list must be built by the playlist manager; it decides whether onCreate
	 * loads a saved file, whether onRestart reloads or re-expands, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once both the playlist and the
	 * service are available, then clear it.
	 */
	private boolean playFromStart;
	/**
	 * Set while the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheState;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;

	/**
	 * Local broadcast manager obtained in onCreate; onStart registers receivers through it only
	 * when their fields are null, and onStop unregisters and nulls them so the next start
	 * registers fresh ones.
	 */
	private LocalBroadcastManager   broadcastManager;
	private AudioServiceReceiver    serviceReceiver;
	private SetRingtoneReceiver     ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheUpdateTask    cacheTask;
	private AudioService       audioService;
	private AudioCacheService  cacheService;
	private boolean            cacheBound;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType         playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast      toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
	 * the no_track string to decide whether player updates may overwrite it, and saved across
	 * recreation.
	 */
	private String     statusText;
	/**
	 * Uri of a live stream whose metadata lookup is not attempted again; differsFromLastBadHtml
	 * compares item uris against it and it is saved under the "LastBad7Html" key.
	 */
	volatile String    lastBadHtml;
	/**
	 * Tint colors for the controls, replaced by applyColorTheme; accentColor marks active states
	 * and themeColor inactive ones.
	 */
	private int        accentColor  = 0xDFFFFFFF;
	private int        themeColor   = 0xDFFFFFFF;
	/**
	 * bindPending stops onStart from issuing a second bindService while a bind is still
	 * outstanding; onStop clears both flags when it unbinds.
	 */
	private boolean    serviceBound = false;
	private boolean    bindPending  = false;

	private boolean    ringtoneEnabled     = false;
	private boolean    notificationEnabled = false;
	private boolean    alarmEnabled        = false;
	private boolean    shareEnabled        = true;
	private boolean    showShareAction     = true;

	/**
	 * Records that the refresh animation was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; only an expandable playlist sets it.
	 */
	private boolean needRefreshAction;
	/**
	 * Visibility the next blinker tick applies to the current-time text.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshList or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids for the managed info and busy dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_ID_INFO  = 2;
	private static final int DIALOG_ID_BUSY  = 3;
	private static final int REQUEST_CHANGE_SETTINGS = 50;	/* request code for returning from the write settings screen */
	/**
	 * True from just before the info dialog is shown until it is dismissed; onPrepareDialog fills
	 * nothing unless it is set.
	 */
	boolean        showingTrackInfo;
	/**
	 * Sound type and track held while permission dialogs or the write settings screen are open; -1
	 * means no request is pending, and every outcome resets both to -1.
	 */
	private int    pendingRingtoneType = -1;
	private int    pendingTrackIndex = -1;
	/**
	 * Running metadata lookup; the busy dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask  infoTask;

	/**
	 * Player binding: on connect it reconciles the local playlist with whatever the service is
	 * already playing, then applies any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to its service; the reference can yield null, which is
			// why later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();

			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startBlinking();

			// If the service already plays the same playlist, the service's instance is adopted so
			// both sides share one current index and state; if it holds nothing, the local
			// playlist is handed over without starting playback.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Start position 0 defers to the playlist's own setting, and auto-resume
						// off keeps the service from playing on its own after preparing.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A requested track starts only when the service is stopped, or paused on another
				// playlist; for example, while another playlist is playing nothing starts, but the
				// request is still cleared so it never fires later.
				if(autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				}
				else if(playFromStart)
				{
					playTrack(0);
					playFromStart = false;
				}
			}

			// Icons follow the persisted modes, not the service's, because the preferences are
			// read first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding; on connect the service is pointed at its data file before the screen's own
	 * cache file is requested, and the order of these two calls is kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179502_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * Toggles the current-time text between visible and invisible on each tick to signal a paused
	 * track; stopBlinking forces it visible again.
	 */
	private Blinker blinker = new Blinker(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if(currentTimeView != null)
					{
						if(blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = blinkVisible ? false : true;
					}
				}
			});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * is playing, so the loop ends by itself on pause or stop. A position of -1 means none is
	 * known and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Shuffle on keeps the current drawable and tints it with accentColor; every other mode
	 * restores the shuffle drawable tinted with themeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton w = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(w != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. The service copy is
	 * shuffled only when hasSameOrder reports that it does not already match the local order, so a
	 * list shared by both is not shuffled twice. The mode is persisted under PLAYLIST_MODE, which
	 * getShuffleMode reads, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		/* Remember the value so the next playlist expansion or load will use it. */
		SharedPreferences appSettings = getAppPrefs();
		if(appSettings != null)
		{
			SharedPreferences.Editor editor = appSettings.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat one uses the repeat-one drawable and the accent tint; repeat all uses the plain
	 * repeat drawable with the accent tint; off and any other value use the plain drawable with
	 * themeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode rptMode)
	{
		ImageView w = (ImageView)findViewById(R.id.indicator_repeat);
		if(w != null)
		{
			switch (rptMode)
			{
				case OFF:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					w.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					w.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and persists it
	 * under REPEAT_MODE for getRepeatMode; menu callers pass a null message so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		/* Remember the value so the next playlist expansion or load will use it. */
		SharedPreferences appPrefs = getAppPrefs();
		if(appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Builds the dialog strings from an item and optional stream metadata; artist, album and year
	 * are always set to empty here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		String metadataStatus = "";

		// Identity comparison with TrackMetadata2.empty(): the shared empty instance means no
		// metadata, so only the item title is used.
		if(metadata == null || metadata == TrackMetadata2.empty())
		{
			trackInfoTitle = item.title;
		}
		else
		{
			String lineEnd = System.getProperty("line.separator");

			String note = metadata.getSongTitle();
			// A non-empty stream song title is appended under the title, separated by a blank line.
			if(note.length() > 0)
				trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners, and bitrate, the last without a trailing separator.
			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			int strId = (metadata.status != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline;
			sb.append(getString(strId)).append(lineEnd);
			sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(lineEnd);
			sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineEnd);
			sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineEnd);
			sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			metadataStatus = sb.toString();
		}

		trackInfoShoutcast = metadataStatus;
		trackInfoArtist = "";
		trackInfoAlbum  = "";
		trackInfoYear   = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a lookup task's listener; the work is posted to the handler created with
	 * the activity, so the dialog calls run on that handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		infoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@SuppressWarnings("deprecation")
				@Override
				public final void run()
				{
					// The busy dialog is removed first, and showingTrackInfo is set before
					// showDialog because onPrepareDialog leaves the info view empty unless it is
					// true.
					removeDialog(DIALOG_ID_BUSY);

					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_INFO);
					Analytics.trackEvent("Audio", "Show Track Info",
					                           differsFromLastBadHtml(item.uri) ?
								                       "Valid 7.html" : "Invalid 7.html");
				}
			});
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
	 * Lets the lookup helpers make the next info dialog open at its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The time views are looked up lazily and cached; onStop does not clear currentTimeView.
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * statusText is updated even when the title view is not found, so saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The pause button shows only while the service plays this playlist; if another playlist is
	 * playing, this screen shows play instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the request, then checks storage write permission. When it is missing, either an
	 * explanation dialog or a direct system request follows, with the sound type as the request
	 * code, and the result arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
	 * When it is granted, the sound type is mapped to a RingtoneManager type and the pending
	 * values are cleared.
	 */
	private void requestStorageThenSet(int requestType, int trackIndex)
	{
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				/*
				 * Display an explanation to the user *asynchronously*
				 * -- don't block this thread waiting for the user's response.
				 * After the user sees the explanation, try again to request the permission.
				 */
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and
								// BUTTON_NEGATIVE; any answer other than OK drops the pending
								// request.
								switch(which)
								{
									case -1:
										ActivityCompat.requestPermissions(Audio179502.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case -2:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
			// Without the permission nothing is set now; the request continues asynchronously in
			// onRequestPermissionsResult.
			return;
		}

		switch(requestType)
		{
			case CONTEXT_MENU_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write settings screen for this package after the user agrees;
	 * onActivityResult then re-checks the permission and continues with requestStorageThenSet
	 * using the stored pending values.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex)
	{
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case -1:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
							break;
						case -2:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index that
	 * onContextItemSelected reads back; sound and share entries appear only when enabled, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled && hasPhoneService())
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

			if(notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

			if(alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

			if(shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 goes straight to the base class. Cases that break out of the switch still
	 * reach the final return true, so the event counts as consumed; only unknown groups reach the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIx = item.getItemId();
		if(trackIx == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE:
				if(ringtoneEnabled == false)
					break;

				// The write settings permission is checked first; storage permission is requested
				// only once settings may be written.
				if(canWriteSettings())
					requestStorageThenSet(CONTEXT_MENU_RINGTONE, trackIx);
				else
					requestSettingsPermission(CONTEXT_MENU_RINGTONE, trackIx);
				return true;
			case CONTEXT_MENU_NOTIFICATION:
				if(notificationEnabled == false)
					break;

				if(canWriteSettings())
					requestStorageThenSet(CONTEXT_MENU_NOTIFICATION, trackIx);
				else
					requestSettingsPermission(CONTEXT_MENU_NOTIFICATION, trackIx);
				return true;
			case CONTEXT_MENU_ALARM:
				if(alarmEnabled == false)
					break;

				if(canWriteSettings())
					requestStorageThenSet(CONTEXT_MENU_ALARM, trackIx);
				else
					requestSettingsPermission(CONTEXT_MENU_ALARM, trackIx);
				return true;
			case CONTEXT_MENU_SHARE:
				if(shareEnabled == false)
					break;

				// Shares the chosen track's description as plain text, falling back to the label
				// for lastTrackIndex when the description is empty.
				int error = 0;
				Intent shareIntent = null;

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null)
					{
						String url = buildNowPlayingText(audioItem);
						if(url.length() == 0)
							url = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
					}
					else
						error = R.string.error_could_not_get_selected_item;
				}
				else
					error = R.string.error_no_playlist;
				if(error != 0)
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();

				if(shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
				break;
			// The lookup itself starts in onPrepareDialog for the busy dialog, which reads
			// pendingItem.
			case CONTEXT_MENU_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_ID_BUSY);
					}
				}
				return true;
			// Downloads a non-live track and hands the cache service a PendingIntent that asks
			// AudioService to play it afterwards. A nested PendingIntent lets the player reload
			// the playlist file. Each PendingIntent gets a fresh IdGenerator request code so the
			// two do not replace each other. If the cache service is not bound, the same data goes
			// through a DOWNLOAD intent.
			case CONTEXT_MENU_CACHE_AND_PLAY:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						PendingIntent doneIntent;
						final int requestId = IdGenerator.next();

						Playlist listItems = playlist;
						final String trackTitle = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIx);
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

						if(listItems != null)
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", listItems.id);

						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179502_PlaylistManager.getActionPrefix());

						if(trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", trackTitle);

						Intent queryIntent = Audio179502_PlaylistManager.createLoadIntent(this, "Audio179502_playlist.json");
						playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), queryIntent, PendingIntent.FLAG_IMMUTABLE));

						doneIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if(doneIntent != null)
						{
							if(cacheService != null)
								cacheService.download(audioItem.uri, false, true, doneIntent);
							else
							{
								Intent refreshIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								refreshIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
								refreshIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
								refreshIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", doneIntent);
								startService(refreshIntent);
							}

							getEventName();
							getString(R.string.Audio179502_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio179502");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_REPLAY:
				playTrack(trackIx);

				getEventName();
				getString(R.string.Audio179502_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179502");
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the track the service is currently on in this
				// playlist; otherwise the case breaks out.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if(playlist.isCurrentIndex(trackIx))
					{
						audioService.startPosition = 0;         // use playlist setting
						audioService.setAutoResume(false);   // don't start playing until we get prepared callback
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if(playlist.isCurrentIndex(trackIx))
					{
						audioService.startPosition = 0;         // use playlist setting
						audioService.setAutoResume(false);   // don't start playing until we get prepared callback
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			// For the current track the player seeks to 0 as well; for any other track only the
			// cached resume position is reset. The list is then redrawn so rows show the new
			// progress.
			case CONTEXT_MENU_PLAY_FROM_START:
				if(audioService != null && playlist != null)
				{
					boolean refresh = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIx))
					{
						audioService.startPosition = 0;         // use playlist setting
						audioService.setAutoResume(false);   // don't start playing until we get prepared callback
						audioService.seekTo(0);
						if(cacheService != null)
							cacheService.updateProgress(playlist.getUri(trackIx), 0);
						refresh = true;
					}
					else if(cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(trackIx), 0);
						refresh = true;
					}
					if(refresh)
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
			// Queues a download without auto-play, through the bound service or a DOWNLOAD intent
			// when unbound.
			case CONTEXT_MENU_CACHE:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						if(cacheService != null)
							cacheService.downloadFile(audioItem.uri);
						else
						{
							Intent refreshIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							refreshIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							refreshIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
							startService(refreshIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback.
			case CONTEXT_MENU_CANCEL_CACHE:
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Removes the cached copy through the bound service, or with a DELETE intent when it
			// is not bound.
			case CONTEXT_MENU_DELETE_FROM_CACHE:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIx);
					if(audioItem != null)
					{
						if(cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the local one, a
	 * missing saved playlist triggers expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
					"com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Computed before the local playlist is replaced, so it compares the service's
				// list with the old local list. It can be true only when audioService is non-null,
				// which keeps the later audioService calls guarded.
				boolean restoringPlaylist = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					restoringPlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) ? true : false;
				}

				// The persisted modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
					Playlist loadedPlaylist = Audio179502_PlaylistManager.getCurrentPlaylist();
					if(loadedPlaylist != null)
					{
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						updatePlayer(playlist);

						refreshList();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());

						// Only a loaded playlist is saved here; an expanded one is already saved
						// by the manager, because expandPlaylist sets SAVE_AFTER_EXPANDING.
						savePlaylist();

						if(restoringPlaylist)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}

						refreshPlaybackUi();

						if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
							startBlinking();
					}
				}
				else
				{
					Playlist loadedPlaylist = Audio179502_PlaylistManager.getCurrentPlaylist();
					if(loadedPlaylist != null)
					{
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						updatePlayer(playlist);

						refreshList();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());

						if(restoringPlaylist)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					// Runs even when no playlist came back, so the animation never stays on after
					// an expansion broadcast.
					stopRefreshAnimation();
				}
			}
			else if ("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if (!"com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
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

	/* Hands the given playlist to the player, keeping the current track position when the player already
	 * holds an equivalent playlist.
	 */
	private void updatePlayer(Playlist curPlaylist)
	{
		// Does nothing until both the service and a playlist exist.
		if(audioService != null && curPlaylist != null)
		{
			AudioItem curItem;
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();

				if(!servicePlaylist.isEqualTo(playlist))
				{
					// The service is playing some other playlist, so nothing is handed over and
					// that playback continues untouched.
					if(!servicePlaylist.isSamePlaylist(curPlaylist))
						return;

					// If the service's index no longer points at the item it is playing, the item
					// is looked up in the new list, first as an object and then by uri; for
					// example, a current item that moved from index 3 to 5 yields 5.
					int pos = servicePlaylist.getCurrentIndex();
					if(pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
					{
						curItem = audioService.getCurrentItem();
						if(curItem != null)
						{
							if( (pos = curPlaylist.indexOf(curItem)) == -1)
								pos = curPlaylist.indexOfUri(curItem.uri);
						}
						else
							pos = -1;
					}
					if(curPlaylist.isValidIndex(pos))
						curPlaylist.setCurrentIndex(pos);
				}

				// The new list inherits the service's player state before it is handed over.
				curPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(curPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which value;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The write settings check exists only from API 23 on; earlier versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
		}
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE means none.
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return(telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist and a valid item exist, the
	 * item is not a live stream, and a ringtone has telephony, showing a toast and stopping at the
	 * first failure. SetRingtoneService then receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				               Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					Toast.makeText(this,
							(getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType))),
							Toast.LENGTH_LONG).show();
					return;
				}
				if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameId);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist index is moved first, then the item is read from the adapter at the same
	 * position; nothing plays if the adapter has no item there or the service is not connected.
	 * When unbound, the play intent is also used to bind so the UI updates on connect.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;         // use playlist setting
			audioService.setAutoResume(false);   // don't start playing until we get prepared callback

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Forces the next setTrackTitle to look the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private void expandPlaylist()
	{
		/* The playlist manager broadcasts when it is done; the receiver picks up the expanded playlist. */
		Intent expander = new Intent("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio179502_PlaylistManager.class);

		// A placeholder playlist built without tracks is set as the manager's current one so it
		// has the path, modes and owning class; the manager fills it from the resource array ids
		// passed in the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio179502/playlist_638277_531164_179502";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio179502_PlaylistManager.setCurrentPlaylist(builder.build());

		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179502_track_files);
		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179502_track_titles);
		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179502_track_descriptions);
		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179502_track_types);
		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179502_playlist.json");
		expander.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expander);

		// The animation stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.action.SAVE", null,
				this, Audio179502_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179502_playlist.json");
		// The playlist is set on the manager before the service starts, so the SAVE action writes
		// this instance.
		Audio179502_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A null uri counts as not differing, so the live-stream lookup is skipped for it.
	 */
	private boolean differsFromLastBadHtml(String html)
	{
		return(html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Creates the adapter on first use and afterwards just swaps its playlist; then restores the
	 * scroll position written by savePosition and, once the service is connected, applies a
	 * pending auto-play or play-from-start request under the same stopped-or-paused-elsewhere rule
	 * as onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio179502);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// getPreferences is this activity's private file, separate from the mode preferences in
		// getAppPrefs.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A requested track starts only while the service is stopped, or when it is paused
				// on a different playlist; other playback is never interrupted.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(!playFromStart)
				return;
			else
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			playFromStart = false;
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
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

	/**
	 * Shuffle and repeat modes live in this named file; the list position lives in getPreferences
	 * instead.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back to the playlist, then the service, then OFF only when the preferences are
	 * unavailable; otherwise a missing key yields OFF. A stored string that names no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode rptMode = (prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if(rptMode == null)
		{
			if(playlist != null)
				rptMode = playlist.repeatMode;
			else
			{
				if(audioService != null)
					rptMode = audioService.getRepeatMode();
				else
					rptMode = Playlist.RepeatMode.OFF;
			}
		}

		return rptMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode mode = (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else
			{
				if(audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, for refreshList to scroll back to.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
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
	 * Joins the title with any album, artist and year in parentheses and appends the uri when the
	 * item has a url; for example title "Intro", no album, artist "Quartet", year "1999", no url
	 * gives "Intro (Quartet, 1999)". Without a title only the uri is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				if (audioItem.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}

				nowPlaying = title;
			}
			else if ((title = audioItem.uri) != null && title.length() > 0)
				nowPlaying = audioItem.uri;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file within
	 * maxAge can be used.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.action.LOAD", null,
				this, Audio179502_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179502_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * True only when the service's playlist is the same playlist as the local one, as
	 * isSamePlaylist decides.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return(audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Applies player broadcasts to the controls; every broadcast is ignored while the service is
	 * on another playlist, so another screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");

				// The state extra must name a PlayerState constant.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
				switch(newState)
				{
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Each state change redraws the list so rows reflect the playing, paused or
				// stopped track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, real text is blanked unless the
				// title already reads no_track.
				if(nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if(audioService != null)
				{
					AudioService.PlayerState playerState = audioService.getState();
					if(playerState == AudioService.PlayerState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if(!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Begins the paused-track blink on the current-time text.
	 */
	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Also forces the time text visible so a blink cannot leave it hidden; skipped entirely while
	 * the time view has not been looked up.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on every call. With this playlist playing it syncs duration,
	 * position, title and buttons and restarts the one-second updater; otherwise it disables the
	 * bar and resets every control to its empty state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		/* If there's no seekbar, the UI isn't visible, so there's no sense in doing anything else. */
		if(seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					/* Don't do anything with the track title if we already have information available. */
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position;
					String tempTime;

					if ((position = audioService.getPosition()) != -1)
					{
						seekBar.setProgress(position);
						tempTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						tempTime = "0:00";
					}

					setCurrentTime(tempTime);

					// The position variable is reused here to hold the duration.
					tempTime = ((position = audioService.getDuration()) != -1) ?
							TimeFormatter.format(position) : "0:00";
					setTotalTime(tempTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);     // once per second
				}
				else
					seekBar.setProgress(0);

				// The listener is replaced on every refresh; only user drags seek, and only while
				// this playlist is the one playing, though the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar tempBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each cache entry with caching policy, file
	 * existence and current playback, and returns whether anything changed so onPostExecute can
	 * redraw the list. Everything is read through activity, which must be assigned before execute.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio179502 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			int count;
			int i;
			Playlist listItems = activity.playlist;
			boolean changed = false;

			if(listItems != null && activity.cacheService != null)
			{
				// Policies are read once per run, so a setting changed mid-run applies to the next
				// pass.
				boolean allowCache = CachePolicy.isCacheEnabled();
				boolean allowQueuedDownloads = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared against
					// AudioItem.empty() for the current-item test.
					AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurItem = item.matches(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone; a downloaded entry without the flag gets it back if the
								// file exists, or is reset to NONE if it does not.
								if (cacheItem.cached)
								{
									if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName))
											activity.cacheService.setItemFlag(uri, true);
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// With automatic downloads allowed, queued downloadable non-live
								// items are started now.
								if (allowQueuedDownloads && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else
								{
									// PLAYING or STREAMING left on an item that is not the
									// service's current one is reset to STOPPED.
									if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!inPlaylist || !isCurItem))
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the live
							// player state.
							if (inPlaylist)
							{
								if (isCurItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a connected player only the file and flag reconciliation runs.
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName))
											activity.cacheService.setItemFlag(uri, true);
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return(new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean changed = (Boolean)resultObject;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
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
	 * Class names of the app's screens, read from a resource array.
	 */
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
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio179502_activity_title);
	}

	/**
	 * Ad display is decided by the shared policy helper for the "none" key.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return policyHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Adds the content ad below the list after the base class loads its own ads.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Starts the tapped track and records a Play event.
	 */
	@Override
	public final void onItemClick(int position)   /* position < 0 if no track is selected */
	{
		if(position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio179502_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179502");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The pending sound request continues only if write settings permission was granted;
		// otherwise it is dropped.
		if(requestCode == REQUEST_CHANGE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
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
	 * Play resumes the playlist's current index, or 0 without a playlist. When this playlist is
	 * not the one playing, prev and next only move the local selection and redraw the list without
	 * starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int control = view.getId();
		if(control == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;         // use playlist setting

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
			    serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getString(R.string.Audio179502_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179502");
			}

			return;
		}
		else if(control == R.id.pause)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return;
		}
		else if(control == R.id.stop)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return;
		}
		else if(control == R.id.prev)
		{
			if(isPlayingThisPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if(playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if(control == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if(control == R.id.indicator_shuffle)
		{
			// Toggles between the two modes based on the persisted value, not the icon.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			return;
		}
		else if(control == R.id.indicator_repeat)
		{
			String message = null;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch(repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, message);
			return;
		}
	}

	/**
	 * On return to the screen an expanded playlist is expanded again and a saved one is reloaded
	 * if under a day old; any other manager status leaves the list as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio179502_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(MAX_AGE_MILLIS);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position is stored whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	/**
	 * The request code is the context menu group that asked for storage; the track comes from
	 * pendingTrackIndex. The pending values are cleared for every request code, including those
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll offset is taken from the live dialog view only while the info dialog is showing;
	 * otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START action unless a bind is active or pending, binds the cache
	 * service, registers the three receivers once each, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if(!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if(serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179502.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters receivers and drops cached views, which
	 * refreshPlaybackUi and setTrackTitle look up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist the manager is not saving or expanding is saved before the screen stops.
		if(playlistExpandable && !Audio179502_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		if(blinker != null)
			blinker.stop();
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and status state,
	 * reads any auto-play request, then either starts a playlist load or builds the playlist
	 * directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio179502_activity_title);

		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root view.
			controls.setInflatedId(ViewStub.NO_ID);

			View layout = controls.inflate();
			if (layout == null)
				controls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.next)) != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list uses a LinearLayoutManager kept in layoutManager for savePosition and
		// refreshList.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoVisible = false;
		if (savedInstanceState != null)
		{
			// A lookup that was running when the activity was destroyed also counts as showing
			// track info.
			trackInfoVisible = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
				trackInfoVisible = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

		/* Retrieve playlist from storage and refresh it */
		playFromStart = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and only the refresh animation is resumed.
		if (!Audio179502_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179502_track_types, R.array.Audio179502_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Restoring the info dialog passes 0 as the age limit instead of a day.
				long maxAge = (!showingTrackInfo && !trackInfoVisible) ? MAX_AGE_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio179502/playlist_638277_531164_179502";
				builder = builder.fromResources(this, R.array.Audio179502_track_files, R.array.Audio179502_track_titles, R.array.Audio179502_track_descriptions, R.array.Audio179502_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179502_track_types, R.array.Audio179502_track_files);
			if(Audio179502_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Load any ad(s) set up for this screen/activity. */
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			initialRotation = display.getRotation();

		// -1 resolves the accent color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Before the menu exists the request is only recorded in progressPending.
	 */
	private void startRefreshAnimation()
	{
		progressPending = refreshItem == null;
		if(!progressPending)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * -1 takes the accent from the toolbar theme's text color; themeColor is then derived from the
	 * theme's secondary color. Transport buttons and times use the accent, and shuffle and repeat
	 * use themeColor.
	 */
	private void applyColorTheme(int newColor)
	{
		if(newColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			accentColor = newColor;

		themeColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

		ImageView w = (ImageView)findViewById(R.id.play);
		if(w != null)
			w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		w = ((ImageView)findViewById(R.id.pause));
		if(w != null)
			w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView txtView = (TextView)findViewById(R.id.track_title);
		if(txtView != null)
			txtView.setTextColor(accentColor);

		txtView = (TextView) findViewById(R.id.time_current);
		if(txtView != null)
			txtView.setTextColor(accentColor);

		w = (ImageView)findViewById(R.id.prev);
		if(w != null)
			w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		w = (ImageView)findViewById(R.id.next);
		if(w != null)
			w.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		w = (ImageView)findViewById(R.id.indicator_shuffle);
		if(w != null)
			w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		w = (ImageView)findViewById(R.id.indicator_repeat);
		if(w != null)
			w.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		txtView = (TextView)findViewById(R.id.time_total);
		if(txtView != null)
			txtView.setTextColor(accentColor);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_ID_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_ID_BUSY:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);

				// Cancelling the busy dialog stops the lookup only if one is running.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_BUSY);
						}
					}
				});
				return(progDialog);

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog each section is shown only when its text is non-empty, and the
	 * description scroll offset is restored after layout. For the busy dialog the lookup for
	 * pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_ID_INFO)
		{
			if(!showingTrackInfo || trackInfoView == null)
				return;

			TextView item = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(item != null)
			{
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title);
				item.setText(title);
			}

			View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
			View line = (View)trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}

			heading = (View)trackInfoView.findViewById(R.id.album_heading);
			line = (View)trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}

			heading = (View)trackInfoView.findViewById(R.id.year_heading);
			line = (View)trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}

			heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
			line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}

			heading = (View)trackInfoView.findViewById(R.id.description_heading);
			line = (View)trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
		}
		else if(id == DIALOG_ID_BUSY)
		{
			final AudioItem item = pendingItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A live stream uri that matches lastBadHtml skips the network query and shows
					// only the item's own fields.
					if(differsFromLastBadHtml(item.uri))
					{
						pendingItem = item;
						MetadataTask trackTask = new MetadataTask(new TrackResultListener(this, item));
						infoTask = trackTask;
						trackTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata2.empty());
					}
				}
				else
				{
					pendingItem = item;
					if (item.isAsset())
					{
						AssetInfoTask trackAssetTask = new AssetInfoTask(new Audio179502MetadataListener(this, item));
						infoTask = trackAssetTask;
						try
						{
							String assetFileName = item.uri;
							// A playlist folder prefixes the asset path, so folder "tracks" and
							// uri "a.mp3" open "tracks/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetFileName = folder + "/" + assetFileName;

							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							trackAssetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179502MetadataListener(this, item));
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item was recorded, so a toast runnable is posted and the event is logged.
				if(handler != null)
				{
					handler.post(new Audio179502ToastRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Keeps the share action always visible when sharing is on, and keeps the refresh item only
	 * when needRefreshAction is set, starting a deferred animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(showShareAction)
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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes building the menu from the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if(shuffleMenu != null)
			{
				menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();
			if(repeatMenu != null)
			{
				int option;
				switch(getRepeatMode())
				{
					case OFF:
						option = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						option = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						option = R.id.repeat_mode_all;
						break;
					default:
						option = R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatMenu.findItem(option);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The running lookup is cancelled so it cannot report into a destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle entries leave handled false, so the base class is also asked and its answer decides
	 * the return value; repeat entries count as handled only with a playlist.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio179502_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179502");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				String url = "";

				// Share text comes from the service when it has a track, otherwise from the
				// playlist's current item, with lastTrackIndex's label as the last fallback.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						if(!title.equals(getString(R.string.no_track)))
							url = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasUrl())
					{
						if(url.length() > 0)
							url += " ";
						url += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					url = buildNowPlayingText(playlist.getCurrentItem());
				if(url.length() == 0)
					url = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if(!handled)
		{
			if(!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}
}
