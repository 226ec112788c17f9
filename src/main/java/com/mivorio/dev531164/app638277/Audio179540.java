/*
 * Shows an audio playlist in a RecyclerView with playback controls, and drives playback by binding
 * to AudioService and sending it action intents. An expandable playlist comes from a playlist
 * manager service that loads, expands and saves it as JSON and answers through local broadcasts. A
 * fixed playlist is built straight from resource arrays. Player changes reach the screen through
 * AudioServiceReceiver and a once-a-second seek bar poll, and activity and service share one
 * Playlist object once both hold the same playlist. Bindings and receivers are made in onStart and
 * released in onStop, and shuffle and repeat choices persist in shared preferences.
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

public class Audio179540 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches it to continue the pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids: TRACK_INFO is the info dialog, and GETTING_TRACK_INFO is the
	 * indeterminate progress dialog whose onPrepareDialog starts the lookup that later opens
	 * TRACK_INFO.
	 */
	private static final int TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each menu item's id is the list row, so onContextItemSelected reads
	 * the row from the id and the action from the group. onCreateItemContextMenu adds only the
	 * ringtone, notification, alarm, share and track info groups; the others are still dispatched
	 * when an item carries them.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity consults the same helper when shouldShowAds asks
	 * whether ads are enabled.
	 */
	private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();

	private int controlsColor;
	/**
	 * Last text given to setTrackTitle. It is saved with the instance state, and updatePlayerUi
	 * and the receivers compare it with the no_track string to decide whether the title may be
	 * replaced or cleared.
	 */
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
	 * controls and receivers check it for null and do nothing, or fall back to the local playlist,
	 * until the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
	 * dialog's scroll view and onPrepareDialog scrolls back to it after layout, so a rotation
	 * keeps the reader's place; a newly shown dialog resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. fillTrackInfo fills these, onPrepareDialog copies them
	 * into the views, and the instance state keeps them so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is set before GETTING_TRACK_INFO is shown, read by
	 * onPrepareDialog to pick and start the lookup, and parceled in onSaveInstanceState so
	 * onCreate can mark a lookup as pending after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup started for pendingItem; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * When a live stream's URL equals this value, onPrepareDialog skips the network lookup and
	 * shows the dialog with empty server info. It survives recreation through the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the manager service. It
	 * decides whether onCreate loads a saved playlist, whether onRestart reloads or re-expands,
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was wanted while the options menu did not exist yet;
	 * onCreateOptionsMenu then expands the refresh item, and hideRefreshAction clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. It is saved across recreation, makes onCreate load
	 * the saved playlist with a maximum age of 0 instead of one day, and lets onPrepareDialog fill
	 * the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It starts from resources or the manager, and may be replaced
	 * by the service's own object on connection or by a playlist the manager loads or expands.
	 */
	private Playlist playlist;
	private CacheBinding disconnectedTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Row passed to TrackLabels.getLabel when a share message is empty; nothing in this class
	 * changes it from -1.
	 */
	int selectedIndex = -1;
	/**
	 * Ringtone request waiting on a permission step: the request type (1 ringtone, 2 notification,
	 * 3 alarm) and the list row. Both return to -1 when the request is performed, declined or
	 * cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Foreground tints for the control strip, white with 0xdf alpha until applyThemeColors
	 * replaces them; the secondary colour tints the shuffle and repeat indicators in their off
	 * states.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound follows the audio connection; bindingInProgress keeps onStart from binding
	 * again while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Which context menu entries may appear and be acted on. With the values set here the menu
	 * offers at most track info and share; shareActionEnabled separately controls the share item
	 * of the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so work posted through it, such as the
	 * dialog changes in showTrackInfo, runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row from the AutoPlayTrack launch extra. Whichever of refreshList and the service connection
	 * first finds both the playlist and the service consumes it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connection the activity takes the service, refreshes the controls, and restores the
		// blink if this playlist is paused. It then reconciles playlists: a non-empty service
		// playlist that is the same playlist replaces the activity's own object, so both share one
		// current index and state; a service with no playlist or an empty one is given the
		// activity's; a service playing some other playlist is left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			checkProgressView();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy when it is playing this playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						syncCacheStates();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				syncCacheStates();
				// The requested row starts only when the player is stopped, or paused on another
				// playlist, since && binds tighter than ||; a paused track of this playlist is
				// left to be resumed. The request is consumed in either case. Without a requested
				// row, autoPlayFirst starts row 0 with no state check.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Runs even when no playlist is loaded yet, since the indicators read the saved modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connection it calls switchFile and then requestLoad with this screen's cache file
		// before reconciling. isCachedFilePresent returns false while cacheService is null, and
		// onServiceDisconnected clears cacheBound so the next onStart binds again.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179540_cache.dat");
			syncCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			disconnectedTask = null;
			syncCacheStates();
		}
	};

	// Toggles the current time display while paused
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Each tick shows or hides the current time and flips blinkVisible, which starts false, so
		// the first tick hides the text and two ticks make one blink; ticks before the time view
		// is found do nothing.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Shows the service's position on the bar and as text, with -1 meaning no position and
		// shown as 0:00. It reschedules itself a second later only while playing, so a pause ends
		// the loop until updatePlayerUi restarts it. If the seek bar has not been looked up, the
		// loop ends without rescheduling.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				checkProgressView();
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then album, artist and year in parentheses,
	 * comma separated and skipping empty ones, then the URI when the item has a URL. For title
	 * Song, artist Band, year 1999 and no album this gives Song (Band, 1999); adding album LP
	 * gives Song (LP, Band, 1999). An item without a title yields its URI. The result goes through
	 * the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							title += year;
						}
					} else {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					title += ")";
				}
				result = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
	 * as the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
	 * answers it.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.action.LOAD",
				null, this, Audio179540_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179540_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
		String shoutcastText;
		// TrackMetadata2.empty() stands for "no server info", so it is compared by identity and gets
		// the same treatment as null. A non-empty song title is appended below the item title
		// after a blank line.
		if (info != null && info != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The server block stacks five lines: online or offline from status being non-zero,
			// current and unique listeners, peak listeners, maximum listeners, then bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Artist, album and year are cleared on every fill, so onPrepareDialog hides those rows
		// after a fresh lookup.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	// Ends the pending lookup, as showTrackInfo does first.
	void endTrackInfoLookup() {
		infoTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog switch to the main thread. The
	 * progress dialog is removed rather than dismissed, so it is rebuilt for the next lookup. The
	 * fields are filled, the scroll is reset, and TRACK_INFO is shown, after which onPrepareDialog
	 * copies the fields into its views. The analytics label records whether the item's URI differs
	 * from lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					Analytics.trackEvent("Audio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only applies the primary tint; SEQUENTIAL resets the
	 * shuffle icon and applies the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, persists it as
	 * PLAYLIST_MODE, and shows the message if one is given. The service's copy is reshuffled only
	 * when its order differs from the activity's, or when there is no activity playlist, so a
	 * service copy already in the activity's order is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and the default case use the plain repeat icon with the secondary tint; ONE_TRACK uses
	 * the repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary tint applied
	 * after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service as well as the playlist, then is saved as REPEAT_MODE. A null
	 * or empty message, which the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing with Back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only while playing and while the
	 * service holds this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise the service maps
	 * the name to a path, and the file's existence decides the result.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null URL counts as not differing, so a live stream without a URL goes straight to empty
	 * server info.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Second step of a ringtone, notification or alarm request, after write-settings. It records
	 * the request, then does one of three things: performs it at once when storage permission is
	 * held, shows a rationale dialog and asks on OK when the system wants one, or asks directly.
	 * The request type doubles as the permission request code, so onRequestPermissionsResult
	 * finishes the same request. Example: choosing the alarm entry on row 4 with permission held
	 * calls setRingtone(4, TYPE_ALARM) and clears the pending pair.
	 */
	private void ensureWriteStorage(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio179540.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	// Makes the service's playlist follow a newly loaded copy of this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new copy is simply handed over, and a service playing
		// another playlist makes the method return unchanged. When the service holds a different
		// object for the same playlist, the new copy inherits its row. The service's index is kept
		// if it still points at the service's current item; otherwise the current item is searched
		// in the new copy, first by item and then by URI. Example: index 2 now holds another track
		// and the current item sits at row 5 of the new copy, so the index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing several
	 * toasts; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String formatTime(int seconds) {
		return TimeFormatter.format(seconds);
	}

	/**
	 * First step when the app may not write system settings (API 23 and up): it records the
	 * request and on OK opens the system write-settings screen for this package. onActivityResult
	 * continues with ensureWriteStorage if the permission was granted; Cancel, Back or a refusal
	 * drop the request.
	 */
	private void requestSettingsPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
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
	 * -1 asks for the toolbar theme's text colour; since -1 is also opaque white (0xffffffff),
	 * that colour cannot be passed directly. With no toolbar theme, a -1 leaves primaryColor as it
	 * was. The secondary colour is derived from the primary through the toolbar theme, or else
	 * equals it. Shuffle and repeat start with the secondary tint and are retinted by their
	 * indicator methods.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null) {
			statusTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks five things in order, and each failure shows its own long toast: external storage is
	 * mounted, a playlist exists, the row holds an item, the item is not a live stream, and for
	 * TYPE_RINGTONE the device has a phone radio. On success SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current row even when nothing plays. If the adapter has an item at that
	 * row and the service is known, the service gets this playlist with startPosition 0 and a play
	 * intent with the row; startService keeps it running apart from the binding. Without a live
	 * binding it also binds with the same intent, and the connection callback refreshes the
	 * controls; otherwise updatePlayerUi does so now. trackTitleView is dropped so the next
	 * setTrackTitle looks the view up again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Label for the toast texts; any type other than the three RingtoneManager types throws, so
	 * callers pass only those.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean markPlaybackStarted() {
		return true;
	}

	private static boolean checkProgressView() {
		return false;
	}

	private static boolean markNowPlayingChanged() {
		return true;
	}

	private static boolean syncCacheStates() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist descriptor with the saved modes and this class name, and publishes it as
	 * the manager's current playlist. It then asks the manager to expand it from the track file,
	 * title, description and type arrays and save the result. The refresh action shows progress
	 * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179540_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179540/playlist_638277_531164_179540";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio179540_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179540_track_files);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179540_track_titles);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179540_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179540_track_types);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179540_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist in, then scrolls to
	 * the row savePosition stored (0 by default). Auto-play follows the service connection's rule:
	 * a requested row, or row 0 when autoPlayFirst is set, plays only if the player is stopped or
	 * paused on another playlist. Without a service nothing is consumed, which leaves the request
	 * to the connection callback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179540));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named file holding the shuffle and repeat modes. Unlike getPreferences, which holds the list
	 * position, its name does not depend on this activity's class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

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
	 * Reads the saved mode, OFF by default; valueOf throws on a stored name that is not a
	 * RepeatMode. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row for refreshList (0 when no row is fully visible), plus
	 * the playlist's player state and current row, in this activity's own preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Decides whether the service's player belongs to this screen; the controls and
	 * AudioServiceReceiver treat a service playing another playlist as not playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is made.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE blocks setting
	 * a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view; before the options menu exists it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu expands the item later.
	 */
	private void updateRefreshAction() {
		boolean needRefresh;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needRefresh = false;
		} else {
			needRefresh = true;
		}
		startProgressWhenReady = needRefresh;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call. When the service holds this playlist and has a track,
	 * the bar spans the duration and position and total are shown. The title is set if its view is
	 * not cached, no text is set, or it reads no_track. The poll starts while playing, and a
	 * listener seeks on user drags. When the service does not hold this playlist, everything
	 * resets to disabled, 0:00 and no_track, the blink stops, and the list redraws.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String timeString;
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeString = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// The poll's own setProgress calls also reach this listener with fromUser
						// false, so only drags seek; a drag while the service holds another
						// playlist just moves the time text.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the playlist to the manager before starting the save, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.action.SAVE",
				null, this, Audio179540_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179540_playlist.json");
		Audio179540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blink may have stopped in its hidden phase, so the time is made visible again.
	 */
	private void resetBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A background of -1 leaves the control strip's background unchanged; the foreground goes to
	 * applyThemeColors, where -1 means the theme colour.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controlsLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLinearLayout != null) {
				controlsLinearLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Adds nothing for an invalid row. The header is the track title, or a generic title when the
	 * row has no item, in which case track info is left out. Each entry's id is the row, so
	 * onContextItemSelected knows the track. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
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

	/**
	 * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio179540_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179540");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio179540_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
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

	/**
	 * Back from the write-settings screen: with permission now granted and a request still
	 * pending, it continues to the storage permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					ensureWriteStorage(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current row, or row 0 without a
	 * playlist. Pause and stop send the matching action whatever playlist the service holds.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getString(R.string.Audio179540_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179540");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service only when it holds this playlist. Otherwise
			// they move the local playlist's current row and redraw, so the choice takes effect at
			// the next play.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
	 * The item id is the list row and the group chooses the action. Ringtone, notification and
	 * alarm first need write-settings permission and then storage permission, each possibly
	 * through a dialog. Track info stores the item and shows the progress dialog, whose
	 * onPrepareDialog starts the lookup. A row id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != MENU_GROUP_TRACK_INFO) {
				Intent intent = null;
				// break groups leaves the outer switch and reaches the final return true without
				// analytics, while a plain break in the inner switch logs a Play event before
				// returning true. A disabled entry returns true with nothing done.
				groups:
				switch (groupId) {
					case MENU_GROUP_RINGTONE:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								ensureWriteStorage(1, position);
								return true;
							}
							requestSettingsPermission(1, position);
							return true;
						}
						break;
					case MENU_GROUP_NOTIFICATION:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								ensureWriteStorage(2, position);
								return true;
							}
							requestSettingsPermission(2, position);
							return true;
						}
						break;
					case MENU_GROUP_ALARM:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								ensureWriteStorage(3, position);
								return true;
							}
							requestSettingsPermission(3, position);
							return true;
						}
						break;
					case MENU_GROUP_SHARE:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(position);
								if (selectedItem != null) {
									String message = describeItem(selectedItem);
									// describeItem's text is used unless it is empty, in which
									// case the label for selectedIndex is shared instead.
									String text = message.length() == 0
											? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : message;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							case MENU_GROUP_DOWNLOAD_AND_PLAY:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										// Each PendingIntent gets a fresh request code because
										// PendingIntent matching ignores extras: reusing a code
										// would return an earlier PendingIntent still carrying an
										// earlier track row.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = selectedItem.title;
										// This play intent is handed to the cache service as the
										// autoplay intent; it carries the row, the playlist id,
										// the manager action prefix, the title, and a
										// PendingIntent that reloads the saved playlist file.
										Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
												Audio179540_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
										}
										Intent loadIntent = Audio179540_PlaylistManager.createLoadIntent(this, "Audio179540_playlist.json");
										playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
										PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
										if (playPendingIntent != null) {
											// A bound cache service takes the request directly;
											// otherwise a DOWNLOAD intent with AUTOPLAY starts the
											// cache service. Both paths break the inner switch, so
											// a Play event is logged.
											if (cacheService != null) {
												cacheService.download(selectedItem.uri, false, true, playPendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", selectedItem.uri);
											downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case MENU_GROUP_DOWNLOAD:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.downloadFile(selectedItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case MENU_GROUP_CANCEL_DOWNLOAD:
								if (playlist != null && cacheService != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null) {
										cacheService.cancelDownload(selectedItem.uri);
										return true;
									}
								}
								break groups;
							case MENU_GROUP_PLAY:
							case MENU_GROUP_RESUME:
								playTrack(position);
								break;
							case MENU_GROUP_PAUSE:
								// Pause and stop act only on the current row of this playlist in
								// the service; otherwise they fall out through break groups.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							case MENU_GROUP_STOP:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							// For the current row of this playlist, the player seeks to 0 and the
							// cache record's progress is zeroed. For another row only the cache
							// record is zeroed, which needs a bound cache service. The list
							// redraws when either happened.
							case MENU_GROUP_RESET_POSITION:
								if (audioService != null && playlist != null) {
									boolean changed = false;
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
										audioService.startPosition = 0;
										audioService.setAutoResume(false);
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.updateProgress(playlist.getUri(position), 0);
										}
										changed = true;
									} else if (cacheService != null) {
										cacheService.updateProgress(playlist.getUri(position), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case MENU_GROUP_DELETE_DOWNLOAD:
								// Deletes the cached copy through the bound service, or with a
								// DELETE intent that starts the cache service.
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null) {
										if (cacheService != null) {
											cacheService.deleteCachedFile(selectedItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", selectedItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getString(R.string.Audio179540_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio179540");
						return true;
				}
			} else if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio179540_activity_title);

		// The control strip is inflated from a ViewStub. setInflatedId(View.NO_ID) leaves the
		// inflated root with the id from its own layout, and a failed inflate hides the stub.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			if (musicControlsViewStub.inflate() == null) {
				musicControlsViewStub.setVisibility(View.GONE);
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

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its size, which
		// saves layout passes when the list redraws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restoring while the track info dialog is showing or loading
		boolean trackInfoPending;
		// A saved progress item marks a lookup as pending even when showingTrackInfo was false, so
		// the playlist is then loaded with a maximum age of 0, as for an open dialog.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to play once both playlist and service are ready;
			// autoPlayFirst is cleared, so only an explicit row auto-plays after launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON with the
		// refresh item kept, and a fixed one is built from the resource arrays and shown at once.
		// When the manager is already loading or expanding, its broadcast supplies the playlist
		// later, and a running expansion shows refresh progress.
		if (!Audio179540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179540_track_types, R.array.Audio179540_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179540/playlist_638277_531164_179540";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio179540_track_files,
						R.array.Audio179540_track_titles, R.array.Audio179540_track_descriptions, R.array.Audio179540_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation these flags come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179540_track_types, R.array.Audio179540_track_files);
			}
			if (Audio179540_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's text colour for the controls.
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the scroll offset is no
	 * longer saved and the dialog is not refilled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so the next request builds a fresh one; with no task running, cancel
				// only dismisses it.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * When enabled, the share item is pinned to the action bar with its icon. The refresh item is
	 * kept only when needRefreshAction holds, and progress wanted before the menu existed is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the lookup's thread. The service reference is dropped here;
		// the unbinding already happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding, so refreshList can scroll back to it
	 * when the expanded playlist arrives. Share prefers the service's now-playing text and URL,
	 * and otherwise describes the playlist's current item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio179540_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179540");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				String text = message.length() == 0
						? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : message;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false for the shuffle items, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For TRACK_INFO, each of artist, album, year,
	 * server info and description shows its heading, divider and text only when non-empty. The
	 * saved scroll is applied after layout through post, and only when a description is shown. For
	 * GETTING_TRACK_INFO it starts the lookup that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// The lookup depends on the item. Live streams use MetadataTask on the URI unless it
			// matches lastBadHtml, assets use AssetInfoTask on the opened asset file, and anything
			// else uses RemoteInfoTask on the URI. Each task gets a listener bound to this
			// activity and the item.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams report their status through the server's 7.html page
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataTask shoutcastTask = new MetadataTask(new Audio179540ItemListener(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingItem = item;
				// Assets sit under the playlist folder when one is set: folder music and URI a.mp3
				// give music/a.mp3, while an empty or null folder uses the URI alone. An asset
				// that cannot be opened clears the lookup and posts an error runnable.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(new Audio179540MetadataListener(this, item));
					infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio179540ErrorRunnable(this, item));
						}
						return;
					}
				}
				RemoteInfoTask urlTask = new RemoteInfoTask(new Audio179540MetadataListener(this, item));
				infoTask = urlTask;
				urlTask.execute(new String[] {item.uri});
				return;
			}
			// No pending item (for example lost during recreation): the progress dialog is
			// dismissed and a toast tells of it.
			if (handler != null) {
				handler.post(new Audio179540ToastRunnable(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, with OFF covering
	 * any other repeat value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(itemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the request types that ensureWriteStorage uses as request codes; a grant
	 * performs the stored request and a denial drops it. Pending state clears afterwards in every
	 * case, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Back from stopped: with the manager's status EXPANDED the playlist is expanded again, and
	 * with SAVED the saved file is reloaded with the one-day maximum age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio179540_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending lookup item, the dialog contents, the dialog's
	 * live scroll offset while it is open, the refresh flags, and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * onStop undoes binding and receiver registration, so each start redoes them; the null checks
	 * keep a receiver from being registered twice. The closing updatePlayerUi refreshes the
	 * controls from whatever service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds both services, unregisters the receivers, and stops the
	 * blink. Cached views are dropped so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio179540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (blinkTask != null) {
			blinkTask.stop();
		}
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {}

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
	 * LOADED and EXPANDED both take the manager's playlist, reapply the saved modes, sync the
	 * service, redraw, and refresh the indicators. LOADED also saves and refreshes the player
	 * controls, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from
	 * the resource arrays. An ERROR with status ERROR_EXPANDING hides the refresh progress, and
	 * valueOf throws on an unknown status name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// reassignService stays true only when a service exists and holds either no playlist
			// or the same playlist. This keeps a service playing another playlist from being
			// handed this one, and keeps a missing service untouched. It is decided before
			// playlist is replaced.
			boolean reassignService = true;
			if ("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					reassignService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (reassignService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					markPlaybackStarted();
					updatePlayerUi();
					checkProgressView();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
					syncCacheStates();
				}
				return;
			}
			if ("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					reassignService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio179540_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (reassignService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					syncCacheStates();
				}
				hideRefreshAction();
				return;
			}
			if (!"com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app638277.Audio179540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (stateStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCacheStates();
		}
	}

	/**
	 * Every broadcast is ignored while the service holds another playlist. STATE_CHANGED maps the
	 * player state onto the controls and redraws the list. POSITION_CHANGED moves the bar.
	 * NOW_PLAYING_TEXT_CHANGED updates the title, showing no_track for empty text. ERROR shows its
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlayerState name.
				// Preparing and Playing show pause, Stopped and Paused show play, and only Paused
				// starts the blink.
				switch (AudioService.PlayerState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						// A stopped player blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						markPlaybackStarted();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes in the SEEK_POSITION extra, 0 when absent.
					int pos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(formatTime(pos));
					return;
				}
				checkProgressView();
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				markNowPlayingChanged();
				String newText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				if (newText != null && newText.length() != 0) {
					// A stopped player keeps the title cleared
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
				return;
			}
			if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cached state of every playlist item in line with the cache and the player
	final class CacheSyncTask extends AsyncTask {
		Audio179540 activity;

		/**
		 * Runs in the background and returns whether any cache record changed. With a player, it
		 * checks each downloaded item's cached mark against the file on disk, restarts queued
		 * downloads, stops stale playing states, and sets the current track's state from the
		 * player. Without a player, only the cached-mark check runs. Each loop checks isCancelled
		 * before the next item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both policies are read once per run, so a change during the loop takes effect on
				// the next run.
				boolean cachingEnabled = CachePolicy.isCacheEnabled();
				boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() matches nothing, so no track counts as current when another
					// playlist is playing.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							// A cached record loses its mark when caching is off or its file is
							// gone. A DOWNLOADED record without the mark gains it if caching is on
							// and the file exists, and otherwise falls back to NONE.
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
								if (cachedItem.cached) {
									if (!(cachingEnabled && activity.isCachedFilePresent(cachedItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cachedItem.state;
								// With auto-download on, QUEUED downloadable items that are not
								// live streams are requested again. A PLAYING or STREAMING record
								// that is not this playlist's current track becomes STOPPED.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused; otherwise the record is left as is and
							// the loop moves on.
							if (playingThisPlaylist && isCurrentTrack) {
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
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
								if (cachedItem.cached) {
									if (cachingEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when the run changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
