/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and plays it through a bound AudioService by sending it intents. The playlist
 * is built from resource arrays, or, when those need expanding, loaded, expanded and saved by
 * Audio179585_PlaylistManager, which reports back through local broadcasts. The field playlist is
 * the shared state. It is replaced when a playlist arrives or adopted from the service when both
 * hold the same playlist, and isPlayingThisPlaylist decides whether the player controls show the
 * service's state or an idle one. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it. Long-pressing a row opens a menu: set the track as a
 * system sound after a write-settings and storage permission walk, share it, look up its info
 * through a progress dialog and a background task, or act on its cached copy.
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
 * Serves as the click listener for every control button wired in onCreate. Through the
 * PlaylistAdapter interfaces, a row tap goes to onItemClick and a long press builds the menu in
 * onCreateItemContextMenu.
 */
public class Audio179585 extends MivorioActivity
								implements View.OnClickListener,
											PlaylistAdapter.ContextMenuListener,
											PlaylistAdapter.ItemClickListener {

	/**
	 * Preference keys in the getPrefs file that hold the enum constant's name(); getShuffleMode
	 * and getRepeatMode read them back with valueOf, so a stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_KEY							= "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY							= "REPEAT_MODE";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the
	 * indeterminate progress dialog whose preparation starts the lookup, and 2 shows the result
	 * once showTrackInfo has filled the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code given to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it before resuming the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups; the first three also serve as permission request codes.
	private static final int CONTEXT_MENU_RINGTONE				= 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND				= 2;
	private static final int CONTEXT_MENU_ALARM_SOUND				= 3;
	private static final int CONTEXT_MENU_SHARE			= 4;
	/**
	 * Group 6 is tested first in onContextItemSelected; every other group goes through the switch,
	 * including groups 11 to 19, which come from the adapter's own row menu.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	private static boolean sFirstRun = true;

	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
	 * ads are on.
	 */
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	private int controlsColor;
	private String statusText;
	/**
	 * Taken from the binder's serviceRef when the connection comes up and may stay null; nearly
	 * every playback path checks it for null before use, and onDestroy sets it to null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, onCreate restores it, and onPrepareDialog scrolls back to it after layout;
	 * showTrackInfo resets it to 0 for fresh info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the five sections of the info dialog; in onPrepareDialog a null
	 * or empty value hides that section's heading, divider line and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is under way. onSaveInstanceState
	 * stores it as a parcelable and onCreate reads it back.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption, and endTrackInfoLookup and showTrackInfo drop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml returns false for a uri equal to this value, and onPrepareDialog then shows a live
	 * stream's info without starting a metadata request; volatile makes a write from another
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; it gates loading
	 * in onCreate, reloading in onRestart and saving in onStop, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is owed but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then starts it. It is saved under the key StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps its refresh item; it is set only for expandable playlists,
	 * which the manager can expand again on demand.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo decides to show the dialog until OK or cancel;
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheStateMonitor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int nowPlayingIndex = -1;
	/**
	 * Set to -1 when no request is waiting. Permission and settings callbacks receive only a
	 * request code, so the chosen sound type and row wait here across the dialog, the system
	 * permission prompt or the settings screen.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast kept for the activity, so showToast updates the text of the same instance instead
	 * of creating a new toast for each message.
	 */
	private Toast toast = null;
	/**
	 * Start values only; applyThemeColors in onCreate replaces both from the theme before any
	 * indicator is drawn.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * bindRequested keeps onStart from binding again while a connection is still pending; onStop
	 * clears both flags after unbinding, so the next onStart binds anew.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the row menu: onCreateItemContextMenu adds an entry only when its flag
	 * is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blinker applies on its next tick; the runnable flips it after each tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from a task
	 * callback run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to start at once, from the launching intent's AutoPlayTrack extra; -1 means none. The
	 * value is used once, by whichever of onServiceConnected and refreshList first sees both a
	 * playlist and the service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding path for the audio service: it first redraws the controls, then reconciles the two
	 * playlists, then handles any pending autoplay and updates the mode icons.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls already reflect the
			// service's state while the list is adjusted.
			refreshPlaybackUi();
			if (null != audioService && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// Three cases. If the service holds the same non-empty playlist, its instance replaces
			// the local one, so the list shows the service's current row and state. If the
			// service's playlist is null or empty, the local one is handed over. If the service is
			// busy with a different playlist, both are left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter	= (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a track of this list that is playing or paused keeps going. For example, with
				// autoPlayTrack 2 and the service paused on this same list, nothing plays, but the
				// request is still cleared.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending	= false;
				}
				else if (autoPlayPending) {
					// autoPlayPending asks for the first row when no row was named.
					playTrack(0);
					autoPlayPending	= false;
				}
			}
			// Read from preferences, so the icons match the stored modes even when the adopted
			// service playlist carries others.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/**
	 * Binding path for the cache service: on connect it switches to the shared cache file and then
	 * asks to load this activity's own file, in that order.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179585_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Only local references are dropped; onStop unbinds only while cacheBound is true, so
			// a lost connection is not unbound twice.
			cacheBound = false;
			cacheStateMonitor = null;
		}
	};

	/**
	 * While a track is paused the Blinker runs this on each tick, toggling the elapsed-time text
	 * between visible and invisible; stopBlinking leaves the text visible.
	 */
	private Blinker blinker = new Blinker(
												new Runnable() {

													@Override
													public final void run() {

														if (currentTimeView != null) {
															if (titleVisible) {
																currentTimeView.setVisibility(View.VISIBLE);
															} else {
																currentTimeView.setVisibility(View.INVISIBLE);
															}
															titleVisible	= !titleVisible;
														}
													}
												});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
	 * the loop after one more tick; refreshPlaybackUi and the Playing broadcast restart it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service knows no position, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. The title is followed by whichever of artist, album and
	 * year are non-empty, in brackets and separated by commas, then by a space and the uri when
	 * hasUrl is true. For example, title Song, empty artist, album B and year 1999 give "Song (B,
	 * 1999)".
	 */
	private String describeTrack(AudioItem item) {

		String seltext = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.year;
				if ((artist != null && artist.length() > 0) ||
						(album != null && album.length() > 0) ||
						(date != null && date.length() > 0)) {
					seltext = title + " (";
					if (null != artist && artist.length() > 0) {
						seltext += artist;
						if (null != album && album.length() > 0) {
							seltext += ", " + album;
						}
						if (null != date && date.length() > 0) {
							seltext += ", " + date;
						}
					}
					else if (null != album && album.length() > 0) {
						seltext += album;
						if (null != date && date.length() > 0) {
							seltext += ", " + date;
						}
					}
					else if (null != date && date.length() > 0) {
						seltext += date;
					}
					seltext += ")";
				}
				else {
					seltext = title;
				}
				if (item.hasUrl()) {
					String url = item.uri;
					if (seltext.length() > 0) {
						seltext += " ";
					}
					seltext += url;
				}
			}
			else if (null != item.uri && item.uri.length() > 0) {
				// With no title the bare uri stands alone, and it is not appended a second time.
				seltext = item.uri;
			}
		}
		// The text is always wrapped in the listening_to string, even when seltext stays empty
		// because the item is null or has neither title nor uri.
		return getString(R.string.listening_to, seltext);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * allowedAge milliseconds; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long allowedAge) {

		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.LOAD", null, this, Audio179585_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179585_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata; artist, album and year
	 * are always set empty, so their sections stay hidden in onPrepareDialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 userData) {

		String ice;
		// The metadata is compared by reference with TrackMetadata2.empty(), which is what
		// showTrackInfo receives when no request was made.
		if (userData != null && userData != TrackMetadata2.empty()) {
			String sp = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line and the song
			// title; without one it is the item title alone.
			trackInfoTitle = (userData.getSongTitle().length() > 0) ? (item.title + sp + sp + userData.getSongTitle()) : item.title;
			String onlineText = getString((userData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String cl = getString(R.string.metadata_current_listeners, userData.currentListeners, userData.uniqueListeners);
			String pl = getString(R.string.metadata_peak_listeners, userData.peakListeners);
			String ml = getString(R.string.metadata_max_listeners, userData.maxListeners);
			String br = getString(R.string.metadata_bitrate, userData.bitrate);
			// Five lines joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, max listeners, and bitrate.
			ice = onlineText + sp + cl + sp + pl + sp + ml + sp + br;
		} else {
			trackInfoTitle = item.title;
			ice = "";
		}
		trackInfoShoutcast = ice;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a lookup task's callback. The task fields are cleared at once, and the
	 * dialog work is posted so that it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 userData) {

		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					// The progress dialog is removed rather than dismissed, so the next showDialog
					// of it calls onCreateDialog again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, userData);
					trackInfoScrollY = 0;
					// Must be set before showDialog: onPrepareDialog fills the views only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the uri equals lastBadHtml.
					Analytics.trackEvent("Audio", "Show Track Info", (Audio179585.this.isNewHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current icon with the accent color; every other mode puts back the
	 * plain shuffle drawable and tints it with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local and the service playlists, shuffling each when needed, then
	 * updates the icon, stores the mode and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode	= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// When onServiceConnected adopted the service's instance, both references point to one
		// playlist that was already shuffled above; hasSameOrder then holds, and a second shuffle
		// is skipped.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode	= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null)
				|| !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so a getShuffleMode call right after sees the new value.
		SharedPreferences p = getPrefs();
		if (null != p) {
			SharedPreferences.Editor e = p.edit();
			if (null != e) {
				e.putString(PLAYLIST_MODE_KEY, mode.name());
				e.commit();
			}
		}
		// Menu callers pass null, so only the shuffle button shows a toast.
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in the accent
	 * color, and OFF in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, the icon and the preferences; a null
	 * service or playlist is skipped, and the mode is still stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode	= mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences p = getPrefs();
		if (null != p) {
			SharedPreferences.Editor e = p.edit();
			if (null != e) {
				e.putString(REPEAT_MODE_KEY, mode.name());
				e.commit();
			}
		}
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which must tell them apart by its button argument; back or
	 * a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
												DialogInterface.OnClickListener listener,
												DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * At most one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist, so a service busy with another list leaves play visible here.
	 * The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean playingThis = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise the service resolves
	 * the name to a path, which is checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {

		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null uri, so a null item uri never starts a metadata request.
	 */
	private boolean isNewHtml(String item) {

		return (null != item) && (!item.equals(lastBadHtml));
	}

	/**
	 * Runs the storage-permission step for a sound request. requestCode is one of the three sound
	 * groups and doubles as the permission request code, so onRequestPermissionsResult can tell
	 * which sound was asked for.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {

		// Stored first, because both the rationale dialog and the permission result read the
		// pending values after this method has returned.
		pendingRingtoneType	= requestCode;
		pendingTrackIndex	= trackIndex;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// With a rationale due, a confirm dialog comes first; OK sends the system request, and
			// Cancel, back or any other button clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int button) {

								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType	= -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio179585.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType	= -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {

								pendingRingtoneType	= -1;
								pendingTrackIndex = -1;
							}

						});
				return;
			}
			// No rationale is due, so the system prompt is requested at once, and
			// onRequestPermissionsResult continues the flow.
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Permission is already granted: the group maps to its RingtoneManager type and the sound
		// is set now; an unknown code does nothing.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared here, because no callback will arrive in the granted case.
		pendingRingtoneType	= -1;
		pendingTrackIndex	= -1;
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. Both
	 * callers assign the field before calling, so playlist and newPlaylist are the same object
	 * here.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds another copy of the same playlist, its current row is
				// carried over. The service's index is used if it still points at the item being
				// played; otherwise the new list is searched for that item, then for its uri. For
				// example, a current item that moved from row 4 to row 6 is found at 6.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found or is out of range leaves the new playlist's own
					// current row as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied so the list can draw the current row as playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached for a null or matching service playlist. A service busy with a different
			// playlist returned above and keeps its own list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Ignores null or empty messages; the single toast is created lazily and reused.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Callers reach this only when canWriteSettings is false. It asks for confirmation, then opens
	 * the system write-settings screen for this package; onActivityResult picks the flow up again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		pendingRingtoneType	= requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int button) {

				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The package Uri makes the screen open on this app's own switch.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {

				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * color -1 means the accent is taken from the text color of the toolbar theme; any other value
	 * is used directly.
	 */
	private void applyThemeColors(int color) {

		// If the theme attribute does not resolve, the accent stays at its previous value.
		if (color == -1) {
			int controlTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (controlTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, controlTheme));
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;

		// The secondary tint is derived from the accent within the toolbar theme; without that
		// theme it equals the accent.
		int controlTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (controlTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, controlTheme), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode icons get the secondary tint here; updateShuffleIndicator and
		// updateRepeatIndicator later switch the active mode to the accent.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order, each failing one with its own long toast: mounted external storage, a
	 * playlist, a valid row, not a live stream, and a phone radio when a ringtone is wanted. Then
	 * SetRingtoneService does the work, with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {

		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (null != item) {
				// A live stream has no fixed file to use as a sound.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				// A device without a phone radio cannot use a ringtone, while notification and
				// alarm sounds still go ahead.
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the row current locally, then sends the play intent with TRACK_INDEX. The adapter must
	 * already exist, and nothing is sent while the service reference is null.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The row is looked up through the adapter, so a list that has not been shown yet plays
		// nothing.
		PlaylistAdapter adapter	= (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (null != adapter) ? adapter.getItem(index) : null;
		if (null != track && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// After a disconnect the reference may still be set while serviceBound is false;
			// binding again with the same intent leaves the UI refresh to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view is missing. It is saved with the instance state,
	 * and other methods compare it with the no_track text.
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

	/**
	 * Only the three RingtoneManager types used here are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {

		int typeTextId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeTextId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeTextId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeTextId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeTextId);
	}

	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays and to save
	 * it afterwards; the result arrives as PLAYLIST_EXPANDED or as an ERROR with status
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179585_PlaylistManager.class);
		// The template carries the stored shuffle and repeat modes and this activity's class name.
		Playlist.PlaylistExpander expander	= new Playlist.PlaylistExpander(this);
		expander.path = "Audio179585/playlist_638277_531164_179585";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The template goes through the manager's static slot before the intent starts, so the
		// service finds it when it handles EXPAND.
		Audio179585_PlaylistManager.setCurrentPlaylist(expander.build());
		// Resource ids of four arrays; each index across them describes one track.
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",		R.array.Audio179585_track_files);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",			R.array.Audio179585_track_titles);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	R.array.Audio179585_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",		    R.array.Audio179585_track_types);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179585_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner; the expanded broadcast or an expansion error stops it.
		startRefreshing();
	}

	/**
	 * Shows the current playlist in the list, restores the scroll position, and then, like
	 * onServiceConnected, may start a pending autoplay.
	 */
	private void refreshList() {

		if (null == recyclerView) {
			return;
		}
		// The adapter is created the first time; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
																	this,
																	this,
																	playlist,
																	R.layout.audio_list_row_audio179585));
		} else {
			PlaylistAdapter adapter	= (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// The per-activity preferences hold the row saved by savePlaylistState; the default is row
		// 0.
		SharedPreferences prefs	= getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int index = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay needs both a playlist and the service. Without the service the request stays
		// pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean playing		= false;
			boolean sameList	= false;
			// Same rule as on connection: play only when the service is stopped, or paused on
			// another playlist. autoPlayTrack is cleared either way, and autoPlayPending is
			// cleared below.
			if (autoPlayTrack >= 0) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				playing = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				playing = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (playing) {
					playTrack(0);
				}
			}
			else {
				// Nothing was pending, so the flags are left alone.
				return;
			}
			autoPlayPending	= false;
		}
	}

	/**
	 * A named file kept apart from getPreferences, which is private to this activity class. Any
	 * code opening the same name reads the same modes.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity",
										Context.MODE_PRIVATE);
	}

	/**
	 * Sets the seek bar and the elapsed time back to zero.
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
	 * The stored name wins, and the default is OFF. The playlist and service fallbacks apply only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		SharedPreferences p = getPrefs();
		// valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
		// constant.
		Playlist.RepeatMode repeatMode = (null != p) ? Playlist.RepeatMode.valueOf(p.getString(REPEAT_MODE_KEY,
			Playlist.RepeatMode.OFF.name())) : null;
		if (null == repeatMode) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL; valueOf throws on a name that
	 * matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		SharedPreferences p = getPrefs();
		Playlist.ShuffleMode mode	= (null != p) ? Playlist.ShuffleMode.valueOf(p.getString(PLAYLIST_MODE_KEY,
				Playlist.ShuffleMode.SEQUENTIAL.name()))	: null;
		if (null == mode) {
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
	 * Stores the first fully visible row for refreshList to scroll back to, plus the player state
	 * and current row of the local playlist. It is called from onPause and before a manual
	 * refresh.
	 */
	private void savePlaylistState() {

		if (null == layoutManager) {
			return;
		}
		// With no fully visible row (an empty list, for instance) position 0 is stored.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		SharedPreferences.Editor editor	= prefs.edit();
		if (null == editor) {
			return;
		}
		editor.putInt("listIndex", index);
		Playlist plist = playlist;
		if (plist != null) {
			// playerState must be non-null here, or name() throws.
			editor.putString("playerState", plist.playerState.name());
			editor.putInt("currentTrack", plist.getCurrentIndex());
		}
		editor.commit();
	}

	private void startBlinking() {

		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The key test for the whole screen: true only when the service exists and holds the same
	 * playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission was granted at install time, so there is nothing
	 * to check.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE hides
	 * the ringtone item and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {

		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * When the refresh menu item does not exist yet, the spinner is deferred by setting
	 * refreshing; once the item exists it is expanded now and the flag stays false.
	 */
	private void startRefreshing() {

		refreshing	= (null == refreshMenuItem);
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void updateModeIndicators() {

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Collapses the spinner if the item exists, and drops any deferred start.
	 */
	private void stopRefreshing() {

		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing	= false;
	}

	/**
	 * Redraws the seek bar, the times, the title and the buttons from the service. With no
	 * service, or one busy with another playlist, everything is shown idle.
	 */
	private void refreshPlaybackUi() {

		// Looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Idle state: the bar is disabled at 0, both times show 0:00, the title shows
			// no_track, blinking stops and the rows are redrawn.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter	= recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// With no loaded track, only the progress is zeroed; the max and the times keep
				// their earlier values.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing real is shown yet, so text set by a
					// NOW_PLAYING_TEXT broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position	= audioService.getPosition();
					String time;
					// -1 is the service's value for an unknown position or duration, and it shows
					// as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration	= audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTime(time);
					// Starts the one-second progress loop only during playback.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on every call. Dragging seeks only while this playlist is playing, and
				// the elapsed time follows the finger either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser) {
							if (null != audioService) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot before the SAVE intent starts, and
	 * PLAYLIST_SAVED reports the result.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.action.SAVE", null, this, Audio179585_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179585_playlist.json");
		Audio179585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {

		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A primary color of -1 leaves the controls' background alone; the accent goes to
	 * applyThemeColors, where -1 means the theme's own color.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {

		if (primaryColor != -1) {
			controlsColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected decodes the choice.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (null != playlist &&
				playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, the same test setAsSound applies.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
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
	 * A negative index from the adapter is ignored.
	 */
	@Override
	public final void onItemClick(int index) {

		if (index < 0) {
			return;
		}
		playTrack(index);
		String event = getEventName();
		String label = getString(R.string.Audio179585_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179585");
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio179585_activity_title);
	}

	/**
	 * Asks the shared helper with the placement name "none".
	 */
	@Override
	protected final boolean shouldShowAds() {

		return adHelper.isEnabled(this, "none");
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
	 * Back from the system write-settings screen. resultCode is ignored and the permission is
	 * checked again; if it was granted, the pending sound request continues with its
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// If the permission was not granted, the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Prev and next go to the service only when it plays this
	 * playlist; otherwise they just move the local selection and redraw.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the local current row, or row 0 without a playlist.
				intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// 0 is the player type value sent with every play and start intent in this class.
				intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(intent);
				String event = getEventName();
				String label = getString(R.string.Audio179585_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179585");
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
			// The service is on this list, so it steps and the state broadcasts update the screen.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			// The service is idle or on another list, so only the highlighted row moves; nothing
			// plays.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, judged by the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
	 * Decodes a row menu choice: the item id is the row position and the group id is the action. A
	 * labelled break groups leaves the outer switch and reaches the final return true without
	 * logging; a plain break from the inner switch falls through to the Play analytics event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		// -1 is not a row, so the base class handles the item.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Every group but 6 is handled by the switch; group 6 opens the track info at the bottom.
		if (groupId != CONTEXT_MENU_TRACK_INFO) {
			Intent shareIntent = null;
			boolean removed = false;
			groups:
			switch (groupId) {
				// Sound requests first need write-settings access; with it, they go to the
				// storage-permission step. A disabled feature breaks out and falls to return true.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_RINGTONE, position);
							return true;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
							return true;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, position);
							return true;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
						return true;
					}
					break;
				// Shares describeTrack's text for the row, or the label text when that is empty.
				// Each failure shows a toast, and the item still counts as handled.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						if (null != playlist) {
							AudioItem track = playlist.getItem(position);
							if (null != track) {
								String description = describeTrack(track);
								String message = description.length() == 0
										? getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex))
										: description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != shareIntent) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					// Cache and playback actions of a playlist row.
					switch (groupId) {
						// Group 11 downloads the row and plays it afterwards. Downloadable tracks
						// only; live streams are left out.
						case 11:
							if (null != playlist) {
								AudioItem track = playlist.getItem(position);
								if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
									// A fresh request code keeps this PendingIntent from replacing
									// one made earlier for another row.
									int requestCode = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String title	= track.title;
									// The play intent carries the row, the playlist id, the
									// manager's action prefix and the title, so it can start the
									// right playlist without this activity.
									Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
									intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179585_PlaylistManager.getActionPrefix());
									if (null != title && !title.isEmpty()) {
										intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
									}
									// A second PendingIntent reloads the saved JSON playlist, so
									// the service can fetch the list it is told to play.
									Intent loadIntent	= Audio179585_PlaylistManager.createLoadIntent(this, "Audio179585_playlist.json");
									intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
									if (null != pendingIntent) {
										// A bound cache service takes the download directly;
										// otherwise a DOWNLOAD intent with AUTOPLAY true carries
										// the same PendingIntent.
										if (null != cacheService) {
											cacheService.download(track.uri, false, true, pendingIntent);
											break;
										}
										Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
							// Not downloadable, a live stream or no playlist: leave without
							// logging.
							break groups;
						case 12:
							if (null != playlist) {
								AudioItem track = playlist.getItem(position);
								// Group 12 downloads only, with AUTOPLAY false, under the same
								// downloadable and not-live rule.
								if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadFile(track.uri);
										return true;
									}
									Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
									startService(intent);
									return true;
								}
							}
							break groups;
						// Group 13 cancels a running download and needs a bound cache service.
						case 13:
							if (null != playlist && cacheService != null) {
								AudioItem track = playlist.getItem(position);
								if (track != null) {
									cacheService.cancelDownload(track.uri);
									return true;
								}
							}
							break groups;
						case 14:
						// Groups 14 and 15 both play the row and fall to the Play analytics event.
						case 15:
							playTrack(position);
							break;
						// Pause and stop (groups 16 and 17) act only when the row is the current
						// row of the playlist the service is playing.
						case 16:
							if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break groups;
						case 17:
							if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break groups;
						// Group 18 restarts the row from the beginning. The current row is also
						// rewound to 0; the cache service resets the stored progress, and the rows
						// are redrawn when anything changed.
						case 18:
							if (audioService != null && playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									audioService.seekTo(0);
									if (cacheService != null) {
										cacheService.updateProgress(playlist.getUri(position), 0);
									}
									removed = true;
								} else if (cacheService != null) {
									cacheService.updateProgress(playlist.getUri(position), 0);
									removed = true;
								}
								// true is returned only when an adapter was redrawn; otherwise
								// break groups still returns true.
								if (removed) {
									RecyclerView.Adapter adapter	= recyclerView.getAdapter();
									if (null != adapter) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break groups;
						// Group 19 deletes the cached copy, directly when the cache service is
						// bound, or through a DELETE intent.
						case 19:
							if (null != playlist) {
								AudioItem track = playlist.getItem(position);
								if (track != null) {
									if (cacheService != null) {
										cacheService.deleteCachedFile(track.uri);
										return true;
									}
									Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
									startService(intent);
									return true;
								}
							}
							break groups;
						// Unknown groups go to the base class.
						default:
							return super.onContextItemSelected(item);
					}
					// Only plain breaks reach here: group 11 after starting a download, and groups
					// 14 and 15.
					String event	= getEventName();
					String label	= getString(R.string.Audio179585_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio179585");
					return true;
			}
		} else if (null != playlist) {
			// Only the progress dialog is shown here; onPrepareDialog reads trackInfoItem and
			// starts the lookup.
			AudioItem track = playlist.getItem(position);
			if (null != track) {
				boolean onLine = track.type.isLiveStream();
				trackInfoItem = track;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		return true;
	}

	/**
	 * Builds the controls, restores the saved state, then either asks the manager for the playlist
	 * or builds it at once from resources. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio179585_activity_title);
		// Inflates the control bar into the stub and hides the stub if nothing was inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id rather than replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size does not depend on content, so the list can skip measuring itself again on
		// adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		// These keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored lookup item counts as pending track info.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title text that was on screen before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing; the row is played later by onServiceConnected or
			// refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, another request is not started; its
		// result is handled by PlaylistManagerReceiver, which onStart registers.
		if (!Audio179585_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179585_track_types,
					R.array.Audio179585_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Without pending track info a saved playlist may be up to one day old.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored modes, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179585/playlist_638277_531164_179585";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio179585_track_files,
						R.array.Audio179585_track_titles,
						R.array.Audio179585_track_descriptions,
						R.array.Audio179585_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.className = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179585_track_types,
						R.array.Audio179585_track_files);
			}
			// Shows the spinner for an expansion already running.
			if (Audio179585_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		// The rotation is stored in displayRotation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Theme colors are applied once the controls are inflated; applyColors may later override
		// the accent.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView, where
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO:

				// Inflated with no parent, because the dialog supplies the container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
																		null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
									// Closing the dialog by OK or by cancelling clears the flag,
									// so a recreated activity does not reopen it.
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
				case DIALOG_GETTING_TRACK_INFO:

					// Cancelling stops a running lookup with interruption and removes the dialog,
					// so the next showDialog creates a fresh one.
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dlg) {
							// Nothing is removed when no task is running.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					return dialog;
				default:
					break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is shown as an action with its icon or removed, depending on shareMenuVisible. Refresh
	 * stays only when needRefreshAction is set, and a deferred spinner starts once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareMenuVisible decides whether share stays in the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem	= menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshing();
			}
		} else {
			refreshMenuItem	= null;
			menu.removeItem(R.id.refresh);
		}

		// The base class helper gets the inflater and the menu to add its own entries.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running lookup and drops the service reference; unbinding and receivers are
	 * handled in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; anything not marked handled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled	= false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled	= true;
				break;
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				String event	= getEventName();
				String label	= getString(R.string.Audio179585_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179585");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled	= true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled	= true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled	= true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled	= true;
				}
				break;
			case R.id.share: {
				String message	= "";
				// Builds the share text from the service's now-playing text plus the current
				// item's url; without a loaded track it uses describeTrack on the local current
				// row.
				if (null != audioService && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem track = audioService.getCurrentItem();
					if (null != track && track.hasUrl()) {
						String url = track.uri;
						if (message.length() > 0) {
							message += " ";
						}
						message += url;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					// Used only when the local playlist has a current row.
					AudioItem track = playlist.getCurrentItem();
					message = describeTrack(track);
				}
				// Falls back to the label text when neither source gave any text.
				if (0 == message.length()) {
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled	= true;
				break;
			}
			// The shuffle cases leave handled false, so the base class also sees these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled	= true;
				break;
			default:
				break;
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		// The list position saved here is restored by refreshList.
		savePlaylistState();
		retainingInstance	= false;
	}

	/**
	 * For the info dialog, fills five sections from the stored fields. For the progress dialog,
	 * picks and starts the lookup that matches the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Skipped unless showTrackInfo has set the flag and onCreateDialog has inflated the
			// view.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// The artist, album, year and stream-info sections follow the same rule as the
				// title: heading, divider and text all show when the value is non-empty and are
				// all hidden otherwise.
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll position is applied only when there is a description, as the
						// restored offset applies to the scrollable text.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll runs after the new text is laid out; an offset
							// larger than the content would be limited by the ScrollView.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0,
														trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Three lookups are possible: stream metadata for live streams, file metadata for
			// bundled assets, and a remote read for other uris. Each task reports through a
			// listener that holds this activity and the item.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream whose uri equals lastBadHtml skips the request and goes straight
				// to the dialog with empty metadata.
				if (item.type.isLiveStream()) {
					// The task runs off the UI thread; its listener later calls showTrackInfo with
					// the result.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask task	= new MetadataTask(new Audio179585ItemListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				trackInfoItem = item;
				// Assets are opened from the APK, under the playlist folder when one is set.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179585MetadataListener(this, item));
					trackInfoTask = assetInfoTask;
					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// For example, folder tracks and uri a.mp3 give tracks/a.mp3; a null or
						// empty folder leaves a.mp3.
						String pathname = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(pathname) });
						return;
					} catch (IOException ioe) {
						// A missing asset ends the lookup; the error runnable is posted to run on
						// the UI thread.
						ioe.printStackTrace();
						trackInfoTask	= null;
						trackInfoItem = null;
						if (null != handler) {
							handler.post(new Audio179585ErrorRunnable(this, item));
						}
						return;
					}
				}
				// Any other item's uri is read remotely by RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179585MetadataListener(this, item));
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{ item.uri });
				return;
			}
			// No item to describe: a toast is posted and the failure is logged.
			if (null != handler) {
				handler.post(new Audio179585ToastRunnable(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeMenuItem) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (null != shuffleModeMenu) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem modeMenuItem	= shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (null != modeMenuItem) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeMenuItem) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (null != repeatModeMenu) {
				// OFF, and any unexpected mode, check the repeat-off entry.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem	= repeatModeMenu.findItem(itemId);
				if (null != modeMenuItem) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound group chosen in the row menu, and the row comes from
	 * pendingTrackIndex stored before the prompt.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				// Acts only when the first, and only, requested permission was granted; a denial
				// ends the request without a message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Codes this class did not use go to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every result, whether or not the sound was set.
		pendingRingtoneType	= -1;
		pendingTrackIndex	= -1;
	}

	/**
	 * Only expandable playlists are brought up to date on return. An EXPANDED status triggers a
	 * fresh expansion, and a SAVED status triggers a reload with the same 86400000 ms age limit as
	 * onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status	= Audio179585_PlaylistManager.getStatus(this);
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

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		outState.putString("TrackInfoDescription",
						trackInfoDescription);

		// Stored under this key so a recreated activity can start the spinner once its menu
		// exists.
		outState.putBoolean("StartProgressWhenActionReady",
								refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
								playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio and cache services, registers the three local
	 * receivers, and draws the controls. onStop undoes each step.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent carries player type 0; onServiceConnected finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested	= true;
			Intent intent = new Intent(
										"com.mivorio.dev531164.app638277.audio.action.START",
										null,
										this,
										AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop sets the
		// fields back to null, so each start registers exactly once.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (null != serviceReceiver) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the service connects this draws the idle state; onServiceConnected draws again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases everything onStart set up.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		if (playlistExpandable && !Audio179585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask	= null;
		}
		// Both flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(mServiceConnection);
			serviceBound = false;
			bindRequested	= false;
		}
		if (cacheBound) {
			unbindService(mCacheServiceConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped, and the next lookup finds them again.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint() {
	}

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
	 * Takes over playlists from the manager service and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is true when the service exists and
				// either has no playlist or holds the same one as the old local copy, so only then
				// is the new list pushed to the service.
				boolean updateService = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist()
																.isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio179585_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					// The stored modes replace whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList, so the current row taken from the service is set
					// before the list draws.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Saved back at once, so the stored modes travel with it.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is built afresh.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handoff as for a loaded list. There is no savePlaylist here, because
				// expandPlaylist's request already carries SAVE_AFTER_EXPANDING.
				boolean updateService = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist()
							.isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio179585_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshing();
			} else if (!"com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app638277.Audio179585.PlaylistManager.broadcast.ERROR".equals(action)) {
				String reason = intent
						.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (null != reason) {
					// The STATUS extra holds a PlaylistStatus name; valueOf throws for a name that
					// matches no constant. Only ERROR_EXPANDING changes the UI, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(reason);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies playback broadcasts from the audio service to the controls, but only while the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts about another playlist are dropped, so this screen stays idle.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
					// Preparing shows the new title and the pause button, stops blinking, and
					// zeroes the progress before the duration is known.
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
					// Stopped resets the bar and shows play. The title is blanked unless it
					// already shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing redraws everything, which also restarts the one-second progress
					// loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and blinks the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change, so the current row's marker follows.
				RecyclerView.Adapter adapter	= recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position replaces the progress directly, and a missing extra counts
					// as 0.
					int offset = intent.getIntExtra(
							"com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(offset);
					setCurrentTime(TimeFormatter.format(offset));
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String newText = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, any real text is
				// blanked instead, matching the Stopped case above.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null &&
													AudioService.PlayerState.Stopped ==  audioService.getState()	&&
													statusText != null	&&
													!statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
			} else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				// An error message replaces the title, and a missing message leaves it unchanged.
				String reason = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (null != reason) {
					setTrackTitle(reason);
				}
			}
		}

	}

	/**
	 * Background task that matches the cache records of this playlist's items with the files on
	 * disk and with the playback state. It returns whether any record changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {

			// Set whenever a record's flag or state changes, and passed to onPostExecute as a
			// Boolean.
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// Cache policy is read once per run and applies to every item.
				final boolean isCacheEnabled = CachePolicy.isCacheEnabled();
				final boolean isAutoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands for "nothing playing here", so no row matches when
					// the service is on another list.
					AudioItem nowPlaying = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isNowPlaying = item.matches(nowPlaying);
						// Only items the cache service reports as downloaded are reconciled.
						if (cacheService.isDownloaded(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.cached) {
								// A cached flag stays set only while caching is enabled and the
								// file still exists; otherwise it is cleared.
								if (!(isCacheEnabled && cacheFileExists(cacheItem.fileName))) {
									cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED record without the flag gains it when the file
								// exists, and otherwise drops back to NONE.
								if (isCacheEnabled && cacheFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(url, true);
								} else {
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued items start downloading, limited to
							// downloadable tracks that are not live streams.
							if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingThis || !isNowPlaying)) {
								// A PLAYING or STREAMING mark on any row other than the one now
								// playing is reset to STOPPED.
								cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The row being played gets STREAMING or PLAYING while the service plays,
						// or PAUSED while it is paused.
						if (playingThis && isNowPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no service only the file reconciliation runs, with the same rules as
					// above.
					int count = playlist.size();
					for (int i = 0;
							i < count && !isCancelled();
							++i) {
						AudioItem item = playlist.getItem(i);
						if (null == item) {
							continue;
						}
						String url = item.uri;
						if (cacheService.isDownloaded(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							// Records whose flag already matches the disk are skipped, and changed
							// stays as it was.
							if (cacheItem.cached) {
								if (isCacheEnabled && cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCacheEnabled && cacheFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(url, true);
								} else {
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// Wrapped as a Boolean object, because the untyped AsyncTask passes Object between
			// threads.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			// Runs on the UI thread; a cancelled run or one without changes leaves the list as it
			// is.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter	= recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
