/*
 * Runs a playlist screen that binds to a playback service and a cache service and mirrors playback
 * in a control bar with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist
 * is either built at once from resource arrays or loaded and expanded by a playlist manager
 * service; its results, like the player's state changes, arrive as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so code that touches
 * audioService or cacheService checks for null first. Context-menu actions set sounds after
 * permission steps, share, cache tracks and open a track-info dialog whose fields survive
 * recreation through the saved-state bundle.
 */
package com.mivorio.dev531164.app638277;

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
 * Serves as the click listener for every control button and as both listeners the playlist adapter
 * calls back, for row clicks and for building a row's context menu.
 */
public class Audio179536 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean enabled = true;
  /**
   * Held statically, so one helper instance is shared by every instance of this screen;
   * shouldShowAds asks it whether ads are enabled.
   */
  private static MivorioActivity.ActivityHelper themeHelper =
      new MivorioActivity.ActivityHelper();

  /**
   * Both ids go through showDialog, onCreateDialog and onPrepareDialog; any other id falls through
   * to the superclass, so these two must stay distinct.
   */
  private static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
  private static final int CANCELABLE_PROGRESS_DIALOG_ID = 3;

  // Set once connected to the media player service
  private boolean serviceBound = false;

  // Set while binding to the media player service (reset by onStop())
  private boolean bindRequested = false;

  /**
   * Obtained in onCreate before onStart runs, because onStart and onStop use it to register and
   * unregister the three receivers.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Non-null exactly while registered: onStart creates and registers it only when it is null, and
   * onStop unregisters it and sets it back to null, which keeps a second onStart from registering
   * it twice.
   */
  private AudioServiceReceiver audioReceiver;

  private static final String STATUS_TEXT_KEY = "StatusText";

  // Current status text
  private String statusText;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Set by cacheConnection once the cache service binds and may still be null; the download and
   * delete menu actions then fall back to starting the service with an intent.
   */
  private AudioCacheService cacheService;

  // Set once connected to the audio cache service
  private boolean cacheBound;

  /**
   * Cancelled and cleared in onStop so a sync that is still running does not outlive the bindings
   * it reads from.
   */
  private CacheSyncTask cacheSyncTask;

  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  /**
   * Bundle keys for refreshSpinning and needsRefresh, so the refresh spinner and the refresh menu
   * item come back after recreation.
   */
  private static final String REFRESH_ACTION_EXPECTED_KEY = "NeedRefreshAction";

  // Set if the playlist is expandable
  private boolean playlistExpandable;
  /**
   * Restored in onCreate; onRestart and onStop act on the playlist manager only when this flag is
   * set.
   */
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Intent extra naming the playlist index to start playing once both the playlist and the service
   * are ready; when absent, onCreate stores AUTO_PLAY_TRACK_OMITTED.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  // Set to true if we auto-play the first track
  private boolean autoPlayPending;

  // Set while a configuration change keeps this instance
  private boolean retained;

  // Payload string from the last bad response
  volatile String lastBadHtml;

  /**
   * Bundle key for lastBadHtml, which isNewLastBadHtml compares against a stream URI to decide
   * whether the metadata lookup runs or the dialog opens with empty stream data.
   */
  private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

  // Item whose track info is being retrieved
  AudioItem pendingItem;

  /**
   * pendingItem is stored under this key only when a lookup is in progress; onCreate treats a
   * restored item as a track-info request still waiting.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

  // Set if we are actually showing the track info
  boolean showingTrackInfo;

  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

  /**
   * Set by showTrackInfo to the item title, or for a stream with a song title to the item title,
   * two line separators and the song title.
   */
  String trackInfoTitle;

  /**
   * Each TRACK_INFO_*_KEY pairs one dialog field with its bundle entry; onSaveInstanceState writes
   * them all and onCreate reads them back before any dialog is prepared.
   */
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

  /**
   * showTrackInfo sets album, artist and year to empty strings, which makes onPrepareDialog hide
   * the heading, rule and text of each of those sections.
   */
  String trackInfoAlbum;

  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

  String trackInfoArtist;

  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

  String trackInfoYear;

  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

  // Formatted information about the Shoutcast stream (only for live audio)
  String trackInfoShoutcast;

  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

  /**
   * Taken from the item's description; when non-empty, onPrepareDialog shows the description
   * section and also restores the dialog's scroll position.
   */
  String trackInfoDescription;

  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

  // Scroll position of the track info dialog
  int trackInfoScrollY;

  /**
   * Written only when the info dialog is showing and its scroll view exists; onCreate reads it
   * with a default of 0, so a missing entry means the top.
   */
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

  /**
   * The running lookup, set in onPrepareDialog to a metadata, asset or remote task; it is
   * cancelled when the progress dialog is cancelled or the activity is destroyed.
   */
  TrackInfoTask infoTask;

  // Dialog View for track info dialog
  private View trackInfoView;

  /**
   * Passed to TrackLabels.getLabel to build fallback share text when neither the service nor the
   * playlist yields a description.
   */
  int selectedTrack = -1;

  // Permission request code waiting for the user or the system (-1 if none)
  private int pendingRingtoneRequest = -1;

  // The index of the track in the playlist
  private int pendingRingtoneType = -1;

  // Refresh action item that shows progress while the playlist is expanded
  private MenuItem refreshMenuItem;

  // Set if the refresh progress should be shown once the action item exists
  private boolean refreshSpinning;

  // Set if the refresh action is needed
  private boolean needsRefresh;

  // Audio service used to play tracks
  private AudioService audioService;

  // Our current play list
  private Playlist playlist;

  // TextView for player title
  private TextView trackTitleView;

  /**
   * Looked up lazily and cached; updatePlayButtons keeps exactly one of play and pause visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Progress and max are in the player's milliseconds; the field is nulled in onStop and looked up
   * again by refreshPlayerUi and the Stopped broadcast case.
   */
  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;

  protected RecyclerView recyclerView;

  // Layout manager for the recycler view
  protected LinearLayoutManager layoutManager;

  /**
   * Refreshed from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * Listens for broadcasts from {@link AudioService}
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is dropped unless the service is playing the same playlist as this screen,
     * so playback started from another playlist does not change these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Audio179536.this.isPlayingThisPlaylist()) {
        return;
      }
      // The state travels as an enum constant name; valueOf throws for a null or unknown name, so
      // the service must send one of the PlayerState names.
      if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
        intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          // A new track is being prepared: show the now-playing text, switch to the pause button,
          // stop any blinking and reset the position display to zero.
          case Preparing: {
            if (Audio179536.this.audioService != null) {
              Audio179536.this.setTrackTitle(Audio179536.this.audioService.getNowPlayingText());
            }
            Audio179536.this.updatePlayButtons(true);
            Audio179536.this.showStatusLabel();
            if (Audio179536.this.seekBar != null) {
              Audio179536.this.seekBar.setProgress(0);
            }
            Audio179536.this.setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // onStop nulls seekBar, so it is looked up again here before the reset.
            if (Audio179536.this.seekBar == null) {
              Audio179536.this.seekBar = (SeekBar) Audio179536.this.findViewById(R.id.seekbar);
            }
            if (Audio179536.this.seekBar != null) {
              Audio179536.this.seekBar.setProgress(0);
            }
            Audio179536.this.setCurrentTimeText("0:00");
            Audio179536.this.updatePlayButtons(false);
            Audio179536.this.showStatusLabel();
            // The title is blanked unless it already shows the no-track placeholder, so that
            // placeholder stays after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              Audio179536.this.setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // refreshPlayerUi reloads duration and position and schedules progressUpdater, then
            // the pause button is shown and blinking stopped.
            Audio179536.this.refreshPlayerUi();
            Audio179536.this.updatePlayButtons(true);
            Audio179536.this.showStatusLabel();
            break;
          }
          case Paused: {
            // While paused the blinker toggles the current-time view on and off; the Preparing,
            // Stopped and Playing cases stop it through showStatusLabel.
            Audio179536.this.updatePlayButtons(false);
            if (Audio179536.this.blinker != null) {
              Audio179536.this.blinker.start();
            }
            break;
          }
          default: {
            break;
          }
        }
        // After any state change the rows are redrawn so per-row state follows the player;
        // recyclerView is set in onCreate and assumed present here.
        RecyclerView.Adapter adapter = Audio179536.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio179536.this.seekBar != null) {
          String text;
          // Position in milliseconds; it moves the seek bar and is formatted for the current-time
          // label, and is ignored while the seek bar is not available.
          int progress = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
          Audio179536.this.seekBar.setProgress(progress);
          text = TimeFormatter.format(progress);
          Audio179536.this.setCurrentTimeText(text);
        }
      } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track placeholder; when the service is stopped
        // and the title is not already the placeholder, the text is blanked instead.
        if (text == null || text.length() == 0) {
          text = Audio179536.this.getString(R.string.no_track);
        } else if (audioService != null && audioService.getState()
            == AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        String statusText = text;
        // setTrackTitle also records the text in the statusText field, which is saved in the
        // bundle and compared against the placeholder elsewhere.
        Audio179536.this.setTrackTitle(statusText);
      } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a broadcast without a message leaves the title
        // unchanged.
        String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio179536.this.setTrackTitle(message);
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
   * Preference key for the playlist's current index, written by savePosition to this activity's
   * own preferences.
   */
  private static final String CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Fills in a context menu for an item on the playlist
   *
   * @param menu The menu to configure
   * @param position Index of the item in the playlist
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Item ids carry the playlist position and group ids carry the action: 6 track info, 1
    // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected uses the item id as the
    // index and the group to choose the action.
    Playlist playlist = this.playlist;
    if (playlist == null || ! playlist.isValidIndex(position)) {
      return;
    }
    // With no item at the position the menu gets a generic header and no track-info entry, but the
    // sound and share entries are still added.
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a device that reports a phone; notification, alarm and share
    // depend only on their flags.
    if (ringtoneAllowed && isPhoneCapable()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * On connect this adopts the service, refreshes the controls and reconciles playlists; the
   * service's copy wins when both describe the same playlist, and ours is handed over when the
   * service has none.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          // The binder carries a reference to the service; the audioService null checks below
          // cover a null result from serviceRef.get().
          ServiceBinder binder = (ServiceBinder) service;
          audioService = (AudioService) binder.serviceRef.get();
          serviceBound = true;
          // The controls are refreshed before playlists are reconciled, so they first reflect
          // whatever the service is already playing.
          refreshPlayerUi();

          // Resumes blinking when the service was left paused on this playlist, matching what the
          // Paused broadcast does.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused) {
            if (Audio179536.this.blinker != null) {
              Audio179536.this.blinker.start();
            }
          }

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              // Same playlist: the screen switches to the service's object so the current index
              // and player state kept there are shown, and the adapter is pointed at it; a
              // different non-empty playlist in the service is left alone.
              if (playlist.isSamePlaylist(servicePlaylist)) {
                // Take over the service's copy to keep its state
                playlist = servicePlaylist;
                // Playback of the adopted playlist starts from position 0 with auto-resume off.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                PlaylistAdapter adapter =
                    (PlaylistAdapter) Audio179536.this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              // The service has no playlist or an empty one, so this screen's playlist becomes the
              // service's.
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
            }
            // Intent-requested autoplay fires only if the service is stopped, or paused on another
            // playlist, and is consumed either way. Example: launched with index 2 while paused on
            // this same playlist, nothing plays and autoPlayTrack returns to -1.
            if (Audio179536.this.autoPlayTrack >= 0) {
              final boolean playingThisPlaylist =
                  playlist.isSamePlaylist(audioService.getPlaylist());
              if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
                Audio179536.this.playTrack(Audio179536.this.autoPlayTrack);
              }
              Audio179536.this.autoPlayTrack = AUTO_PLAY_TRACK_OMITTED;
              Audio179536.this.autoPlayPending = false;
            } else if (Audio179536.this.autoPlayPending) {
              Audio179536.this.playTrack(0);
              Audio179536.this.autoPlayPending = false;
            }
          }

          // Update the button icons
          updateShuffleIcon(Audio179536.this.getShuffleMode());
          updateRepeatIcon(Audio179536.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
          // it to null.
          serviceBound = false;
        }

      };

  /**
   * On connect the cache service is switched to "audio_cache.dat" and asked to load this screen's
   * own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          ServiceBinder binder = (ServiceBinder) service;
          cacheService = (AudioCacheService) binder.serviceRef.get();
          cacheBound = true;
          cacheService.switchFile("audio_cache.dat");
          cacheService.requestLoad("Audio179536_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Dropping the callback along with the flag leaves nothing holding the disconnected
          // service.
          cacheBound = false;
          cacheCallback = null;
        }

      };

  private CacheBinding cacheCallback;

  // Blinks the current time while paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run flips blinkVisible, so successive runs alternate the current-time view between
      // visible and invisible.
      if (currentTimeView != null) {
        int visibility;
        if (blinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Starts false, so the first blinker run hides the time and the next shows it; showStatusLabel
   * makes the view visible without resetting this flag.
   */
  private boolean blinkVisible = false;

  // Handler for posting on the UI thread
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display captured in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Marks that no autoplay index was requested; autoplay paths reset autoPlayTrack to this value
   * once they have acted.
   */
  private static final int AUTO_PLAY_TRACK_OMITTED = -1;

  // If this is >= 0, we will automatically start the player after we load
  // the playlist
  private int autoPlayTrack = AUTO_PLAY_TRACK_OMITTED;

  // Colors used for the player controls; the default is
  // -536870913, an ARGB shade of dark gray.
  private int activeColor = -536870913;
  /**
   * Starts equal to activeColor; applyThemeColor recomputes both from the toolbar theme or a given
   * color.
   */
  private int inactiveColor = -536870913;

  /**
   * These flags gate both which context-menu entries are added and whether onContextItemSelected
   * acts on them; only sharing is allowed by default.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  // Set if we should show the share action
  private boolean showShareAction = true;

  /**
   * Remembers which sound and track were asked for, then asks the user to open the system
   * write-settings screen; onActivityResult resumes the request when it returns with code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRingtoneRequest = requestCode;
    pendingRingtoneType = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Opens this app's own entry on the system screen for modifying system
                    // settings.
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                    Audio179536.this.startActivityForResult(settingsIntent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    // Declining clears the pending request so a later result does not act on it.
                    pendingRingtoneRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneRequest = -1;
                pendingRingtoneType = -1;
              }
            }
    );
  }

  /**
   * Before API 23 there is no runtime grant for writing system settings, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Returns true unless the device reports that it has no phone
   */
  private boolean isPhoneCapable() {
    // A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE rules it out.
    TelephonyManager phoneManager =
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return phoneManager == null
        || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms while the
   * service is playing; the chain ends once playback stops, the service is gone or onStop nulls
   * seekBar.
   */
  private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
          if (Audio179536.this.audioService == null) {
            return;
          }
          if (Audio179536.this.seekBar != null) {
            int timeMillis;

            timeMillis = Audio179536.this.audioService.getPosition();
            // A position of -1 means the service has none, so the label shows 0:00.
            if (timeMillis != -1) {
              String formatted;
              Audio179536.this.seekBar.setProgress(timeMillis);
              formatted = TimeFormatter.format(timeMillis);
              Audio179536.this.setCurrentTimeText(formatted);
            } else {
              Audio179536.this.seekBar.setProgress(timeMillis);
              Audio179536.this.setCurrentTimeText("0:00");
            }
            if (Audio179536.this.audioService.isPlaying()) {
              Audio179536.this.seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      };

  /**
   * Loads a playlist
   */
  private void loadPlaylist(long requestedMaxAgeMillisecs) {
    // Asks the playlist manager service to load the saved JSON playlist, passing the maximum age;
    // the outcome comes back as a PlaylistManager broadcast handled by PlaylistManagerReceiver.
    Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.action.LOAD", null,
        this,
        Audio179536_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
        "Audio179536_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
        requestedMaxAgeMillisecs);
    startService(intent);
  }

  /**
   * Fills in the track info fields and shows the track info dialog
   *
   * @param item the track
   * @param trackMetadata Shoutcast metadata, or null/empty if there is none
   */
  // Ends the pending lookup, as showTrackInfo does first.
  void endTrackInfoLookup() {
    // With pendingItem cleared, onSaveInstanceState no longer stores a lookup to resume after
    // recreation.
    infoTask = null;
    pendingItem = null;
  }

  void resetTrackInfoScroll() {
    // The next onPrepareDialog of the info dialog then scrolls the description to the top.
    trackInfoScrollY = 0;
  }

  /**
   * The lookup is marked finished at once, and the dialog work is posted to handler, which was
   * created on the UI thread with the activity, so background task callbacks can call this.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata2 trackMetadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      Runnable trackRunnable = new Runnable() {
            @Override
            public final void run() {
              String lineSeparator;
              // Closes the progress dialog opened by the track-info menu action before the result
              // dialog appears.
              removeDialog(CANCELABLE_PROGRESS_DIALOG_ID);
              // Null and the shared empty instance, compared by identity, both mean no stream
              // data: the title is the item's own and the stream section is hidden.
              if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              } else {
                lineSeparator = System.getProperty("line.separator");
                String value;
                // Any nonzero status is reported as online.
                boolean online = trackMetadata.status != 0;
                // Example: item "Station A" with song title "Blue" yields "Station A", two line
                // separators, then "Blue"; an empty song title leaves just "Station A".
                if (trackMetadata.getSongTitle().length() > 0) {
                  value = item.title + lineSeparator + lineSeparator +
                      trackMetadata.getSongTitle();
                } else {
                  value = item.title;
                }
                trackInfoTitle = value;
                // Five lines in order: online status, current and unique listeners, peak
                // listeners, maximum listeners and bitrate.
                StringBuilder shoutcastBuilder = new StringBuilder();
                shoutcastBuilder
                    .append(getString(online ? R.string.metadata_status_online :
                        R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                        trackMetadata.currentListeners, trackMetadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                        trackMetadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                        trackMetadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                trackInfoShoutcast = shoutcastBuilder.toString();
              }
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              // Scroll resets to 0 and showingTrackInfo is set before showDialog, because
              // onPrepareDialog only fills the view when that flag is set.
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(SHOW_TRACK_INFO_DIALOG_ID);
              // The analytics label depends on whether the item's URI differs from lastBadHtml.
              Analytics.trackEvent("Audio", "Show Track Info", isNewLastBadHtml(item.uri) ?
                  "Valid 7.html" : "Invalid 7.html");
            }
          };
      handler.post(trackRunnable);
    }
  }

  /**
   * Sets the shuffle state and updates the UI
   *
   * @param mode to use
   * @param messageText to show as a Toast or an empty string or null if a
   *   Toast is not to be shown
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
    // The mode is applied to this screen's playlist and to the service's playlist, persisted under
    // PLAYLIST_MODE, and getShuffleMode reads it back from there.
    Playlist currentPlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    // When the service holds the very playlist shuffled just above, hasSameOrder holds and it is
    // not shuffled a second time.
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Shuffle the service's playlist unless it already matches ours
        if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    // commit writes synchronously, so the mode is stored before the toast appears or any later
    // getShuffleMode call.
    SharedPreferences preferences = Audio179536.this.getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (messageText != null && messageText.length() > 0) {
      showToast(messageText);
    }
  }

  /**
   * Updates the status of the shuffle button
   *
   * @param mode to use
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // SHUFFLE only retints the existing drawable, while the other modes also reset it to the plain
    // shuffle icon.
    ImageButton shuffleButton;
    shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        // Example: after turning shuffle on, the button takes activeColor; after turning it off,
        // inactiveColor.
        case SHUFFLE: {
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the repeat state and updates the UI
   *
   * @param mode to use
   * @param messageText to show as a Toast or an empty string or null if a
   *   Toast is not to be shown
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
    // The service gets the mode through its setter and this screen's playlist through its field;
    // both then match the value persisted below.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = Audio179536.this.getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (messageText != null && messageText.length() > 0) {
      showToast(messageText);
    }
  }

  /**
   * Updates the status of the repeat button
   *
   * @param mode to use
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
    // drawable, tinted active and inactive respectively.
    ImageView repeatButton;
    repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
              R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF: {
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * OK and Cancel share one click listener that tells them apart by the button code; the cancel
   * listener covers back presses and touches outside.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Updates the play and pause buttons
   *
   * @param active is true if the player is active
   */
  private void updatePlayButtons(boolean active) {
    // The pause button shows only when the player is active and playing this screen's playlist;
    // otherwise play shows. Example: a Playing broadcast for another playlist never reaches here,
    // but refreshPlayerUi with another playlist passes false.
    if (active && isPlayingThisPlaylist()) {
      int pauseVisibility;
      int playVisibility;
      playVisibility = View.GONE;
      pauseVisibility = View.VISIBLE;
      if (playButton == null) {
        playButton = (ImageButton) this.findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(playVisibility);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(pauseVisibility);
      }
    } else {
      int pauseVisibility;
      int playVisibility;
      playVisibility = View.VISIBLE;
      pauseVisibility = View.GONE;
      if (playButton == null) {
        playButton = (ImageButton) this.findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(playVisibility);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(pauseVisibility);
      }
    }
  }

  // True if the cached file for the given cache entry exists
  private boolean cachedFileExists(String fileName) {
    // False for no cache service or an empty name; otherwise the service resolves the name to a
    // path and the file is checked on disk. CacheSyncTask calls this from its background thread.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Checks whether the response differs from the one we already processed
   *
   * @param payload of the response
   *
   * @return true if the payload is different from {@link #lastBadHtml}
   */
  private boolean isNewLastBadHtml(String payload) {
    // A null payload counts as not new. Example: with lastBadHtml "a", payload "b" is new and
    // payload "a" is not.
    boolean newValue = false;
    if (payload != null && !payload.equals(lastBadHtml)) {
      newValue = true;
    }
    return newValue;
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    int stringId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(stringId);
  }

  /**
   * Checks the external storage permission and sets the sound if it is granted;
   * otherwise asks for the permission
   *
   * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
   * @param trackIndex Index of the clicked track in the playlist
   */
  private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
    // Stores the request first because the permission prompt is asynchronous;
    // onRequestPermissionsResult maps codes 1, 2 and 3 back to the sound type and reads the track
    // from pendingRingtoneType.
    pendingRingtoneRequest = requestCode;
    pendingRingtoneType = trackIndex;
    // Already granted: the sound is set straight away and the pending request cleared.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system advises an explanation, a confirm dialog comes first and the request is
      // made only if the user taps OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from the field at click time, which still holds the
                    // requestCode stored above.
                    ActivityCompat.requestPermissions(Audio179536.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Permission refused, so the sound is not set
                    pendingRingtoneRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneRequest = -1;
                pendingRingtoneType = -1;
              }
            }
        );
      } else {
        // Without a rationale the permission is requested at once, using the sound type code as
        // the request code.
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets nothing but
      // still clears the pending request below.
      switch (requestCode) {
        case 1: {
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRingtoneRequest = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Starts a background service that sets a track as the ringtone, alarm sound,
   * or notification sound.
   *
   * @param trackIndex The index of the track in the playlist
   * @param soundType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
   */
  private void setItemAsSound(int trackIndex, int soundType) {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
    // for ringtones a phone-capable device; each failure shows its own toast.
    if (isExternalStorageAvailable()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        // An invalid index leaves item null, which reports that the selected item could not be
        // retrieved.
        if (item != null) {
          // Live streams can't be used as sounds
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist folder and the sound type are handed to SetRingtoneService,
            // which does the work outside this activity.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE",
                soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message;
      message = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeLabel(soundType));
      Toast.makeText(this,
          message,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Broadcast receiver for ringtone setting service results
   */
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
   * Builds share text as title, then album, artist and year in parentheses, then the URL. Example:
   * title "Song", album "A", no artist, year "1999" with a URL gives "Song (A, 1999) " followed by
   * the URI.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one of album, artist or year is non-empty.
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // The URI is appended only when hasUrl reports one, separated by a space.
        if (item.hasUrl()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        text = title;
      } else {
        // Without a title the text is just the URI, or empty when there is none.
        String internetPath = item.uri;
        if (internetPath != null && internetPath.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to format, even when text is empty or item is
    // null.
    return getString(R.string.listening_to, text);
  }

  /**
   * Updates the player control colors
   *
   * @param themeColor color to use, or -1 to derive it from the toolbar theme
   */
  private void applyThemeColor(int themeColor) {
    // With -1 the active color comes from the text color of the toolbar theme; if the theme
    // attribute does not resolve, activeColor keeps its current value.
    if (themeColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, themeId);
        activeColor = ThemeUtils.getTextColor(themeContext);
      }
    } else {
      activeColor = themeColor;
    }
    // The inactive color starts as the active one and is replaced by the theme's secondary color
    // when the toolbar theme resolves.
    inactiveColor = activeColor;

    // The toolbar theme is resolved again here because this part also runs when an explicit color
    // was given.
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themeContext = ThemeUtils.getThemedContext(this, themeId);
      inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
    }
    // Play, pause, previous, next, title and time views get the active color.
    ImageView playIcon;
    playIcon = (ImageView) this.findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon;
    pauseIcon = (ImageView) this.findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView currentTime = (TextView) this.findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat are tinted inactive here regardless of mode; updateShuffleIcon and
    // updateRepeatIcon later apply the mode's tint.
    ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) this.findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * The text goes to statusText even when the view cannot be found, so the saved state and
   * placeholder checks still see it.
   */
  private void setTrackTitle(String statusText) {
    Audio179536.this.statusText = statusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) Audio179536.this.findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * If the menu does not exist yet, refreshSpinning remembers the request and onCreateOptionsMenu
   * calls this again once refreshMenuItem is set.
   */
  private void showRefreshProgress() {
    refreshSpinning = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
  }

  /**
   * The spinning flag is cleared even without a menu item, so a later menu creation does not show
   * it.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Creates the adapter the first time and afterwards swaps the playlist in; then restores the
   * saved list position and, with a bound service, runs pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter receives this activity as context and as both listeners, plus the row layout.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio179536));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        // Updates the list without changing the scroll position
        adapter.setPlaylist(playlist);
      }
    }
    // Restore placement on the list
    SharedPreferences preferences = Audio179536.this.getPreferences(Context.MODE_PRIVATE);
    // Scrolls to the index savePosition stored, defaulting to the top.
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Without a service or playlist autoplay waits; onServiceConnected repeats the same checks
    // once the service binds.
    if (playlist != null && audioService != null) {
      // Autoplay applies only when the service is stopped, or paused on another playlist, so a
      // track the service is already playing here is not restarted.
      if (autoPlayTrack >= 0) {
        final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = AUTO_PLAY_TRACK_OMITTED;
      } else if (Audio179536.this.autoPlayPending) {
        // Same rule for the first-track autoplay.
        final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
          playTrack(0);
        }
      } else {
        // With no autoplay request pending there is nothing left to do.
        return;
      }
      // Cleared whichever autoplay branch ran.
      Audio179536.this.autoPlayPending = false;
    }
  }

  /**
   * Empty or null text shows nothing; the Toast is created lazily on first use and reused
   * afterwards.
   */
  private void showToast(String messageText) {
    if (messageText != null && messageText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio179536.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(messageText);
        toast.show();
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Play hands this screen's playlist to the service and starts it at the current index, or 0
    // without a playlist; pause and stop only send actions to a service that is already bound.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is handed over first so the service plays the list this screen shows,
          // even if it held another.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          // The track index extra tells the service where to start.
          intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ?
              playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          String eventName = Audio179536.getEventName();
          String tag = getString(R.string.Audio179536_activity_title);
          Analytics.trackEvent(
              "Audio", "Play", "Audio179536");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next are sent to it; otherwise only
        // this screen's current index moves and the rows redraw.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        } else if (playlist != null) {
          // Moves the local selection without touching the service.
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
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        } else if (playlist != null) {
          // Advanced as a manual step.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes and confirms with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              Audio179536.this.getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              Audio179536.this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                Audio179536.this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                Audio179536.this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF,
                Audio179536.this.getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Item id -1 is left to the superclass; any other id is a playlist index set by the menu code.
    int id = menuItem.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(menuItem);
    }
    // The group id selects the action; unknown groups fall to the superclass at the end.
    int groupId = menuItem.getGroupId();
    // Only the pending item is stored and the progress dialog shown; onPrepareDialog starts the
    // lookup for that item.
    if (groupId == 6) {
      // Track info: the progress dialog starts the retrieval
      if (playlist != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null) {
          item.type.isLiveStream();
          pendingItem = item;
          showDialog(CANCELABLE_PROGRESS_DIALOG_ID);
        }
      }
      return true;
    }
    // Groups 1 to 3 need two grants: writing system settings first, then storage, before
    // setItemAsSound runs.
    switch (groupId) {
      case 1: {
        if (ringtoneAllowed) {
          // With settings already writable, the storage check runs next; otherwise the user is
          // sent to the settings screen first.
          if (canWriteSettings()) {
            this.checkStoragePermissionThenSet(1, id);
          } else {
            this.requestWriteSettingsPermission(1, id);
          }
        }
        break;
      }
      case 2: {
        if (Audio179536.this.notificationAllowed) {
          if (canWriteSettings()) {
            this.checkStoragePermissionThenSet(2, id);
          } else {
            this.requestWriteSettingsPermission(2, id);
          }
        }
        break;
      }
      case 3: {
        if (Audio179536.this.alarmAllowed) {
          if (canWriteSettings()) {
            this.checkStoragePermissionThenSet(3, id);
          } else {
            this.requestWriteSettingsPermission(3, id);
          }
        }
        break;
      }
      case 4: {
        // Shares the item's description as plain text through the system chooser flow of
        // ACTION_SEND.
        if (shareAllowed) {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
              // describeTrack wraps the text in the listening_to format.
              String subject = describeTrack(item);
              if (subject.length() == 0) {
                subject = getString(R.string.listening_to,
                    TrackLabels.getLabel(this, selectedTrack));
              }
              Intent sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
              this.startActivity(sharingIntent);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case 11: {
        // Download the track and play it when it is cached
        if (playlist != null) {
          // Only downloadable items that are not live streams are cached.
          AudioItem item = playlist.getItem(id);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // A fresh request code from IdGenerator keeps this PendingIntent separate from others
            // with equal intents, which Android would otherwise reuse.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            // The play intent names the track, the playlist id, the manager's action prefix and
            // the title, so playback can start once the download completes.
            Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                Audio179536_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
            }
            // A second PendingIntent lets the receiver reload this screen's saved playlist through
            // the playlist manager.
            Intent loadIntent = Audio179536_PlaylistManager.createLoadIntent(this,
                "Audio179536_playlist.json");
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            // Both PendingIntents are immutable, so the cache service can fire them but not change
            // their extras.
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            // Without a PendingIntent there is nothing to start after the download, so the action
            // stops with an error toast.
            if (service == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise a DOWNLOAD intent carries the
            // same URI, autoplay flag and PendingIntent.
            if (cacheService != null) {
              cacheService.download(item.uri, false, true, service);
            } else {
              // The application context is used, so the service start is not tied to this
              // activity.
              Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", service);
              this.startService(intent);
            }
            String eventName = Audio179536.getEventName();
            String tag = Audio179536.this.getString(R.string.Audio179536_activity_title);
            Analytics.trackEvent(
                "Audio", "Play", "Audio179536");
          }
        }
        break;
      }
      case 12: {
        // Live streams can't be cached
        if (playlist != null) {
          // Same download without autoplay.
          AudioItem item = playlist.getItem(id);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(item.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
              this.startService(intent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs a bound cache service; with none, the action does nothing.
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        // Both groups start the chosen track.
        playTrack(id);
        String eventName = Audio179536.getEventName();
        String tag = Audio179536.this.getString(R.string.Audio179536_activity_title);
        Analytics.trackEvent(
            "Audio", "Play", "Audio179536");
        break;
      }
      case 16: {
        // Pause and stop act only when the service holds this playlist and the row is its current
        // track.
        if (audioService != null && playlist != null) {
          boolean matching;
          matching = playlist.isSamePlaylist(audioService.getPlaylist());
          // Example: with track 2 current in a matching playlist, pausing row 2 sends the pause
          // action, while pausing row 3 does nothing.
          if (matching && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            this.startService(intent);
          }
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          boolean matching;
          matching = playlist.isSamePlaylist(audioService.getPlaylist());
          if (matching && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            this.startService(intent);
          }
        }
        break;
      }
      case 18: {
        if (audioService != null && playlist != null) {
          // Resets a track's progress: the current track is also seeked to the start, and the
          // cache records progress 0.
          boolean changed = false;
          boolean matching;
          matching = playlist.isSamePlaylist(audioService.getPlaylist());
          // The current track with a matching playlist also seeks to 0; changed is set even
          // without a cache service.
          if (matching && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(id), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            // For other tracks only the cached progress is reset, which needs the cache service.
            cacheService.updateProgress(playlist.getUri(id), 0);
            changed = true;
          }
          // The rows redraw only when something was reset.
          if (changed) {
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            // Deletes the cached copy directly, or through a DELETE intent to the cache service
            // when it is not bound.
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
              this.startService(intent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters: views are wired, then saved state restored, then the intent read, then the
    // playlist loaded or built, and last the theme colors applied to the controls.
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setActivityTitle(R.string.Audio179536_activity_title);

    // The control bar is inflated from a stub; with NO_ID the inflated root keeps whatever id the
    // layout gives it.
    ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.music_controls);
      controlsView.setInflatedId(View.NO_ID);
      // If inflation returns nothing the stub is hidden.
      if (controlsView.inflate() == null) {
        controlsView.setVisibility(View.GONE);
      }
    }

    // Every control routes taps to onClick; missing buttons are skipped.
    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btn;
    btn = (ImageButton) this.findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) this.findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    // The layout is expected to contain the list; every later recyclerView use relies on this.
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoRequested;
    // A restored pendingItem means a lookup was running, so it counts as a track-info request even
    // if the dialog was not yet showing.
    if (savedInstanceState != null) {
      trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = trackInfoRequested;

      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
      // Parcelable restore of the item whose info was being fetched.
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingItem != null) {
        trackInfoRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      // The saved title text is shown at once, before any service binds.
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        Audio179536.this.setTrackTitle(statusText);
      }
      // The refresh spinner state and refresh item presence come back so onCreateOptionsMenu can
      // show them.
      refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      needsRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_EXPECTED_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoRequested = false;
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // Missing extra gives AUTO_PLAY_TRACK_OMITTED, so no autoplay.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, AUTO_PLAY_TRACK_OMITTED);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Only an intent index requests autoplay here; first-track autoplay stays off.
    autoPlayPending = false;
    // When the manager is idle the playlist is loaded or built now; when it is already loading or
    // expanding, this screen waits for its broadcast.
    if (! Audio179536_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is worked out from the track type and file resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio179536_track_types, R.array.Audio179536_track_files);
      // Expandable playlists come from the saved JSON through the manager, and the refresh item is
      // enabled.
      if (playlistExpandable) {
        needsRefresh = true;
        // Accept a saved playlist of any age while track info is being shown
        loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Static playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Static lists are built directly from resource arrays with the persisted shuffle and
        // repeat modes and shown at once.
        expander.path = "Audio179536/playlist_638277_531164_179536";
        Playlist.PlaylistExpander playlistExpander = expander
            .fromResources(this,
                R.array.Audio179536_track_files,
                R.array.Audio179536_track_titles,
                R.array.Audio179536_track_descriptions,
                R.array.Audio179536_track_types);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // build produces the playlist this screen shows.
        playlist = playlistExpander.build();
        this.refreshList();
      }
    } else {
      // After recreation playlistExpandable and needsRefresh were restored from the bundle, so
      // they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        needsRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio179536_track_types, R.array.Audio179536_track_files);
      }
      // Shows the spinner when an expansion is already under way.
      if (Audio179536_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the content ad into its layout slot.
    AdLoader.loadAd(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);

    // Records the display rotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 derives the control colors from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it; OK
    // and cancel both clear showingTrackInfo.
    switch (id) {
      case SHOW_TRACK_INFO_DIALOG_ID: {
        trackInfoView = LayoutInflater.from(this).
            inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Audio179536.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio179536.this.showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case CANCELABLE_PROGRESS_DIALOG_ID: {
        // An indeterminate progress dialog; cancelling it stops the running lookup and clears the
        // pending item.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Nothing is cancelled when no task is running.
            if (Audio179536.this.infoTask != null) {
              Audio179536.this.infoTask.cancel(true);
              Audio179536.this.infoTask = null;
              Audio179536.this.pendingItem = null;
              removeDialog(CANCELABLE_PROGRESS_DIALOG_ID);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section with empty text has its heading, rule and text hidden; with text they are shown
    // and filled.
    if (id == SHOW_TRACK_INFO_DIALOG_ID) {
      // Filled only while showingTrackInfo is set and the view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View labelView;
        View lineView;
        // An empty title shows a placeholder instead.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String titleText;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText = trackInfoTitle;
          } else {
            titleText = getString(R.string.track_has_no_title);
          }
          textView.setText(titleText);
        }

        // Artist, album, year, stream and description follow the same show-or-hide pattern.
        labelView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the scroll position after the text is set
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == CANCELABLE_PROGRESS_DIALOG_ID) {
      // Start retrieving the track info for the pending item
      AudioItem item = this.pendingItem;
      // Preparing the progress dialog starts the lookup: a stream URI not equal to lastBadHtml
      // gets a metadata task; an equal one shows the dialog with empty stream data; assets and
      // remote files get their own tasks.
      if (item != null) {
        // Live streams go to the stream-metadata path.
        if (item.type.isLiveStream()) {
          if (isNewLastBadHtml(item.uri)) {
            this.pendingItem = item;
            Audio179536ItemListener listener = new Audio179536ItemListener(this, item);
            MetadataTask task = new MetadataTask(listener);
            infoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          // Same URI as lastBadHtml: the dialog opens with empty stream data and no request is
          // made.
          showTrackInfo(item, TrackMetadata2.empty());
          return;
        }
        // Files use a metadata listener instead of the stream listener.
        this.pendingItem = item;
        Audio179536MetadataListener callback = new Audio179536MetadataListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          infoTask = assetTask;
          try {
            String assetPath = item.uri;
            String audioDirectory = playlist != null ? playlist.folder : null;
            // Example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3"; a null or empty folder
            // gives "t1.mp3".
            String fullPath = audioDirectory != null && !"".equals(audioDirectory)
                ? audioDirectory + "/" + assetPath : assetPath;
            // openFd throws IOException for a missing or compressed asset, handled below.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
            return;
          } catch (IOException e) {
            // On failure the lookup is cleared and an error task is posted to the UI thread.
            e.printStackTrace();
            infoTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new MetadataErrorTask(this, item));
            }
            return;
          }
        }
        // Items that are neither streams nor assets are read remotely by URI.
        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
        infoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }
      // No pending item: an error task is posted and the failure recorded in analytics.
      if (handler != null) {
        handler.post(new UnableToInfoTask(this));
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    Playlist.ShuffleMode shuffleMode;
    // Checks the shuffle submenu entry that matches the persisted mode.
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu;
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        shuffleMode = getShuffleMode();
        menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    // Checks the repeat submenu entry; OFF and unknown modes map to the off entry.
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu;
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode;
        repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }
          case OFF:
          default: {
            break;
          }
        }
        menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem item;
    // The share item is shown as an action with its icon, or removed.
    if (showShareAction) {
      item = menu.findItem(R.id.share);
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
    // The refresh item is kept only when the playlist can be refreshed; a spinner requested before
    // the menu existed is shown now.
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    } else {
      // With no refresh item, showRefreshProgress only records the flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Menu creation is finished by the superclass through its own createOptionsMenu.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy() {
    // The running lookup is cancelled so it does not deliver results to a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    // Dropping the service reference ends this activity's use of it.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled decides whether the superclass is also asked; returning false lets the system
    // continue.
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      case R.id.share: {
        String title = "";
        // Share prefers the service's now-playing text and current URI, then this playlist's
        // current item, then a label for selectedTrack.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasUrl()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // describeTrack wraps the item's details in the listening_to format.
          AudioItem currentItem = playlist.getCurrentItem();
          title = describeTrack(currentItem);
        }
        // Nothing came from the service or playlist, so the fallback label is used.
        if (title.length() == 0) {
          title = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
        this.startActivity(sharingIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // Sends stop only to a bound service, but the item counts as handled either way.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      // Sets the mode without a toast.
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        this.setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat changes need a playlist; without one the selection goes to the superclass.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before expanding so refreshList can restore it when the new
        // list arrives.
        savePosition();
        expandPlaylist();
        String eventName = Audio179536.getEventName();
        String tag = this.getString(R.string.Audio179536_activity_title);
        Analytics.trackEvent(
            "Audio", "Refresh", "Audio179536");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }
      default: {
        break;
      }
    }
    // Unhandled items are passed to the superclass, whose answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      } else {
        return false;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on every pause keeps the list position and current track.
    this.savePosition();
    // Cleared here and set again only when the system asks to retain this instance for a
    // configuration change.
    retained = false;
  }

  private boolean isExternalStorageAvailable() {
    // Only a mounted external storage counts as available.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    // Codes 1 to 3 match the sound type requests; an empty grantResults, as after an interrupted
    // request, sets nothing.
    switch (requestCode) {
      case 1: {
        // On a grant the stored track is set as the matching sound.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio179536.this.setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio179536.this.setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio179536.this.setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared for every result, including codes handled by the superclass.
    pendingRingtoneRequest = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists check the manager on return from the background.
    if (playlistExpandable) {
      AdLoader.refresh();
      // EXPANDED reruns the expansion and SAVED reloads the saved playlist with a one-day limit;
      // other statuses leave the list as it is.
      PlaylistStatus status = Audio179536_PlaylistManager.getStatus(this);
      // Check for playlist expanded or saved in the background
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    // Marks that this instance is kept across the configuration change.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves position on playlist
   */
  private void savePosition() {
    // Stores the first fully visible row, the player state and the current index in this
    // activity's preferences.
    if (layoutManager != null) {
      SharedPreferences preferences;
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // If no item is completely visible, we get -1; convert to 0
      if (listIndex == -1) {
        listIndex = 0;
      }
      // Activity preferences here, while the shuffle and repeat modes live in getPrefs.
      preferences = Audio179536.this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Player state and current index are saved only when a playlist exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Every track-info field is saved so the dialog and any running lookup can resume after
    // recreation.
    super.onSaveInstanceState(outState);

    // The item is stored only while a lookup is in progress.
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
    }
    outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read live from the dialog; otherwise the stored value is left out.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
    outState.putBoolean(REFRESH_ACTION_EXPECTED_KEY, needsRefresh);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Brings the service's playlist in line with a newly loaded playlist
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands the new playlist to the service while keeping the playing track selected in it; a
    // service already playing a different playlist is left untouched.
    if (audioService != null && newPlaylist != null) {
      // With no service playlist the new list is handed over directly.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Called before the service's playlist is compared.
        Playlist.prepare();
        // The caller has already set the field to newPlaylist, so this compares the service's list
        // with the new one.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // Different playlist identity: the service keeps its own and nothing is handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the playing track selected in the new playlist
          int playingTrack = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item matches the service's current item;
          // otherwise the item is searched in the new list, first by item, then by URI.
          if (playingTrack == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(playingTrack),
                  audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              // Example: the playing item now sits at position 5 of the new list, so playingTrack
              // becomes 5; if found by neither item nor URI, it stays -1.
              playingTrack = newPlaylist.indexOf(playingItem);
              if (playingTrack == -1) {
                playingTrack = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              playingTrack = -1;
            }
          }
          // An invalid index leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(playingTrack)) {
            newPlaylist.setCurrentIndex(playingTrack);
          }
        }
        // The new list takes over the service's player state.
        newPlaylist.playerState = audioService.getState();
      }
      // The service now plays the new list from position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED swap in the manager's playlist with the persisted modes; NOT_LOADED
      // starts an expansion; ERROR hides the spinner only for an expansion failure.
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Captured before the swap: a service with no playlist also counts as playing this one.
        boolean playingThisPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager holds the loaded playlist statically; null leaves the screen as it is.
        Playlist newerPlaylist = Audio179536_PlaylistManager.getCurrentPlaylist();
        if (newerPlaylist != null) {
          playlist = newerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced before the list redraws, so the rows show the current track.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is saved back.
          savePlaylist();
          // A service that was on this playlist is given the new object.
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          Audio179536.this.refreshPlayerUi();

          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (Audio179536.this.blinker != null) {
                Audio179536.this.blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist was loaded, so it is built anew.
        expandPlaylist();
      } else if ("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playingThisPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Same handling as LOADED, minus the save, since the expansion saves on its own.
        Playlist newPlaylist = Audio179536_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no playlist arrived.
        Audio179536.this.hideRefreshProgress();
      } else if ("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The failure kind arrives as a PlaylistStatus name; valueOf throws for an unknown name.
        String statusText = intent.getStringExtra(
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          boolean errorExpanding = false;
          // Only ERROR_EXPANDING ends the refresh spinner; load and save errors change nothing
          // here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              errorExpanding = true;
              break;
            }
            default: {
              break;
            }
          }
          if (errorExpanding) {
            Audio179536.this.hideRefreshProgress();
          }
        }
      }
    }
  }

  private void savePlaylist() {
    // Saves this screen's playlist to its JSON file through the manager.
    Intent intent = new Intent(
        "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.action.SAVE", null,
        this,
        Audio179536_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
        "Audio179536_playlist.json");
    // The manager saves the playlist it holds statically, so it is set before the service starts.
    Audio179536_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(),
        Audio179536_PlaylistManager.class);
    // The manager is seeded with a playlist carrying the path, source, modes and this class name;
    // the resource array ids tell it which tracks to expand into it.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio179536/playlist_638277_531164_179536";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // Set before the service starts, so the manager finds it.
    Audio179536_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio179536_track_files);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio179536_track_titles);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio179536_track_descriptions);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio179536_track_types);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
        "Audio179536_playlist.json");
    // The manager saves the result itself, which is why the EXPANDED case does not call
    // savePlaylist.
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // Spinner on until EXPANDED or an ERROR_EXPANDING broadcast arrives.
    showRefreshProgress();
  }

  @Override
  protected void onStart() {
    // Binds the player service with a START intent, binds the cache service, registers the three
    // receivers and refreshes the controls.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested blocks a second bind before the first connects; onStop clears both flags.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running.
      this.bindService(
            intent, playerConnection,
            Context.BIND_AUTO_CREATE);
    }
    // The cache service keeps the offline copies in its shared map, where playback finds them.
    if (!cacheBound) {
      // Binds only while unbound; cacheBound is set on connect and cleared on disconnect or
      // onStop.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, which onStop restores.
    if (audioReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // The filter covers the five player broadcasts handled by AudioServiceReceiver.
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter(
          "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev531164.app638277.Audio179536.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Shows the current state at once, before any broadcast arrives.
    this.refreshPlayerUi();
  }

  private SharedPreferences getPrefs() {
    // A fixed file name, unlike getPreferences, which is keyed by this activity's class.
    return Audio179536.this.getSharedPreferences(
        "com.mivorio.dev531164.app638277.AudioActivity",
        Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // With preferences available the stored name, or SEQUENTIAL by default, is used; the playlist
    // and service fallbacks apply only when getPrefs returns null.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs;
    String enumName;
    prefs = Audio179536.this.getPrefs();
    // valueOf throws if the stored name is not a ShuffleMode constant.
    if (prefs != null) {
      enumName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode =
        Playlist.ShuffleMode.valueOf(enumName);
    }
    // Fallback order: this playlist, then the service, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same scheme for repeat mode, defaulting to OFF.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs;
    String enumName;
    prefs = Audio179536.this.getPrefs();
    if (prefs != null) {
      enumName = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      repeatMode =
        Playlist.RepeatMode.valueOf(enumName);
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

  @Override
  protected void onStop() {
    // Saves the playlist if idle, cancels the sync task, unbinds both services, unregisters the
    // three receivers and resets cached views, blinker and spinner.
    super.onStop();

    // Save the playlist if it is expandable and the manager is idle
    if (playlistExpandable && !Audio179536_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancelled before the unbinding that follows.
    if (Audio179536.this.cacheSyncTask != null) {
      Audio179536.this.cacheSyncTask.cancel(true);
      Audio179536.this.cacheSyncTask = null;
    }
    // Unbinding clears bindRequested so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache service is unbound only while connected.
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
    // Nulled so onStart and the broadcasts look them up again.
    trackTitleView = null;
    seekBar = null;
    // Stops the pause blinking.
    if (blinker != null) {
      blinker.stop();
    }
    Audio179536.this.hideRefreshProgress();
  }

  /**
   * Applies the toolbar color to the player controls
   *
   * @param toolbarColor background color for the controls or -1 to leave it
   * @param themeColor theme color or -1 if there is no theme color
   */
  @Override
  protected final void applyColors(int toolbarColor, int themeColor) {
    // -1 keeps the current bar background; any other value colors the control row.
    if (toolbarColor != -1) {
      barColor = toolbarColor;
      LinearLayout controlsRow = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsRow != null) {
        controlsRow.setBackgroundColor(barColor);
      }
    }
    // Control colors follow the theme color, or the toolbar theme for -1.
    applyThemeColor(themeColor);
  }

  /**
   * Last background color applied to the control row.
   */
  private int barColor;

  @Override
  public final String[] getActivityClasses() {
    // Class names listed in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    // Type string used by the superclass.
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio179536_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Decided by the shared helper for this activity.
    return themeHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    // The layout must hold the views looked up in onCreate.
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    // After the superclass loads its ads, the content ad slot is loaded as well.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Called when the user clicks an item within the {@link RecyclerView}.
   *
   * @param position of the item in the list.
   */
  @Override
  public final void onItemClick(int position) {
    // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
    if (position < 0) {
      return;
    }
    // Starts the tapped track.
    playTrack(position);
    String eventName = Audio179536.getEventName();
    String tag = this.getString(R.string.Audio179536_activity_title);
    Analytics.trackEvent(
        "Audio", "Play", "Audio179536");
  }

  /**
   * Plays a track
   */
  private void playTrack(int trackIndex) {
    // Sets the current index, then, given an item and a service, hands over the playlist and
    // starts playback at that index.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem audioItem = null;
    // The item is read from the adapter, which shows the same playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    // Without an item or a service nothing plays, but the index has already moved.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
      Audio179536.this.startService(intent);
      // Nulled so refreshPlayerUi looks it up again and replaces the title with the now-playing
      // text.
      trackTitleView = null;

      // When not yet bound, it binds with the play intent and returns; onServiceConnected
      // refreshes the controls.
      if (! serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // Already bound: refresh at once.
      refreshPlayerUi();
    }
  }

  /**
   * Returns true if the audio service is using the playlist we manage
   */
  private boolean isPlayingThisPlaylist() {
    boolean sameAsService;
    // True only with a service and playlist where the playlist matches the service's.
    sameAsService = audioService != null &&
         ((playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())));
    return sameAsService;
  }

  private void refreshPlayerUi() {
    int audioTotalDuration;
    int audioCurrentPosition;

    // Looked up each time, since onStop nulls it; without the view nothing is updated.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      // No service, or another playlist: the controls reset to idle and show the no-track text.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showStatusLabel();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      seekBar.setEnabled(true);
      // With a track, the seek bar range is the duration and the times and title are shown.
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when the view was not cached, no text exists or it shows the
        // placeholder, so error messages from the ERROR broadcast stay.
        if (trackTitleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        audioCurrentPosition = audioService.getPosition();
        String audioCurrentPositionString;
        // -1 means no position, shown as 0:00.
        if (audioCurrentPosition != -1) {
          seekBar.setProgress(audioCurrentPosition);
          audioCurrentPositionString = TimeFormatter.format(audioCurrentPosition);
        } else {
          seekBar.setProgress(0);
          audioCurrentPositionString = "0:00";
        }
        setCurrentTimeText(audioCurrentPositionString);
        audioTotalDuration = audioService.getDuration();
        if (audioTotalDuration != -1) {
          String audioTotalDurationString = TimeFormatter.format(audioTotalDuration);
          setTotalTimeText(audioTotalDurationString);
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Start updating position periodically
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Seeks only for user drags and only when the service plays this playlist; the time label
      // follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          String timer;
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            timer = TimeFormatter.format(progress);
            setCurrentTimeText(timer);
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The play button state follows whether the service is playing.
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void setCurrentTimeText(String text) {
    // Looked up lazily and cached.
    if (currentTimeView == null) {
      currentTimeView = (TextView) Audio179536.this.findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void showStatusLabel() {
    // Stops blinking and shows the time only after the view has been looked up.
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
          totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen
    if (requestCode == 50) {
      // On return from the settings screen: with settings now writable, the stored request
      // continues with the storage check; otherwise it is dropped.
      if (canWriteSettings()) {
        if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
          this.checkStoragePermissionThenSet(pendingRingtoneRequest, pendingRingtoneType);
        }
      } else {
        // Permission refused, so the sound is not set
        pendingRingtoneRequest = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files
   * and the player state
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Reconciles cache states with files on disk and with the player; the activity field must be
     * set before execute, and the result is a Boolean telling whether anything changed.
     */
    Audio179536 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Needs a playlist and a bound cache service; otherwise it reports no change.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        // With a service, player states are synced as well; without one only the cached flags are
        // checked.
        if (activity.audioService != null) {
          boolean playingThisPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist a placeholder item is used, and the isCurrent
          // checks also require playingThisPlaylist.
          AudioItem current = playingThisPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked on each pass, so cancelling in onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem entry = activity.playlist.getItem(i);
            if (entry != null) {
              String uri = entry.uri;
              boolean isCurrent = entry.matches(current);
              // Only items known to the cache service are reconciled.
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);
                // A cached flag stays only while caching is enabled and the file exists; otherwise
                // it is cleared.
                if (cached.cached) {
                  if (!(cacheEnabled && activity.cachedFileExists(cached.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded but not flagged: flagged when the file exists and caching is on,
                  // otherwise reset to NONE.
                  if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // The state is read from the CacheItem fetched before any flag change in this
                // pass.
                CacheItem.CacheState state = cached.state;
                // Queued items start downloading only with auto-download on, and only if
                // downloadable and not a live stream.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                    activity.cacheService.downloadFile(entry.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  // A playing or streaming state on any track other than the player's current one
                  // is set to STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING, PLAYING or PAUSED from the player.
              if (playingThisPlaylist && isCurrent) {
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
                  // A stopped player leaves the current track's state as it is.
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
          // Without a player only the cached flags are reconciled, following the same rules.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem entry = activity.playlist.getItem(i);
            if (entry != null) {
              String uri = entry.uri;
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);
                // Example: a flagged item whose file still exists with caching on is skipped; if
                // the file is gone, the flag is cleared and changed set.
                if (cached.cached) {
                  if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  // Unflagged items in any state other than DOWNLOADED are skipped.
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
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
      // Boxed so it can be returned through the untyped AsyncTask.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread; the rows redraw only when the task was not cancelled and something
      // changed.
      Boolean changed = (Boolean) result;
      // recyclerView is checked because the activity may have gone away during the sync.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
