/*
 * Shows a fixed audio playlist as a list with a playback toolbar, and drives a bound AudioService
 * and AudioCacheService mostly by sending them intents. The playlist is either built at once from
 * resource arrays or requested from Audio179557_PlaylistManager. That manager's LOADED, NOT_LOADED
 * and EXPANDED broadcasts reach PlaylistManagerReceiver, which adopts the manager's static current
 * playlist and reconciles it with the service's copy. Service broadcasts, the one-second
 * progressUpdater loop and onServiceConnected keep the title, seek bar, times and play/pause
 * buttons in step while the service plays this playlist. Row context menus open a track-info
 * lookup dialog, share text, or start a ringtone request that passes through the write-settings
 * and storage permission steps before SetRingtoneService runs; shuffle and repeat modes live in
 * shared preferences and are copied into both the activity's and the service's playlist objects.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the toolbar buttons, and updatePlaylistView passes it
 * to PlaylistAdapter for both the row context-menu callback and the row click callback.
 */
public class Audio179557 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * The activity's list of tracks, null until it is built in onCreate or adopted from the
     * playlist manager. onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist, after which changes through either reference affect the
     * same object.
     */
    private Playlist playlist;
    /**
     * The three receivers registered in onStart go through this in-process manager, so they hear
     * broadcasts sent through LocalBroadcastManager inside this app, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Set only while the refresh action exists (needRefresh); showRefreshing expands its action
     * view and hideRefreshing collapses it. It is null before the options menu is built.
     */
    private MenuItem refreshItem;

    /**
     * autoPlayPending asks for track 0 to start once both a playlist and a service reference
     * exist. autoPlayTrack holds the "AutoPlayTrack" launch extra, with -1 meaning none;
     * updatePlaylistView or onServiceConnected consumes it and puts it back to -1, so the
     * automatic start is attempted once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
	/**
	 * Decides whether the refresh menu item survives onCreateOptionsMenu; it is set when the
	 * playlist is expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh-spinner request made while refreshItem was still null; onCreateOptionsMenu
	 * replays it through showRefreshing, which clears the flag once the item exists.
	 */
	private boolean progressWhenReady;

	/**
	 * Set when the framework asks for a non-configuration instance and cleared again on every
	 * onPause.
	 */
	private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * steers onCreate, onRestart and onStop and is saved across recreation.
     */
    private boolean playlistExpandable;

	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * with the key "none".
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Lowercases the literal, returning "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	//=====================================// Track Info
	AudioItem pendingItem;
	/**
	 * Compared with a track's URI in isNewBadHtml: a live stream whose URI equals this value skips
	 * the metadata fetch and gets empty metadata. It is saved and restored with the instance
	 * state. Being volatile, a write made on any thread is seen by later reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata lookup, if any. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared by showTrackInfo and endTrackInfoLookup.
	 */
	TrackInfoTask infoTask;

	/**
	 * The inflated body of the track-info dialog, set in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created
	 * once.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel. It makes onCreate request
	 * the playlist with max age 0 and makes onSaveInstanceState record the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are exactly what onPrepareDialog renders. fillTrackInfo writes them,
	 * and onSaveInstanceState and onCreate carry them across recreation, so a reopened dialog
	 * shows the same text without another lookup.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical offset of the dialog's ScrollView, reapplied with a posted scrollTo and zeroed
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;

	//=====================================// Toolbar Controls
	private String statusText;
	/**
	 * Looked up lazily by resetSeekBar and found again on every refreshPlaybackUi, because onStop
	 * sets it to null.
	 */
	private SeekBar seekBar;

	/**
	 * Each of these three codes is both the storage-permission request code and, through
	 * pendingPermission, the selector for the RingtoneManager type that setRingtone receives.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * pendingPermission and pendingTrack hold the ringtone code and playlist index waiting on
	 * permissions, with -1 meaning nothing is waiting. Every branch that finishes or abandons a
	 * request resets both to -1.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;

	/**
	 * From API 23 the user grants write-settings access explicitly, which Settings.System.canWrite
	 * reports; earlier releases have no such check here, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The grant is judged by canWriteSettings, not by resultCode. When access was granted and both
	 * pending values are set, the chain continues with the storage-permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ACTION_MANAGE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermission != -1) && (pendingTrack != -1)) {
						requestStoragePermission(pendingPermission, pendingTrack);
					}
				} else {
					pendingPermission = -1;
					pendingTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the pending code and track, then either asks for WRITE_EXTERNAL_STORAGE or, when
	 * it is already granted, runs setRingtone at once and clears the pending values. The pending
	 * code doubles as the request code so onRequestPermissionsResult can map the answer back to a
	 * ringtone type. Example: alarm on track 4 with storage already granted calls setRingtone(4,
	 * TYPE_ALARM) immediately.
	 */
	private void requestStoragePermission(final int pendingPermission, final int pendingTrack) {
		this.pendingPermission = pendingPermission;
		this.pendingTrack = pendingTrack;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the permission is requested only
			// after the user confirms the dialog; Cancel or dismissing it clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio179557.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio179557.this.pendingPermission);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio179557.this.pendingPermission = -1;
								Audio179557.this.pendingTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio179557.this.pendingPermission = -1;
						Audio179557.this.pendingTrack = -1;
					}
				};
				showConfirmDialog(message, dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
			}
		} else {
			// Any other code matches no case, so nothing is set, but the pending values are still
			// cleared below.
			switch (pendingPermission) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermission = -1;
			this.pendingTrack = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings page. The pending values are stored first
	 * because the answer arrives later in onActivityResult under
	 * REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(final int pendingPermission, final int pendingTrack) {
		this.pendingPermission = pendingPermission;
		this.pendingTrack = pendingTrack;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the settings
						// page for that one app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
						Audio179557.this.startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio179557.this.pendingPermission = -1;
						Audio179557.this.pendingTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio179557.this.pendingPermission = -1;
				Audio179557.this.pendingTrack = -1;
			}
		};
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the which argument;
	 * dismissing with back or an outside tap reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * An empty grantResults array, which the platform delivers when a request is interrupted, is
	 * treated like a denial. The pending values are cleared after every code, including codes
	 * passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermission = -1;
		pendingTrack = -1;
	}

	/**
	 * The same path is given to the playlist builders in onCreate and expandPlaylist.
	 */
	private static final String KEY = "Audio179557/playlist_638277_531164_179557" ;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry also needs hasPhoneService.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShare = true;

	/**
	 * Group ids name the action, while each menu item's id carries the playlist index, so one set
	 * of groups serves every row.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_ITEM = 19;

	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_ALT = 15;

	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	/**
	 * Index passed to TrackLabels.getLabel when share text comes out empty; the local of the same
	 * name inside syncServicePlaylist shadows it.
	 */
	int currentIndex = -1;

	/**
	 * Created with the Looper of the constructing thread, which for an activity is the main
	 * thread, so runnables posted here run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time so that it blinks.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Flipped on every blinker tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms only while the service is playing, so a pause ends the loop. A position of -1 shows
	 * "0:00"; SeekBar clamps the negative progress to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio179557.this.progressUpdater, 1000L);
					}
					// Returning here skips logSeekBarMissing, which runs only when seekBar is
					// null; a null seekBar also stops the loop, which is how onStop ends it.
					return;
				}
				logSeekBarMissing();
			}
		}
	};

	/**
	 * Ids for the managed showDialog and removeDialog calls handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Set from the binder in onServiceConnected and left in place after onStop unbinds, so
	 * serviceBound, not a null check, tells whether the connection is live. onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service, null until cacheConnection connects. The download and delete actions
	 * fall back to explicit intents while it is null.
	 */
	private AudioCacheService cacheService;
	private CacheBinding cacheListener;
	/**
	 * Cancelled and cleared in onStop; its doInBackground reads this activity's fields on a worker
	 * thread.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * onCreate calls applyColors(-1), which replaces accentColor when the theme has a toolbar
	 * theme and always resets secondaryColor from it.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * True while a bindService call to the player is outstanding, so onStart does not bind a
	 * second time before onServiceConnected; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private boolean cacheBound;

	private boolean serviceBound = false;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio179557_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Loads the content-placement ad into contentAdLayout after the superclass's own ad
		// loading.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Asks Audio179557_PlaylistManager to load the saved JSON file, passing maxAgeMillis as an
	 * extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers
	 * pass 86400000 ms (24 hours), or 0 from onCreate while track info is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.action.LOAD",
				null, this, Audio179557_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179557_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Null info, or the instance returned by TrackMetadata2.empty() (compared by reference),
	 * yields only the title and description. Otherwise a non-empty song title follows a blank
	 * line, so "Radio" and "Tune" give "Radio", two line breaks, then "Tune", and status, listener
	 * counts and bitrate fill the shoutcast section. Artist, album and year are always reset to
	 * empty, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
		String shoutcast;
		if ((info != null) && (info != TrackMetadata2.empty())) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// status 0 reads as offline, and any other value as online.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup() {
		infoTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the UI-thread handler. The
	 * progress dialog is removed before the info dialog is shown, and the scroll offset is zeroed
	 * so the description starts at the top. The analytics label depends on isNewBadHtml for the
	 * item's URI.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCHING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String label = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Audio", "Show Track Info", label);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of that same
	 * toast.
	 */
	private Toast toast = null;

	/**
	 * Builds "Title (Album, Artist, Year)" from the non-empty parts and appends the URI when the
	 * item has one. Example: title "Song", artist "Band", year "1999" and no album give "Song
	 * (Band, 1999)". An empty title falls back to the bare URI and a null item to an empty name;
	 * the name is then placed into the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackName = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored preference wins. ShuffleMode.valueOf never returns null (an unknown stored name
	 * throws IllegalArgumentException), so the playlist, service and SEQUENTIAL fallbacks are
	 * reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * SHUFFLE tints with accentColor; SEQUENTIAL and any other mode restore the plain shuffle icon
	 * and tint with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
				default: {
					Resources resources = getResources();
					Drawable d = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(d);

					color = secondaryColor;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist, shuffling it when turning shuffle on, then on the
	 * service's playlist, then updates the indicator, preference and toast. The service's copy is
	 * shuffled again only when the activity has no playlist or hasSameOrder reports a different
	 * order, so a copy already in the activity's order is left alone.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			boolean needsShuffle = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					needsShuffle = !p.hasSameOrder(playlist);
				} else {
					needsShuffle = true;
				}
				if (needsShuffle) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preferences file synchronously on this thread before
				// returning.
				ed.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Same order as getShuffleMode: the preference comes first with OFF as its default, and the
	 * later fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with accentColor
	 * and OFF with secondaryColor, applied by the final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			Resources resources = getResources();
			int color;
			switch (repeatMode) {
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case OFF:
				default: {
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity's playlist field, then
	 * updates the indicator, preference and optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Reads both modes from preferences and redraws both indicators; called after the service
	 * connects and after a new playlist is adopted.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The intent names only the file, so the playlist itself is handed over through the manager's
	 * static setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.action.SAVE", null, this, Audio179557_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179557_playlist.json");
		Audio179557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position
	 * goes to getPreferences instead, a separate file for this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Null is never new; any other URI counts as new unless it equals lastBadHtml, so every
	 * non-null URI is new while lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String html) {
		if (html == null) {
			return false;
		} else return !html.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or with an empty path; otherwise maps the cached name to
	 * a path through the service and checks that the file exists. CacheSyncTask calls it on its
	 * worker thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the playing position. If the service holds
	 * another instance of the same playlist, its index is reused when it still points at the
	 * current item; otherwise the current item is found in newPlaylist by equality, then by URI.
	 * Example: the service's index 3 no longer matches its current item, which sits at 5 in
	 * newPlaylist, so 5 is set. A service playlist that is not the same playlist returns early and
	 * stays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// isEqualTo compares with the activity's field, not newPlaylist. Callers assign the
				// field to newPlaylist first, so this branch runs when the service holds some
				// other instance.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied into the new playlist before the hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every hand-over of a playlist to the service in this class also zeroes
			// startPosition.
			audioService.startPosition = 0;
		}
	}

	// Always true; the result is not used.
	private static boolean canUpdateProgress() {
		return true;
	}

	// Always false; the result is not used.
	private static boolean logSeekBarMissing() {
		return false;
	}

	// Always true; the result is not used.
	private static boolean canUpdateStatusText() {
		return true;
	}

	// Always false.
	private static boolean updateCacheStatus() {
		return false;
	}

	/**
	 * Pause shows only while the service is playing this activity's playlist; when it plays
	 * another playlist this screen shows play. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean actuallyPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the "no track"
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Zeroes the seek bar and the current-time label without touching the total time or title.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Rebuilds the toolbar from the service; controls are enabled only when the service plays this
	 * playlist. The max is set from the duration before the progress so the position is not
	 * clamped to an older range. The title is replaced only when no title view is cached, no
	 * status exists, or the status is the "no track" placeholder; playTrack clears trackTitleView
	 * to force this. Otherwise everything returns to placeholders and blinking stops.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int songDuration = audioService.getDuration();
					if (songDuration != -1) {
						setTotalTime(TimeFormatter.format(songDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: they always move the time label, and seek the service only
				// while it still plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn to match the reset toolbar.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same playlist as this one, whatever the player
	 * state, so a paused or stopped service still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * for TYPE_RINGTONE a phone radio; each failure shows a toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and its RINGTONE_SET
	 * or ERROR broadcast reaches SetRingtoneReceiver.
	 */
	private void setRingtone(int pos, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final Playlist playlist = this.playlist;
			if (playlist == null) {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device without a TelephonyManager is treated as having phone service; PHONE_TYPE_NONE is
	 * the one case treated as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Callers pass the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Registered in onStart, then unregistered and cleared in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Prev and next act on the service only when it plays this playlist; otherwise they just move
	 * the activity playlist's cursor and redraw the rows, without starting playback. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at its current index, or
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getString(R.string.Audio179557_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio179557");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar with its icon when showShare is set, otherwise removed.
	 * Refresh stays only when needRefresh is true; its item is kept in refreshItem so
	 * showRefreshing can expand it, and a spinner requested before the menu existed is applied
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Without a menu item yet, the request is stored in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Refresh saves the scroll position, then expands the playlist again from resources. Share
	 * prefers what the service is playing, even a track of another playlist, then the activity
	 * playlist's current item, then a generic label. Shuffle items leave handled false, so the
	 * superclass also receives them; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio179557_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179557");
				Analytics.trackEvent("Audio",
						"Refresh", null);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text += getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = nowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							TrackLabels.getLabel(this, currentIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Checks the radio item in each submenu that matches the mode stored in preferences, every
	 * time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem radioButton = subMenu.findItem(id);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
				}
				MenuItem radioButton = subMenu.findItem(id);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}

			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, and saved track-info state
	 * is restored before deciding how to get the playlist. If the manager is already loading or
	 * expanding, no new request starts and the spinner is shown for an expansion. Otherwise an
	 * expandable playlist is loaded from file and any other is built at once from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio179557_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID tells ViewStub to keep the inflated layout's own root id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a lookup was running at save time; the restored pendingItem then
		// drives the progress dialog again.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no automatic start was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending=false;

		// Checked before any request, so a recreated activity does not start a second load or
		// expansion while one is running.
		boolean restoredPlaylist = Audio179557_PlaylistManager.isLoadingOrExpanding(this);

		if (!restoredPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179557_track_types,
					R.array.Audio179557_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A restored dialog or lookup asks for max age 0; otherwise a saved file up to 24
				// hours (86400000 ms) old is accepted.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = KEY;
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio179557_track_files,
						R.array.Audio179557_track_titles,
						R.array.Audio179557_track_descriptions,
						R.array.Audio179557_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				// The playlist is ready before any service connects, so updatePlaylistView shows
				// it now and automatic playback waits for onServiceConnected.
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179557_track_types,
						R.array.Audio179557_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio179557_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * A primary of -1 leaves the toolbar background unchanged; the accent is passed on to
	 * applyColors(int).
	 */
	@Override
	protected final void applyColors(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accent);
	}

	private void applyColors(int accent) {
		// An accent of -1 means "take it from the theme". The accent is the text colour of the
		// toolbar theme. If the theme attribute is missing (resource id 0),
		// accentColor keeps its previous value.
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context primary = ThemeUtils.getThemedContext(this, toolbarTheme);
				accent = ThemeUtils.getTextColor(primary);
				this.accentColor = accent;
			}
		} else {
			this.accentColor = accent;
		}
		// secondaryColor falls back to the accent and is replaced only when a toolbar theme
		// exists. getSecondaryColor takes it from the toolbar theme.
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context primary = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(primary, accentColor);
		}
		// Play, pause, prev, next, title and both times take accentColor; shuffle and repeat take
		// secondaryColor until the mode indicators retint them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * listIndex (default 0). With a service reference, autoPlayTrack starts that track when the
	 * service is stopped, or paused on another playlist, and is cleared either way;
	 * autoPlayPending starts track 0 under the same test. Without a service reference the
	 * automatic start is left to onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio179557);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else {
						if (audioService.isPaused() && !samePlaylist) {
							playTrack(autoPlayTrack);
						}
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else {
						if (audioService.isPaused() && !samePlaylist) {
							playTrack(0);
						}
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Seeds the manager's current playlist with an empty one carrying this path, source, modes and
	 * class name, then requests the expansion with the resource array ids, file name and
	 * SAVE_AFTER_EXPANDING true. The PLAYLIST_EXPANDED broadcast replaces the list and hides the
	 * spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179557_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio179557_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179557_track_files);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179557_track_titles);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179557_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179557_track_types);
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179557_playlist.json");
		expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshing();
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus the
	 * playlist's player state and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Sets the current index, gives the playlist to the service with startPosition 0 and
	 * auto-resume off, and sends the play action for that index. Nothing is sent when the adapter
	 * has no item at the position or there is no service reference. trackTitleView is cleared so
	 * the next refreshPlaybackUi rewrites the title; if the service is not bound, it is bound with
	 * the same intent and the refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = null;
		if (adapter != null) {
			clickedItem = adapter.getItem(position);
		}
		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Once connected, the cache service is switched to "audio_cache.dat" and asked to load
	 * "Audio179557_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179557_cache.dat");
			updateCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			cacheListener = null;
			updateCacheStatus();
		}
	};

	/**
	 * On connection the toolbar is refreshed and blinking starts if this playlist is paused. A
	 * non-empty service playlist that is the same playlist replaces the activity's, and the
	 * adapter is rebound to it; an empty or absent one is replaced by the activity's playlist; a
	 * different non-empty playlist is left alone. A pending automatic start then runs and the mode
	 * indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component,
									   IBinder binder) {
			ServiceBinder playerBinder = (ServiceBinder) binder;
			audioService = (AudioService) playerBinder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			logSeekBarMissing();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(updateCacheStatus());
						updateCacheStatus();
						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(updateCacheStatus());
				}
				updateCacheStatus();
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Here autoPlayPending starts track 0 without the stopped-or-paused test used
					// for autoPlayTrack.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK
	 * or cancel clear showingTrackInfo. Cancelling the progress dialog cancels the lookup and
	 * removes the dialog, so the next showDialog builds a fresh one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_FETCHING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before every showing. For track info the title falls back to a placeholder, and artist,
	 * album, year, shoutcast and description each show their heading, divider and text only when
	 * the string is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && (trackInfoView != null)) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				TextView textView;
				View line1;
				View heading;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line1 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line1 != null) {
						line1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line1 != null) {
						line1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line1 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line1 != null) {
						line1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line1 != null) {
						line1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line1 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line1 != null) {
						line1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line1 != null) {
						line1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line1 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line1 != null) {
						line1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line1 != null) {
						line1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line1 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line1 != null) {
						line1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog's layout pass, when
							// the ScrollView has measured content to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line1 != null) {
						line1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_FETCHING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup for pendingItem. A live stream whose
			// URI equals lastBadHtml gets empty metadata straight away, other live streams use
			// MetadataTask, and other items use AssetInfoTask for assets or RemoteInfoTask
			// otherwise. With no pendingItem a toast runnable is posted and an error event logged.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataTask streamTask = new MetadataTask(new Audio179557ItemListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					pendingItem = item;

					// Asset tracks are read from the APK; other tracks are fetched by URI.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Audio179557MetadataListener(this, item));
						infoTask = assetTask;
						try {
                            final String uri = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path is the URI prefixed by the playlist folder when there
                            // is one: folder "music" and URI "a.mp3" give "music/a.mp3", while an
                            // empty or null folder gives "a.mp3".
                            final String fileName = (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio179557ErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask htmlTask = new RemoteInfoTask(new Audio179557MetadataListener(this, item));
						infoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio179557ToastRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Every entry uses the row position as its item id. The header title and track-info entry need
	 * a non-null item, and ringtone also needs hasPhoneService. Nothing is added for an invalid
	 * index or without a playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		int index = position;
		Playlist playlist = this.playlist;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhoneService()) {
						menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Track info stores the item and shows the progress dialog, whose preparation starts the
	 * lookup. Ringtone, notification and alarm go straight to the storage step when settings are
	 * writable, or through the write-settings screen first. Play, and download-and-play when it
	 * succeeds, break out of the switch and log a play event; the other groups return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// The menu item id carries the track index set in onCreateItemContextMenu, and the group
		// carries the action. -1 never comes from these menu items.
		if (index != -1) {
			int group = item.getGroupId();
			boolean logPlay = false;
			switch (group) {
				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
						} else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
						} else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
						} else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_SHARE: {
					if (shareAllowed) {
						Intent sendIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								String text = nowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											TrackLabels.getLabel(this, currentIndex));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Distinct request codes from IdGenerator keep
							// PendingIntent.getService from returning an existing PendingIntent
							// with older extras, since extras are not part of PendingIntent
							// matching.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
									Audio179557_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
							}
							// A pending load intent for this playlist's file travels inside the
							// play intent, so the service receives it along with the track index
							// and playlist id.
							Intent loadIntent = Audio179557_PlaylistManager.createLoadIntent(this, "Audio179557_playlist.json");
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent nextIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

							if (nextIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service gets the download call directly with
							// nextIntent; otherwise the same request goes out as a DOWNLOAD intent
							// with AUTOPLAY true and nextIntent attached.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, nextIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", nextIntent);
								startService(cacheIntent);
							}
							logPlay = true;
							break;
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_DOWNLOAD: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
								return true;
							}
							Intent cacheIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
					if (this.playlist != null && cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_ALT:
					playTrack(index);
					logPlay = true;
					break;
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track; auto-resume is turned off first.
				case CONTEXT_MENU_GROUP_PAUSE: {
					if (audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				}
				// For the current track of this playlist the service seeks to 0 and the cache's
				// stored progress is zeroed; for any other row only the cache progress is zeroed,
				// which needs a bound cache service. Rows redraw after either change.
				case CONTEXT_MENU_GROUP_RESET_POSITION: {
					if (audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.updateProgress(this.playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(this.playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				case CONTEXT_MENU_GROUP_DELETE_CACHED_ITEM: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							Intent cacheIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
			if (logPlay) {
				eventName();
				getString(R.string.Audio179557_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179557");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reconciles the cache service's per-track records with files on disk and with playback, off
	 * the UI thread; activity must be set before execute. A cached flag is cleared when caching is
	 * off or the file is missing, and a DOWNLOADED record gets the flag when its file exists or
	 * drops to NONE. With a service, QUEUED items start downloading when auto-download is on,
	 * PLAYING or STREAMING items that are not current become STOPPED, and the current item takes
	 * STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179557 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean somethingChanged = false;
			if ((playlist != null) && (activity.cacheService != null)) {
				boolean keepCachedFiles = CachePolicy.isCacheEnabled();
				boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the samePlaylist checks below keep every
					// item from being handled as current.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					somethingChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrent = item.matches(current);
							if (activity.cacheService.isDownloaded(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								if (cacheItem.cached) {
									if (!(keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(audioUri, false);
										somethingChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(audioUri, true);
									} else {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped service leaves the current item's state as it
										// is.
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(audioUri, newState);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without a player service only the cache flag and DOWNLOADED state are
					// reconciled; playback states are untouched.
					int count = activity.playlist.size();
					somethingChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.cacheService.isDownloaded(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								if (cacheItem.cached) {
									if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(audioUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(audioUri, true);
									} else {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled task never redraws; onStop cancels it.
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * For an expandable playlist the manager's last status decides: EXPANDED triggers a fresh
	 * expansion, SAVED a reload accepting a file up to 24 hours old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio179557_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the player with the START action unless a binding exists or is in flight, binds the
	 * cache service, and registers the three local receivers when they are null; onStop unbinds
	 * and nulls them, so each start registers them once. The final refreshPlaybackUi shows
	 * placeholders until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev531164.app638277.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * The scroll offset is written only while the dialog is showing; otherwise the key is absent
	 * and onCreate restores 0. pendingItem is written only while a lookup is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view=trackInfoView.findViewById(R.id.scrollview);
			if (view!=null) {
				trackInfoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The list position is saved on every pause, so updatePlaylistView can scroll back after
	 * recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the playlist file unless the manager is already saving or expanding, cancels the cache
	 * task, unbinds both services, unregisters the receivers and drops cached views. Nulling
	 * seekBar makes a queued progressUpdater run end without reposting.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio179557_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		hideRefreshing();
	}

	/**
	 * Cancels a running lookup and drops the service reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if(infoTask!=null){
			infoTask.cancel(true);
			infoTask=null;
		}

		pendingItem=null;

		audioService=null;

		super.onDestroy();
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. A missing or unknown
	 * STATE value makes valueOf throw, and TRACK_CHANGED matches none of the branches.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				// Preparing shows pause and zeroes progress; Stopped resets the bar and blanks a
				// real title; Playing rebuilds the toolbar, which restarts the progress loop;
				// Paused shows play and blinks the time. Rows are redrawn for every state.
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						canUpdateProgress();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					logSeekBarMissing();
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				canUpdateStatusText();
				String track = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder; non-empty text is blanked when the
				// service is stopped and a real title is already shown.
				if ((track != null) && (track.length() != 0)) {
					if ((audioService != null)
							&& audioService.getState() == AudioService.PlayerState.Stopped) {
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							track = "";
						}
					}
				} else {
					track = getString(R.string.no_track);
				}
				setTrackTitle(track);
			} else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCacheStatus();
		}
	}

	/**
	 * samePlaylist is computed against the old playlist before it is replaced, and is true only
	 * with a service reference whose playlist is absent or the same playlist. The manager's static
	 * current playlist is adopted, the saved modes override the loaded ones, the service copy is
	 * reconciled, and after a load the file is saved again. NOT_LOADED falls back to expansion;
	 * among errors only ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = true;
				if ((audioService == null)
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio179557_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();

					savePlaylistFile();
					// samePlaylist implies a service reference, so audioService is non-null here.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					canUpdateProgress();
					refreshPlaybackUi();
					logSeekBarMissing();
					if (audioService!=null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					updateCacheStatus();
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if ((audioService == null)
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio179557_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateCacheStatus();
				}
				hideRefreshing();
			} else if (!"com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app638277.Audio179557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Blinking stops and the label is made visible only once currentTimeView has been looked up;
	 * before that the call does nothing.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getString(R.string.Audio179557_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179557");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
