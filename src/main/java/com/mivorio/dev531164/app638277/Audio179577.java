/*
 * Runs a track-list player screen. It builds its playlist straight from resource arrays, or asks a
 * playlist-manager service to load or expand a saved list and picks the result up from its local
 * broadcasts, then shows the list in a RecyclerView. Playback goes through a bound audio service:
 * clicks and context-menu picks send it action intents, and its broadcasts update the seek bar,
 * times, title and play/pause buttons. The playlist field is shared with that service and is
 * replaced on every load or expand. Services are bound and receivers registered in onStart, and
 * all are released again in onStop. Track info is fetched by showing dialog 3, whose
 * onPrepareDialog starts a lookup task; the result fills the trackInfo fields and opens dialog 2.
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

public class Audio179577 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;

	/**
	 * Shared by every instance of the screen; shouldShowAds asks it whether the "none" key is
	 * enabled before ads are shown.
	 */
	private static MivorioActivity.ActivityHelper settingsHelper = new MivorioActivity.ActivityHelper();

	// Flags
	private boolean playlistExpandable;
	/**
	 * When true, the first track should start once both the playlist and the service are ready.
	 * refreshTrackList and onServiceConnected reset it after checking, and onCreate starts it at
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that the refresh spinner should run while the refresh menu item may not exist yet.
	 * startRefreshAnimation clears it only once it could expand the item, and onCreateOptionsMenu
	 * replays it. It is saved across recreation under START_PROGRESS_WHEN_ACTION_READY.
	 */
	private boolean refreshAnimating;

	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	private boolean configChanging;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index passed to TrackLabels.getLabel for the fallback share text when nothing better can be
	 * built; it starts at -1.
	 */
	int currentTrackIndex = -1;
	/**
	 * Set when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
	 * this is true and removes it otherwise. It is saved under NEED_REFRESH_ACTION.
	 */
	private boolean needRefreshAction;
	private int backgroundColor;
	/**
	 * Replaced by applyThemeColors. It tints play, pause, prev, next, the title and time texts,
	 * and the shuffle and repeat icons while those modes are on.
	 */
	private int tintColor = -536870913;
	/**
	 * Derived from tintColor as the toolbar theme's secondary colour, or equal to tintColor when
	 * there is no toolbar theme; it marks shuffle and repeat while they are off.
	 */
	private int accentColor = -536870913;

	/**
	 * The list shown on screen. It is replaced wholesale when the manager broadcasts a loaded or
	 * expanded list. onServiceConnected swaps in the service's own instance when both describe the
	 * same playlist, so the service's current index and state show.
	 */
	private Playlist playlist;

	// Track info dialog
	AudioItem gettingTrackInfo; // if non-null then track info is being
												// retrieved
	String trackInfoTitle;
	/**
	 * These strings feed dialog 2. onPrepareDialog hides any section whose string is null or
	 * empty, and shows a placeholder when the title is empty. All of them are saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
	 * a stopped player should blank the title, and it is saved under STATUS_TEXT so onCreate can
	 * show it again.
	 */
	private String statusText;
	/**
	 * The lookup started by onPrepareDialog(3). It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and set to null once a result is taken over.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track's uri by differsFromLastBad. When they are equal, a live-stream lookup
	 * is skipped and the dialog opens with local data only. It is saved under LAST_BAD_7_HTML.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be up; its OK and cancel handlers clear it.
	 * onPrepareDialog(2) fills the views only while it is set. When restored true, onCreate loads
	 * the playlist with a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	/**
	 * Feature switches for the context menus. The ringtone, notification and alarm entries are
	 * added, and acted on, only when their flag is set; shareAllowed does the same for the share
	 * entry. shareMenuEnabled decides whether the options menu keeps its share item.
	 */
	private boolean shareAllowed = true;
	private boolean notificationAllowed = false;
	private boolean shareMenuEnabled = true;
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;

	// Defines to match XML values in audio_track_info.xml
	private static final int TRACK_TITLE = R.id.title_text;
	/**
	 * View ids inside the audio_track_info layout used by dialog 2. Each detail field has a
	 * heading, a divider line and a text view, which onPrepareDialog shows or hides together.
	 */
	private static final int SHOUTCAST_HEADING = R.id.shoutcast_heading;
	private static final int SHOUTCAST_TEXT = R.id.shoutcast_text;
	private static final int SHOUTCAST_LINE = R.id.shoutcast_line;
	private static final int DESCRIPTION_HEADING = R.id.description_heading;
	private static final int DESCRIPTION_LINE = R.id.description_line;
	private static final int DESCRIPTION_TEXT = R.id.description_text;
	private static final int ARTIST_HEADING = R.id.artist_heading;
	private static final int ARTIST_TEXT = R.id.artist_text;
	private static final int ARTIST_LINE = R.id.artist_line;
	private static final int ALBUM_HEADING = R.id.album_heading;
	private static final int ALBUM_TEXT = R.id.album_text;
	private static final int ALBUM_LINE = R.id.album_line;
	private static final int YEAR_HEADING = R.id.year_heading;
	private static final int YEAR_TEXT = R.id.year_text;
	private static final int YEAR_LINE = R.id.year_line;
	private static final int SCROLL_VIEW = R.id.scrollview;
	/**
	 * Root view of the most recently created dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the ScrollView offset from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset applied to the dialog's ScrollView after layout. It is set to 0 whenever new
	 * info is filled, so fresh info opens at the top, and it is restored from instance state
	 * otherwise.
	 */
	int trackInfoScrollY;

	// Permission request codes
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which track are waiting on a permission or the settings screen. Both go back to
	 * -1 once the request is answered, declined or cancelled.
	 */
	private int pendingTrackIndex = -1;

	// Defines for saved instance state
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Key under which refreshAnimating is saved, so a spinner running before recreation is
	 * replayed when the menu is rebuilt.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast. Its text is swapped for each message, so rapid mode
	 * changes update one toast instead of stacking several.
	 */
	private Toast toast = null;

	/**
	 * Returns the "listening to" text for the specified item
	 *
	 * @param item Item to describe
	 * @return the formatted text
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" from the parts that are non-empty, then appends the
		// uri when hasUrl allows. For example, title "Song", artist "X", year "1999" and no album
		// give "Song (X, 1999)". Without a title only the uri is used, and a null item leaves the
		// text empty.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The brackets appear only when at least one of album, artist or year is present,
				// so a bare title stays bare. The parts are joined with ", " in the fixed order
				// album, artist, year.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// No title: the uri alone becomes the text, and the text stays empty if the uri is
				// null or empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// The assembled text is always passed through the listening_to format string before it is
		// returned.
		return getString(R.string.listening_to, text);
	}

	private static String getEventName() {
		// Lower-cases the fixed word and appends the suffix, giving "audio_event".
		return (("Audio").toLowerCase() + "_event");
	}

	/**
	 * Asks the playlist manager to expand the track list and save the result
	 */
	private void expandPlaylist() {
		// The manager expands the resource track arrays and, because of SAVE_AFTER_EXPANDING,
		// writes the result to Audio179577_playlist.json. It answers with PLAYLIST_EXPANDED or
		// ERROR, and both stop the refresh animation started below.
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179577_PlaylistManager.class);
		// The expander describes the playlist: its path, automatic source, stored shuffle and
		// repeat modes, and owning class. It is published through setCurrentPlaylist before
		// startService, so it is already set when the EXPAND intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179577/playlist_638277_531164_179577";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist p = expander.build();
		Audio179577_PlaylistManager.setCurrentPlaylist(p);
		// The four array resource ids tell the manager where to find the track files, titles,
		// descriptions and types to expand.
		intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179577_track_files);
		intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179577_track_titles);
		intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179577_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179577_track_types);
		intent.putExtra(
				"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				"Audio179577_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Refreshes the track list with the current track/play list settings
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return; // Too early in lifecycle
		}
		// The first call creates the adapter around the current playlist and the row layout. Later
		// calls give the new playlist to the existing adapter, so the list redraws without a new
		// adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio179577);
			recyclerView.setAdapter(adapter);
		} else {
			// playlist has changed
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Position the list
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Scrolls to the first fully visible row that savePosition stored, or to the top when
			// nothing was stored.
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// check for auto play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Track selected from outside the list via Audio activity
				Playlist playingList = audioService.getPlaylist();
				// Auto-play starts only if the service is stopped, or paused on a different list,
				// so a track already playing or paused on this list is left alone.
				boolean sameList = playlist.isSamePlaylist(playingList);
				// Starts only when the service reports stopped, or is paused on a different list,
				// so a paused track of this same list is not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not playback started, so a later refresh does not trigger the
				// same auto-play again.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// The playlist has finished expanding; automatically start
				// playing the first item
				Playlist playingList = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(playingList);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}

			}
			// Reset after either branch, but only when both the playlist and the service exist, so
			// a pending auto-play waits until both are ready.
			autoPlayPending = false;
		}
	}

	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	/**
	 * serviceConnected is true from onServiceConnected until onStop unbinds. serviceBinding marks
	 * a bind request already sent, so onStart does not bind a second time.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef. Every later use of audioService
			// is guarded by a null check.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			// Controls are refreshed first so they match the service before the playlists are
			// compared below.
			refreshPlaybackUi();
			// A service paused on this list makes the current-time label blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			// Makes the screen's list and the service's list agree. An empty service takes this
			// list. If the service holds the same playlist, its instance replaces this one and the
			// adapter, so the service's current index and state show.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Copy playlist to service and reset service state to
						// new playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Update new playlist with service state
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// Auto-play is handled here as well, because the service may connect after
					// refreshTrackList has already run without it.
					if (autoPlayTrack >= 0) {
						// Track selected from outside the list via Audio
						// activity
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !sameList)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						// The playlist has finished expanding; automatically
						// start playing the first item
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// The icons follow the stored preference modes, which getShuffleMode and getRepeatMode
			// read before looking at the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};

	/**
	 * Broadcast receiver for music service events
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service plays another list, so this screen's
			// controls follow only its own playlist.
			if (!isPlayingPlaylist()) {
				// Our screen isn't playing so ignore state change
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateText = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState, and NullPointerException when the STATE extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state) {
				// Preparing puts the service's now-playing text in the title, shows pause, stops
				// any blinking and resets the bar and time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					// startTitleBlink stops the blinker and leaves the time visible. In this
					// switch only the Paused case starts the blinking.
					startTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayControls(true);
					startTitleBlink();
					break;
				case Paused:
					updatePlayControls(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped:
					// Looked up again here because onStop sets seekBar to null and a Stopped
					// broadcast can arrive before the next refresh.
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayControls(false);
					startTitleBlink();
					// Blanks the title only when it shows something other than the no_track
					// placeholder, so the placeholder itself stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Show a blank string instead...
						setTrackTitle("");
					}
					break;
				default:
					break;

				}
				// Every state change redraws all rows so each row's playing indicator follows the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The same value drives the bar's progress and the formatted time label; a
					// missing extra gives 0.
					int position = intent.getIntExtra(
							"com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. If the service is stopped, any text
				// other than the placeholder is blanked, as in the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Show a blank string instead...
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				// An error message replaces the title only when the broadcast carries one.
				if (msg != null) {
					setTrackTitle(msg);
				}

			}
		}
	}

	/**
	 * Broadcast receiver for cache service events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is reset
	 * to -1 once refreshTrackList or onServiceConnected has acted on it.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * Stores the list position and the playlist state
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list, so it is stored as
			// 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			// Activity-private preferences. listIndex is read back by refreshTrackList to restore
			// the scroll; the playlist's state and current index are stored alongside it.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor edit = settings.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the pause
					// completes.
					edit.commit();
				}
			}
		}
	}

	private SeekBar seekBar;

	/**
	 * Each of these setters finds its view lazily and caches it. If the layout lacks the view, the
	 * call does nothing.
	 */
	private void setCurrentTimeText(String txt) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(txt);
		}

	}

	private void setTotalTimeText(String txt) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(txt);
		}

	}

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so the text can still be saved and
		// compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}

	/**
	 * While the service plays, this polls its position once a second and re-posts itself on the
	 * seek bar. It stops re-posting when playback ends or the service or seek bar is gone. A
	 * position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Created during activity construction on the main thread, so runnables posted from lookup
	 * results run there.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play gives this screen's playlist to the service and asks it to play the playlist's
			// current index, or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio179577_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio179577");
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
				// When the service plays this list, prev and next go through it. Otherwise they
				// only move the list's selection and redraw the rows, without starting playback.
				if (isPlayingPlaylist()) {
					// Tell playing audio to move to previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					// Select track before current
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Tell playing audio to move to next track
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					// Select track after current
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button acts
				// as a two-way toggle.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through repeat modes
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; any other
				// value leaves the mode as it is.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private boolean titleBlinkState;
	/**
	 * Each tick flips the current-time label between visible and invisible, using titleBlinkState
	 * to remember the next state. Blinker's start and stop decide when ticks run.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sets the track as a sound once storage permission is available.
	 */
	private void requestSetAsSound(int requestCode, int trackIndex) {
		// The request is stored first because the rationale dialog and the permission result
		// arrive later and read these fields, not the arguments.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code doubles as the sound-type code that
							// onRequestPermissionsResult switches on: 1 ringtone, 2 notification,
							// 3 alarm.
							ActivityCompat.requestPermissions(Audio179577.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						// The negative button shares this listener (see showConfirmDialog), so
						// choosing Cancel lands here and drops the pending request.
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Codes outside 1 to 3 set nothing, but still clear the pending request below.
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
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Applies the mode to the screen's list and to the service's list, shuffling each when it is
	 * turned on. It then stores the mode under PLAYLIST_MODE for getShuffleMode and shows the
	 * message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist al = audioService != null ? audioService.getPlaylist() : null;
		if (al != null) {
			al.shuffleMode = mode;
			// The service list is reshuffled only when there is no screen list or the orders
			// differ, so both lists keep the same order after the single shuffle above.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !al.hasSameOrder(playlist))) {
				al.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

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

	/**
	 * Unlike requestSetAsSound, this always asks first. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult picks up the pending request
	 * from there.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				buttonListener, cancelListener);
	}

	/**
	 * Chooses the drawable for the mode and tints it: accentColor for OFF and tintColor for the
	 * active modes. An unknown mode returns early after tinting with accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = tintColor;
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the screen's list, updates the icon, and stores it
	 * under REPEAT_MODE for getRepeatMode. A null or empty message shows no toast, which is how
	 * the menu items call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only retints it with tintColor. SEQUENTIAL resets the
	 * drawable and uses accentColor. An unknown mode is tinted with accentColor and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = tintColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows a confirmation dialog with the given message
	 *
	 * @param message
	 * @param buttonListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by its which argument.
		// Dismissing with back or outside the dialog goes to cancelListener instead.
		android.support.v7.app.AlertDialog.Builder confirmDialog = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = confirmDialog.create();
		dialog.show();
	}

	/**
	 * Starts playing the playlist track at the given position
	 *
	 * @param position
	 *            The data set position of the track
	 */
	private void playTrack(int position) {
		// The index is set on the list before the service receives it, so the list's current item
		// matches the track the PLAY intent names.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter. Without an adapter, an item at that position or a
		// service, nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceConnected) {
				// Service not bound yet, bind it with the play intent
				serviceBinding = true;
				// The play intent itself is used for binding, and onServiceConnected then finishes
				// the UI refresh. When already bound, the refresh happens at once.
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect, the cache service switches to audio_cache.dat and is asked to load this
			// screen's own Audio179577_cache.dat.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179577_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			if (serviceRestoreState != null) {
				serviceRestoreState = null;
			}
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheBinding serviceRestoreState;

	/**
	 * Returns true if the cached file for the given name exists
	 */
	private boolean cacheFileExists(String cacheFileName) {
		// False when the service is unbound or the name is null or empty. Otherwise the service
		// maps the name to a full path and the file system is checked.
		return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
				&& new File(cacheService.getFilePath(cacheFileName)).exists();
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and the service's playback state. It returns whether anything changed, so onPostExecute can
	 * redraw the list. activity must be set before execute, as it is used without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179577 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean useStorageCache = CachePolicy.isCacheEnabled();
				boolean cachingAllowed = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// Items are compared with the service's current item only when the service
					// plays this list; otherwise they are compared with AudioItem.empty().
					AudioItem currentTrack = sameList ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem t = activity.playlist.getItem(i);
						if (t != null) {
							String trackUrl = t.uri;
							boolean sameTrack = t.matches(currentTrack);
							// Only items the service knows as downloaded are checked. A flagged
							// item loses its flag when storage caching is off or its file is gone.
							// An unflagged DOWNLOADED item gains the flag when its file exists,
							// and drops back to NONE otherwise.
							if (activity.cacheService.isDownloaded(trackUrl)) {
								CacheItem ci = activity.cacheService
										.getCacheItem(trackUrl);
								if (ci.cached) {
									// The cache item is flagged as cached, make
									// sure it is
									boolean cacheExists = useStorageCache
											&& activity.cacheFileExists(ci.fileName);
									if (!cacheExists) {
										// No cache file exists, so just jam
										// the cache status to not cached
										activity.cacheService.setItemFlag(
												trackUrl, false);
										changed = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = useStorageCache
												&& activity.cacheFileExists(ci.fileName);
										if (cacheExists) {
											// There is a cache file so set flag
											activity.cacheService.setItemFlag(
													trackUrl, true);
										} else {
											// No cache file for this item so reset
											activity.cacheService.setItemStatus(
													trackUrl,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = ci.state;
								// QUEUED items are downloaded here when auto-download is on,
								// skipping live streams and items that cannot be downloaded.
								// PLAYING or STREAMING records for items that are not the
								// service's current track are reset to STOPPED.
								if (cachingAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									if (t.isDownloadable() && !t.type.isLiveStream()) {
										activity.cacheService
												.downloadFile(t.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// Check that we are actually playing this
									// track
									if (!sameList || !sameTrack) {
										// Reset cache state as it is not
										// actually being played
										activity.cacheService.setItemStatus(
												trackUrl,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record then follows the service: STREAMING or
							// PLAYING while it plays, depending on isStreaming, and PAUSED while
							// it is paused. A stopped service leaves the record as it is.
							if (sameList && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setItemStatus(
														trackUrl,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService
												.setItemStatus(
														trackUrl,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
											.setItemStatus(
													trackUrl,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Audio service is not bound
					int trackCount = activity.playlist.size();
					// Without the audio service only the file checks run; no play state is
					// changed.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem t = activity.playlist.getItem(i);
						if (t != null) {
							String trackUrl = t.uri;
							if (activity.cacheService.isDownloaded(trackUrl)) {
								CacheItem ci = activity.cacheService
										.getCacheItem(trackUrl);
								if (ci.cached) {
									// The cache item is flagged as cached, make
									// sure it is
									boolean cacheExists = useStorageCache
											&& activity.cacheFileExists(ci.fileName);
									if (!cacheExists) {
										// No cache file exists, so just jam
										// the cache status to not cached
										activity.cacheService.setItemFlag(
												trackUrl, false);
										changed = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = useStorageCache
												&& activity.cacheFileExists(ci.fileName);
										if (cacheExists) {
											// There is a cache file so set flag
											activity.cacheService.setItemFlag(
													trackUrl, true);
										} else {
											// No cache file for this item so reset
											activity.cacheService.setItemStatus(
													trackUrl,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
			// NOP
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Cancelled and set to null in onStop.
	 */
	private Audio179577.CacheSyncTask cacheTask;

	/**
	 * Starts the service that sets the track as the given sound type
	 */
	private void setAsSound(int trackIndex, int type) {
		// Requires mounted external storage. It then rejects live streams, and ringtones on
		// devices without a phone radio, before giving SetRingtoneService the item, the playlist
		// folder and the RingtoneManager type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An index outside the list gives a null item, which leads to the
				// could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							Intent setRingtoneIntent = new Intent(this,
									SetRingtoneService.class);
							setRingtoneIntent
									.putExtra(
											"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM",
											item);
							setRingtoneIntent
									.putExtra(
											"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * @param type
	 * @return the display name of the sound type
	 */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		int id = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
				.getInstance(Audio179577.this);
		setActivityTitle(R.string.Audio179577_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
		// The stub is inflated with the controls layout; an id of View.NO_ID leaves the inflated view
		// without an id of its own.
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		View inflated = stub.inflate();
		if (inflated == null) {
			stub.setVisibility(View.GONE);
		}
		}
		// Play and pause are kept in fields for updatePlayControls; the other buttons only need
		// this activity as their click listener.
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
		// this is a performance improvement if you know that changes
		// in content don't change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showTrackInfo = false;
		// Restores the track-info dialog state, the status text and the refresh flags. A lookup
		// still in progress (gettingTrackInfo non-null) counts as track info being shown for the
		// playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			gettingTrackInfo = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			showTrackInfo |= gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
					0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A restored status text is shown at once rather than waiting for the service to
			// report.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra(
					"AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// With the manager idle, an expandable playlist is loaded from the saved file with a max
		// age of one day, or 0 while track info is involved. Otherwise the list is built straight
		// from the resource arrays and shown at once.
		if (!Audio179577_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179577_track_types, R.array.Audio179577_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo && !showTrackInfo
						? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179577/playlist_638277_531164_179577";
				Playlist.PlaylistExpander tracks = expander.fromResources(
						this,
						R.array.Audio179577_track_files,
						R.array.Audio179577_track_titles,
						R.array.Audio179577_track_descriptions,
						R.array.Audio179577_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = this.getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, no list is built here. A fresh start only works out
			// whether the refresh action is needed, and an expansion already in progress restarts
			// the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio179577_track_types,
								R.array.Audio179577_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio179577_PlaylistManager
					.isExpanding(Audio179577.this)) {
				startRefreshAnimation();
			}
		}
		// Volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);

	}

	/**
	 * A background colour of -1 leaves the controls' background unchanged. The tint goes through
	 * applyThemeColors, where -1 again means the toolbar theme's colour.
	 */
	@Override
	protected final void applyColors(int bgndColor, int tint) {
		// Update background colours of page
		if (bgndColor != -1) {
			this.backgroundColor = bgndColor;
			LinearLayout bottomLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (bottomLayout != null) {
				bottomLayout.setBackgroundColor(backgroundColor);
			}
		}
		// Update window content elements using preferred tint
		applyThemeColors(tint);
	}

	/**
	 * Resolves tintColor, either the given value or the toolbar theme's text colour when -1, and
	 * derives accentColor as that theme's secondary colour. It then tints play, pause, prev, next
	 * and the texts with tintColor, and shuffle and repeat with accentColor.
	 */
	private void applyThemeColors(int tint) {
		// -1 means use the toolbar theme's colour
		if (tint == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme and a tint of -1, the previous tintColor is kept.
			if (toolbar_theme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbar_theme);
				tint = ThemeUtils.getTextColor(toolbarContext);
				tintColor = tint;
			}
		} else {
			this.tintColor = tint;
		}
		// accentColor starts as tintColor and stays that way when there is no toolbar theme.
		this.accentColor = tintColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbar_theme);
			accentColor = ThemeUtils.getSecondaryColor(toolbarContext, tintColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist
	 */
	private void requestPlaylistLoad(long maxAge) {
		// The manager receives the filename and a max age. onCreate passes one day, or 0 while
		// track info is involved, and onRestart passes one day.
		Intent intent = new Intent(
				"com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.action.LOAD", null,
				Audio179577.this,
				Audio179577_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				"Audio179577_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Audio179577.this.startService(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by requestWriteSettings. If writing is now
		// allowed, the pending request continues through requestSetAsSound, which may still ask
		// for storage permission. Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences again on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither connected nor already binding. The START intent, with its player
		// type, is the binding intent.
		if (!serviceConnected && !serviceBinding) {
			// Bind the audio service
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev531164.app638277.audio.action.START", null,
					Audio179577.this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created and registered here and set back to null in onStop, so the null
		// checks prevent registering the same kind twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date with whatever service state is known now;
		// onServiceConnected repeats this once the service is bound.
		refreshPlaybackUi();
	}

	/**
	 * Updates the seek bar, times, title and play controls from the service
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call because onStop sets the field to null.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				// Not yet playing the current playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// With a track loaded, the bar's maximum is the duration. The title comes from the
				// service only when no title view is cached or the no_track placeholder (or
				// nothing) is shown, so other text already set is kept.
				if (audioService.hasTrack()) {
					int dur = audioService.getDuration();
					seekBar.setMax(dur);
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// A position or duration of -1 from the service shows as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					// Polling restarts only while playing; progressUpdater stops re-posting itself
					// afterwards.
					if (audioService.isPlaying()) {
						// Resume progress updates
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only drags by the user seek, and only
				// while this screen's list is the one playing. The time label follows the drag
				// whenever the service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayControls(audioService.isPlaying());
			}

		}
	}

	private void updatePlayControls(boolean isPlaying) {
		// Pause replaces play only while playing and the service's list is this one, so playback
		// started from another screen leaves this one showing play.
		boolean playing = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				// Hide the play icon when we are playing
				playButton.setVisibility(View.GONE);
			} else {
				// Show the play icon when we are paused or stopped
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				// Show the pause icon when we are playing
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Hide the pause icon when paused or stopped
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the current playlist is the audio service's playlist
	 *
	 * @return
	 */
	private boolean isPlayingPlaylist() {
		// Compares with isSamePlaylist, not identity, so a copy of the same list still counts.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * @return the stored shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf either returns a mode or throws
		// for an unknown name, so the fallbacks below run only when there are no preferences.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (this.playlistExpandable && !Audio179577_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Clearing both flags after unbinding lets the next onStart bind again.
		if (serviceConnected) {
			this.unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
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
		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		// Also clears refreshAnimating, so the spinner is not replayed when the menu is rebuilt.
		stopRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to save the current playlist
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.action.SAVE",
				null, Audio179577.this,
				Audio179577_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
				"Audio179577_playlist.json");
		// The list is published through setCurrentPlaylist before the SAVE intent is sent.
		Audio179577_PlaylistManager.setCurrentPlaylist(this.playlist);
		Audio179577.this.startService(intent);
	}

	/**
	 * Carries the service's current track and state over to the new playlist
	 * and hands it to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service newPlaylist, first carrying over its position. Callers assign
		// newPlaylist to playlist beforehand, so the isEqualTo check compares the service list
		// with the new one. If the service plays a different playlist, it returns without handing
		// anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.prepare();
				if (!pl.isEqualTo(playlist)) {
					if (!pl.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service list's index 4 points at an item other than the one the
					// service plays. That item is then looked up in newPlaylist, first by item and
					// then by uri; if found at 2, index 2 becomes current.
					int index = pl.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
									pl.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService
								.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Fallback
								index = newPlaylist.indexOfUri(item.uri);
							}

						} else {
							index = -1;
						}
					}
					// An index that isValidIndex rejects, such as -1 when nothing matched, leaves
					// newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever the service held a list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True only when a service exists and holds either no list or the same playlist as
				// the screen. It is computed before playlist is replaced, and it guarantees
				// audioService is non-null below.
				boolean sameList = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the swap so the loaded list takes the stored shuffle and
				// repeat settings.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist loadedPlaylist = Audio179577_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Refresh shuffle and loop icon states
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is sent straight back to the manager to be saved.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						// Update UI to correct state if paused
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameList = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist expandedPlaylist = Audio179577_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Refresh shuffle and loop icon states
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not an expanded list was obtained.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// NOP
			} else if ("com.mivorio.dev531164.app638277.Audio179577.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String s = intent
						.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					// Only an expansion error stops the spinner; load and save errors change
					// nothing here.
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// Stop animating the refresh action
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	private void startRefreshAnimation() {
		// With no menu item yet, the flag stays true and onCreateOptionsMenu starts the animation
		// once the item exists. With an item, the action view expands at once and the flag is
		// cleared.
		refreshAnimating = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SharedPreferences getPlaylistPrefs() {
		// A named preferences file, separate from the activity-private one used for list position,
		// holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences(
				"com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resets the time blinker and shows the current time
	 */
	private void startTitleBlink() {
		// Stops the blinker and makes the time visible, so it ends any blinking. Nothing happens
		// until currentTimeView has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @return the stored repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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

	@Override
	protected final boolean shouldShowAds()
	{
		return settingsHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item of a lookup in progress is saved so onCreate can tell that track info was
		// involved.
		if (gettingTrackInfo != null) {
			outState.putParcelable(GETTING_TRACK_INFO,
					gettingTrackInfo);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise no scroll
		// key is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(SCROLL_VIEW);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored on every pause so refreshTrackList can scroll back to it.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to an expandable list, the manager's last status decides: EXPANDED expands
		// again, SAVED reloads with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus s = Audio179577_PlaylistManager.getStatus(Audio179577.this);
			if (s == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (s == PlaylistStatus.SAVED) {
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
	public final void loadAds() {
		super.loadAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio179577_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179577");
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while
	 * track info is being fetched
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows the track info. Its view is kept in trackInfoView for onPrepareDialog,
		// and both OK and cancel clear showingTrackInfo.
		case 2:
			// Show the track information after choosing track info option
			// from the track list context menu
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(
					this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		// Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running task and
		// removes the dialog, so the next showDialog(3) creates it again and onPrepareDialog
		// starts a new lookup.
		case 3: {
			// Show a progress indicator while track info is loaded
			ProgressDialog trackInfoLoadingDialog = new ProgressDialog(this);
			trackInfoLoadingDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoLoadingDialog.setIndeterminate(true);
			trackInfoLoadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Stop loading if cancel button
						// pressed
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
			dialog = trackInfoLoadingDialog;
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the track info fields for the specified item
	 */
	private void fillTrackInfo(AudioItem i, TrackMetadata2 metadata) {
		// Null metadata, or the very TrackMetadata2.empty() instance (compared by identity), falls
		// back to the item's title with no stream section.
		if (metadata == null || metadata == TrackMetadata2.empty()) {
			// No metadata received, revert to local data
			this.trackInfoTitle = i.title;
			this.trackInfoShoutcast = "";
		} else {
			// Include title in shoutcast metadata dialog
			final String newLine = System.getProperty("line.separator");
			String streamTitle = metadata.getSongTitle();
			// A non-empty stream title goes under the item title after two line separators;
			// otherwise the item title is used alone.
			if (streamTitle.length() > 0) {
				this.trackInfoTitle = i.title + newLine + newLine
						+ streamTitle;
			} else {
				this.trackInfoTitle = i.title;
			}
			// The stream section lists, one per line: online or offline from status (non-zero
			// means online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			this.trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners,
							metadata.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate,
							metadata.bitrate);
		}
		// Artist, album and year are blanked here, so this path shows only the title, the stream
		// section and the description.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = i.description;
	}

	/**
	 * Shows the track info dialog for the specified item
	 *
	 * @param i
	 * @param metadata
	 */
	void showTrackInfo(final AudioItem i, final TrackMetadata2 metadata) {
		// The lookup is marked finished on the calling thread. The dialog work is posted to the
		// handler, so it runs on the main thread whichever thread calls this.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(i, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the item's uri differs from the last
					// failed one.
					Analytics
							.trackEvent("Audio",
									"Show Track Info",
									differsFromLastBad(i.uri) ? "Valid 7.html"
											: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup() {
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
	}

	/**
	 * Shows the filled track info from its top
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Checks if the url is different to the last one that could not be
	 * fetched from
	 *
	 * @param html
	 * @return true if html differs, false otherwise
	 */
	private boolean differsFromLastBad(String html) {
		// A null uri never counts as different, so a live stream without a uri goes straight to
		// local info.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called when about to show a dialog, fills the track info dialog or
	 * starts retrieving the track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Set track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(TRACK_TITLE);
				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(ARTIST_HEADING);
				View line = trackInfoView.findViewById(ARTIST_LINE);
				TextView detailText = (TextView) trackInfoView
						.findViewById(ARTIST_TEXT);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoArtist);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(ALBUM_HEADING);
				line = trackInfoView.findViewById(ALBUM_LINE);
				detailText = (TextView) trackInfoView
						.findViewById(ALBUM_TEXT);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoAlbum);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(YEAR_HEADING);
				line = trackInfoView.findViewById(YEAR_LINE);
				detailText = (TextView) trackInfoView
						.findViewById(YEAR_TEXT);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoYear);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(SHOUTCAST_HEADING);
				line = trackInfoView.findViewById(SHOUTCAST_LINE);
				detailText = (TextView) trackInfoView
						.findViewById(SHOUTCAST_TEXT);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoShoutcast);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(DESCRIPTION_HEADING);
				line = trackInfoView.findViewById(DESCRIPTION_LINE);
				detailText = (TextView) trackInfoView
						.findViewById(DESCRIPTION_TEXT);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoDescription);
						detailText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(SCROLL_VIEW);
						if (scrollView != null) {
							// The scroll is restored only when there is a description, and it is
							// posted so it runs after the dialog has laid out its content.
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
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Retrieve track info
			final AudioItem i = gettingTrackInfo;
			if (i != null) {
				if (i.type.isLiveStream()) {
					// See if currently unable to retrieve info for this url
					boolean differs = differsFromLastBad(i.uri);
					if (differs) {
						gettingTrackInfo = i;
						MetadataTask task = new MetadataTask(new Audio179577ItemListener(this, i));
						this.trackInfoTask = task;
						task.execute(new String[] { i.uri });
					} else {
						showTrackInfo(i, TrackMetadata2.empty());
					}
				} else {
					gettingTrackInfo = i;
					if (i.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								new Audio179577MetadataListener(this, i));
						trackInfoTask = task;
						try {
							String filePath = i.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
							// or empty folder leaves the uri as it is.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filePath = playlistFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = this
									.getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is cleared and
							// Audio179577ErrorRunnable is posted to the handler with the item.
							e.printStackTrace();
							this.trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio179577ErrorRunnable(this, i));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(
								new Audio179577MetadataListener(this, i));
						trackInfoTask = task;
						task.execute(new String[] { i.uri });
					}
				}
			} else {
				// With no item, a toast runnable is posted and the failure is recorded in
				// analytics.
				if (handler != null) {
					handler.post(new Audio179577ToastRunnable(this));
				}
				Analytics.trackEvent("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the references are dropped before the superclass tears
		// the activity down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before Android M, apps could change system settings without the user's approval, so no
		// check is needed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private SetRingtoneReceiver ringtoneReceiver;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				subMenuItem = subMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		final int itemId = menuItem.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			handled = true;
			// This entry shows the no_current_track toast and does nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.refresh:
			handled = true;
			// Refresh stores the list position first, then asks the manager to expand the playlist
			// again.
			savePosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio179577_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio179577");
			Analytics
					.trackEvent("Audio", "Refresh", null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			handled = true;
			String text = "";
			// With a track loaded, the share text is the service's now-playing text in
			// listening_to plus the current item's uri. Otherwise it is built from the screen
			// list's current item, and as a last resort from the label for currentTrackIndex.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						TrackLabels.getLabel(this, currentTrackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists, and a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm; an empty result array, from a
		// cancelled request, sets nothing. The pending fields are cleared for every code,
		// including ones passed to the superclass.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The menu item id carries the track index and the group id the action, as
		// onCreateItemContextMenu adds them.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			boolean played = false;
			switch (item.getGroupId()) {
			// Sound types check write-settings access first; storage permission is requested after
			// that, inside requestSetAsSound.
			case 1:
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						requestSetAsSound(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						requestSetAsSound(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						requestSetAsSound(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										TrackLabels.getLabel(this,
												currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info stores the item and shows dialog 3, whose onPrepareDialog starts the
				// lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the file and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent for the cache service to
						// fire after the download. It carries the index, playlist id, manager
						// prefix, title and a second PendingIntent that reloads the saved
						// playlist. Distinct request codes from IdGenerator keep the two
						// PendingIntents from replacing each other.
						int requestId = IdGenerator.next();
						Playlist current = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev531164.app638277.audio.action.PLAY",
								null, Audio179577.this, AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
						if (current != null) {
							// Pass the playlist ID to the service
							playIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
									current.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
								Audio179577_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Audio179577_PlaylistManager
								.createLoadIntent(
										Audio179577.this,
										"Audio179577_playlist.json");
						playIntent
								.putExtra(
										"com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(Audio179577.this,
												IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent onComplete = PendingIntent
								.getService(Audio179577.this, requestId,
										playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (onComplete != null) {
							// With the cache service bound it is called directly. Otherwise the
							// DOWNLOAD action starts the service with the same autoplay intent.
							if (this.cacheService != null) {
								cacheService.download(audioItem.uri,
										false,
										true,
										onComplete);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.mivorio.dev531164.app638277.extra.FROM_URI",
												audioItem.uri);
								downloadIntent
										.putExtra(
												"com.mivorio.dev531164.app638277.extra.AUTOPLAY",
												true);
								downloadIntent
										.putExtra(
												"com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
												onComplete);
								startService(downloadIntent);
							}
							played = true;
						} else {
							Toast.makeText(
									Audio179577.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download latest version
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Delete the downloaded file
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen track.
				playTrack(trackIndex);
				played = true;
				break;
			case 16:
				// Pause playing
				if (audioService != null && playlist != null) {
					boolean sameList = playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (sameList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null,
								Audio179577.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// Stop playing
				if (audioService != null && playlist != null) {
					boolean sameList = playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (sameList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null,
								Audio179577.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18: {
				// Reset track progress
				if (audioService != null && playlist != null) {
					// Reset also sets the stored progress to 0 in the cache service. A row that is
					// not the current track gets only that, and only while the cache service is
					// bound.
					boolean changed = false;
					boolean sameList = playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (sameList) {
						// Set audio service state back to zero
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(
									playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(
									playlist.getUri(trackIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Delete the local cache file
						String trackUrl = audioItem.uri;
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackUrl);
						} else {
							// Service might not have been started yet.
							Intent deleteCacheIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteCacheIntent
									.putExtra(
											"com.mivorio.dev531164.app638277.extra.FROM_URI",
											trackUrl);
							startService(deleteCacheIntent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
			// Analytics records a play only for the download-and-play and play actions.
			if (played) {
				getEventName();
				getString(R.string.Audio179577_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179577");
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Only create a context menu for items from a loaded playlist.
			AudioItem trackInfo = playlist.getItem(trackIndex);
			if (trackInfo != null) {
				// Only the info entry depends on having an item. The sound and share entries
				// follow the feature flags, and the ringtone entry also needs a phone radio.
				menu.setHeaderTitle(trackInfo.title);
				// Add the info menu
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio179577_activity_title);
	}

}
