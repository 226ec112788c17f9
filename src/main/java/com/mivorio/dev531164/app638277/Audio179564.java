/*
 * Runs a playlist screen for audio tracks: it shows the list, play/pause/seek controls, shuffle
 * and repeat modes, track-info dialogs and ringtone, share and download actions for each row.
 * Playback runs in a bound AudioService, and offline copies live in a bound AudioCacheService.
 * Loading, expanding and saving the playlist go through Audio179564_PlaylistManager, by service
 * intents and its static current playlist. Results come back as local broadcasts to three
 * receivers that onStart registers and onStop unregisters. The activity keeps its own `playlist`
 * and compares it with `audioService.getPlaylist()` through isPlayingPlaylist(). Controls and
 * broadcasts only touch the player while both lists name the same playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. That is why `this` is passed three times when the
 * adapter is built in refreshList.
 */
public class Audio179564 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean initialized = true;
  /**
   * Static, so every instance of this activity shares one helper; shouldShowAds is its only use
   * here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  private int controlsColor;
  int currentTrack = -1;
  /**
   * These two fields carry a ringtone, notification or alarm request across the permission dialog
   * or the system settings screen. Codes 1, 2 and 3 map to the three RingtoneManager types, and -1
   * in either field means nothing is pending. Every branch that ends a request, whether granted,
   * refused or cancelled, puts both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private LocalBroadcastManager broadcastManager;
  private Toast toast = null;
  /**
   * Both tint values keep this initial value until applyThemeColors replaces them. When no color
   * is supplied and there is no toolbar theme, accentColor keeps whatever it held before.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;

  // Context menu options
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;

  // Playlist stuff
  private boolean playlistExpandable;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when startRefresh runs before the options menu exists. onCreateOptionsMenu replays
   * startRefresh once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true only on
   * the expandable-playlist path.
   */
  private boolean needRefreshAction;
  /**
   * When true, the next service connection or refreshList with a service present starts track 0.
   * onCreate clears it, so only code that sets it later can trigger that start.
   */
  private boolean pendingRefresh;
  /**
   * The activity's own copy of the list. After a service connection it may become the very
   * instance the service holds (see onServiceConnected), so changes to its index and modes then
   * reach the player too.
   */
  private Playlist playlist;
  /**
   * Cancelled and dropped in onStop, so a background pass never outlives the visible activity.
   */
  private CacheSyncTask saverTask;

  // Service stuff
  private AudioService audioService;
  /**
   * bindPending covers the gap between calling bindService and onServiceConnected, so onStart and
   * playTrack do not issue a second bind for the same connection.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private AudioServiceReceiver audioServiceReceiver;
  private CacheBinding cacheBinding;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  // Control stuff
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean blinkOn = false;
  /**
   * Last text passed to setTrackTitle, even when the title view was missing. Several places
   * compare it with the no_track string to decide whether a real title is showing. It is saved and
   * restored across recreation.
   */
  private String statusText;

  // Track info handling
  private View trackInfoView;
  /**
   * True from the moment updateTrackInfo has data until the info dialog is dismissed or cancelled.
   * It is saved as "ShowingTrackInfo", and onCreate uses it to choose the playlist load age.
   */
  boolean trackInfoReady;
  /**
   * These six strings feed the rows of the track-info dialog. onSaveInstanceState and onCreate
   * pair them with the same keys, for example trackInfoGenre under "TrackInfoYear" and
   * trackInfoLocation under "TrackInfoDescription".
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoGenre;
  String trackInfoCurrentLocation;
  String trackInfoLocation;
  TrackInfoTask infoTask;
  /**
   * The item whose info is being fetched. It is set before dialog 3 is shown, because
   * onPrepareDialog reads it to start the lookup. It is cleared when the lookup ends, fails or is
   * cancelled, and saved as a parcelable so a recreated activity resumes the lookup.
   */
  AudioItem pendingItem;
  /**
   * Volatile so that a write from a lookup callback on another thread is seen by isNewHtml on the
   * UI thread.
   */
  volatile String lastBadHtml;
  int trackInfoScrollY;

  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
   * onServiceConnected or refreshList, whichever first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private int rotation = -1;
  private boolean retaining;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Created with the activity on the main thread, so every runnable posted through it runs on the
   * UI thread. updateTrackInfo and the lookup error paths rely on that.
   */
  private final Handler handler = new Handler();

  /**
   * On connect, the service and the activity's list are reconciled. If the service holds no list
   * or an empty one, it gets ours. If it holds the same playlist, ours is replaced by its instance
   * so both share one current index and player state, and the adapter is pointed at it. Autoplay
   * or a pending refresh then starts a track, and the mode icons are redrawn from stored
   * preferences.
   */
  private ServiceConnection trackServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder hands out the service through a reference whose get() can yield null. The null
      // checks that follow allow for that, and serviceBound is still set.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      // Runs before the playlist sync below. If the lists differ at this moment, the controls show
      // the idle state until a later refresh.
      refreshControls();
      if (audioService != null && isPlayingPlaylist())
      {
        if (audioService.getState() == AudioService.PlayerState.Paused)
        {
          startBlinking();
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist current = audioService.getPlaylist();
        if (current == null || current.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(current))
        {
          playlist = current;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(current);
        }
        // Autoplay starts only when the player is stopped, or paused on another playlist. For
        // example, with autoPlayTrack = 2 and the service paused on this same playlist, nothing
        // starts and the paused track is kept. Either way the request is consumed.
        if (autoPlayTrack >= 0)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingRefresh = false;
        }
        else if (pendingRefresh)
        {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value, so later code can still call
      // into a service that is gone.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The cache file is switched before the load request, so the load reads
      // "Audio179564_cache.dat" into the file set by switchFile.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestLoad("Audio179564_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Each run flips the current-time text between visible and invisible. Blinking marks the paused
   * state; stopBlinking makes the text visible again.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Moves the seek bar and elapsed time to the player position, then posts itself again after 1000
   * ms only while the service reports playing. A pause or stop therefore ends the loop at the next
   * tick. A position of -1 sets the bar to -1 and shows "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null || seekBar == null)
      {
        return;
      }

      int position = audioService.getPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Builds the string "audio_event" from a lowercased prefix.
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The view is looked up on first use and cached. onStop does not clear it, so it survives
   * restarts as long as the layout is the same.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is recorded before the view lookup, so the text is kept even when the title view is
   * absent and can be restored from instance state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  /**
   * Moves the playlist to `index`, hands the playlist to the service and sends it the play action
   * with TRACK_INDEX. If the activity is not bound yet, it binds, and onServiceConnected refreshes
   * the controls; otherwise it refreshes them now. The item is read through the adapter, so
   * nothing happens when there is no adapter or the index gives no item. recycler must already be
   * set.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem item = adapter != null? adapter.getItem(index) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);

      startService(intent);

      // Dropping the cached title view makes refreshControls take the `titleView == null` branch
      // and take the service's now-playing text instead of keeping the old title.
      titleView = null;
      if (!serviceBound)
      {
        bindPending = true;
        bindService(intent, trackServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshControls();
      }
    }
  }

  /**
   * Redraws every control from the service. With no service, or with the service on another
   * playlist, the bar is disabled and zeroed, times read "0:00", the title becomes no_track and
   * blinking stops. Otherwise the bar range, position, times and title come from the current
   * track. The seek listener is set again on each call, replacing the previous one.
   */
  private void refreshControls()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null)
      return;

    if (audioService == null || !isPlayingPlaylist())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPause(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      seekBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when there is no cached view, nothing shown yet, or the
        // no_track placeholder. Any other text, such as an error message, is left in place.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        // A duration of -1 means unknown and shows "0:00"; the bar maximum above is still set from
        // getDuration().
        setTotalTime(duration != -1? TimeFormatter.format(duration) : "0:00");

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      // Only changes made by the user seek, and only while this activity's playlist is the one
      // playing. The time label still follows the drag when another playlist plays.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if (fromUser)
          {
            if (audioService != null)
            {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayPause(audioService.isPlaying());
    }
  }

  /**
   * The pause button shows only when `playing` is true and the service is on this playlist;
   * otherwise play shows. The two buttons are never both visible once both are found.
   */
  private void updatePlayPause(boolean playing)
  {
    boolean usePause = playing && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setVisibility(usePause? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setVisibility(usePause? View.VISIBLE : View.GONE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Visibility is restored only when the time view exists; the blinker is stopped in the same
   * step.
   */
  private void stopBlinking()
  {
    if (blinker != null)
    {
      if (currentTimeView != null)
      {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  /**
   * Every broadcast is dropped unless the service is on this activity's playlist, so another
   * list's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingPlaylist())
        return;

      if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
        intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the exact name of a PlayerState constant. valueOf throws for
        // null or for any other string.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
        switch (state)
        {
          case Playing:
            refreshControls();
            updatePlayPause(true);
            stopBlinking();
            break;

          // While preparing, the pause button already shows and the position resets to zero,
          // before any audio plays.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPause(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Paused:
            updatePlayPause(false);
            startBlinking();
            break;

          case Stopped:
            clearProgress();
            updatePlayPause(false);
            stopBlinking();
            // The title is blanked only when it holds something other than the no_track
            // placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // Rows are redrawn after any state change so the adapter can mark the playing row.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
        // An empty text falls back to no_track. When the player is stopped and a real title is
        // showing, the new text is replaced by an empty string so a stopped player shows no track
        // name.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track); // Show something if empty...
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
        {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
      {
        String errorText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
        if (errorText != null)
        {
          setTrackTitle(errorText);
        }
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
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
   * playlist with the stored shuffle and repeat modes. NOT_LOADED starts an expansion from
   * resources. An ERROR of kind ERROR_EXPANDING ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before `playlist` is replaced, so it compares the service's list with the old
        // local list. It is also true when the service has no list, so the new list is handed over
        // in that case as well.
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        Playlist current = Audio179564_PlaylistManager.getCurrentPlaylist();
        if (current != null)
        {
          playlist = current;
          // The stored modes override whatever modes the loaded list carried, so the user's last
          // choice wins.
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          setSyncedPlaylist(playlist);
          refreshList();
          updateModeIcons();
          // The loaded list, with those modes, is written straight back through the manager.
          savePlaylist();

          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // Controls are redrawn only on the LOADED path; on EXPANDED the refresh item's progress
          // is stopped instead.
          refreshControls();

          if (audioService != null && isPlayingPlaylist())
          {
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
              startBlinking();
            }
          }
        }
      }
      else if ("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be used, so the list is rebuilt from resources, which in turn ends
        // in PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      }
      else if ("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        Playlist current = Audio179564_PlaylistManager.getCurrentPlaylist();
        if (current != null)
        {
          playlist = current;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          setSyncedPlaylist(playlist);
          refreshList();
          updateModeIcons();

          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Runs even when the manager returned no playlist, so the progress indicator always ends.
        stopRefresh();
      }
      else if ("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf throws.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefresh();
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

  /**
   * Hands `newList` to the service and keeps the playing track selected in it. When the service's
   * list differs from the activity's `playlist` but is the same playlist, the index of the
   * service's current item is found in `newList`, by item and then by URI. For example, a track
   * playing at index 3 of the old list and found at index 5 of the new one gives the new list
   * current index 5. The player state is copied over, and with no service or a null list nothing
   * happens.
   */
  private void setSyncedPlaylist(Playlist newList)
  {
    if (audioService != null && newList != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // This compares with the field `playlist`, not `newList`. Both callers assign `playlist =
        // newList` first, so the two are the same list here.
        if (!current.isEqualTo(playlist))
        {
          // A different playlist on the service leaves the service untouched, because this return
          // skips setPlaylist below.
          if (!current.isSamePlaylist(newList))
            return;

          // Carry the currently playing track over into the new list
          int index = current.getCurrentIndex();
          // The stored index is kept when it still points at the playing item. Otherwise it is
          // searched for, and a missing item gives -1, which isValidIndex then rejects.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newList.indexOf(item);
              if (index == -1)
                index = newList.indexOfUri(item.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newList.isValidIndex(index))
            newList.setCurrentIndex(index);
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.startPosition = 0;
    }
  }

  /**
   * Sets the mode on the local list and on the service's list, reshuffling each when SHUFFLE is
   * chosen. Switching to SEQUENTIAL only changes the mode field and does not reorder. The mode is
   * then drawn, stored under "PLAYLIST_MODE" and, when feedback is non-empty, shown in a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist current = audioService != null? audioService.getPlaylist() : null;
    if (current != null)
    {
      current.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // When both lists share one order, the local shuffle above already covers it. Shuffling
        // again would reorder twice.
        boolean sameList = playlist != null && current.hasSameOrder(playlist);
        if (!sameList)
          current.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        // loadShuffleMode reads this key back. commit writes synchronously, so a following load
        // sees the new value.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0)
      showToast(feedback);
  }

  /**
   * The service gets the mode through its setter and the local list through its field. The mode is
   * stored under "REPEAT_MODE" for loadRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
  {
    if (audioService != null)
        audioService.setRepeatMode(mode);
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0)
      showToast(feedback);
  }

  /**
   * SEQUENTIAL and any other mode tint the shuffle icon with secondaryColor, and SHUFFLE tints it
   * with accentColor. SHUFFLE keeps whatever drawable the view already has.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF and unknown modes use the plain repeat icon with secondaryColor. ALL_TRACKS uses the same
   * icon with accentColor. ONE_TRACK swaps to the repeat-one icon with accentColor. The filter set
   * at the end decides the final tint for every case.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          indicator.setColorFilter(tint);
          color = accentColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF and must match a RepeatMode constant, or valueOf throws. The
   * list or service fallback only applies when getPrefs yields null.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences settings = getPrefs();

    Playlist.RepeatMode mode = settings != null? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    if (mode == null)
      mode = playlist != null? playlist.repeatMode : (audioService != null? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    return mode;
  }

  /**
   * Same as loadRepeatMode, for the shuffle key "PLAYLIST_MODE", with default SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences settings = getPrefs();

    Playlist.ShuffleMode mode = settings != null? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    if (mode == null)
      mode = playlist != null? playlist.shuffleMode : (audioService != null? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    return mode;
  }

  /**
   * Records the first fully visible row, with -1 for none becoming 0, in this activity's own
   * preferences. refreshList later reads it back as "listIndex" to restore scrolling. Player state
   * and current index are stored with it when a playlist exists. Without a layout manager nothing
   * is written.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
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
   * The manager's static current playlist is set before the SAVE intent starts, so the service
   * writes this list to "Audio179564_playlist.json".
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.action.SAVE", null, this, Audio179564_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179564_playlist.json");
    Audio179564_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * True only when both the service and a local list exist and they name the same playlist.
   * Controls, broadcasts and seeking are all gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    if (audioService == null || playlist == null)
    {
      return false;
    }
    Playlist current = audioService.getPlaylist();
    return playlist.isSamePlaylist(current);
  }

  /**
   * A cached copy counts only while the cache service is bound, the name is non-empty and the
   * resolved file exists on disk.
   */
  private boolean isCachedFileValid(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Builds share text. For title "Song", artist "Band" and no album or year, the name is "Song
   * (Band)". A URL item then gets " " and its URI appended. An item with no title uses its URI
   * alone, and a null item gives an empty name. The result is always passed through the
   * listening_to format string.
   */
  private String describeItem(AudioItem item)
  {
    String name = "";
    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        name = item.title;
        if (hasAlbum || hasArtist || hasYear)
        {
          name += " (";
          if (hasAlbum)
          {
            name += album;
            if (hasArtist)
              name += ", " + artist;
            if (hasYear)
              name += ", " + year;
          }
          else if (hasArtist)
          {
            name += artist;
            if (hasYear)
              name += ", " + year;
          }
          else if (hasYear)
          {
            name += year;
          }
          name += ")";
        }
        if (item.hasUrl())
        {
          if (name.length() > 0)
          name += " ";
          name += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        name = item.uri;
      }
    }
    return getString(R.string.listening_to, name);
  }

  /**
   * Builds the UI, restores saved state, reads the autoplay extra and obtains the playlist. On the
   * expandable path the list is loaded asynchronously; otherwise it is built from resource arrays
   * at once. If the manager is already busy, the method only mirrors its state. Colors are applied
   * last, once all views exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio179564_activity_title);

    // The controls stub is inflated with NO_ID, so the inflated layout keeps its own id and later
    // findViewById(R.id.music_controls) finds it.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null)
    {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null)
        controls.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The layout must contain the recycler; later code such as playTrack and refreshControls calls
    // it without a null check.
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    boolean gettingTrackInfo;
    // Restores what onSaveInstanceState wrote. A saved pendingItem means a lookup was running, so
    // gettingTrackInfo is forced true even if the dialog flag was false.
    if (savedInstanceState != null)
    {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoReady = gettingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null)
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
      trackInfoCurrentLocation = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoLocation = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when absent. Any value of 0 or more is kept until a service and a playlist are both
      // ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;
    // The playlist is started here only when the manager is idle. Otherwise its running load or
    // expansion will report through PlaylistManagerReceiver.
    if (!Audio179564_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio179564_track_types, R.array.Audio179564_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // The maximum age is 0 when track-info state is being restored, and otherwise 86400000 ms,
        // which is one day.
        long age = !trackInfoReady && !gettingTrackInfo? 86400000L : 0L;
        loadPlaylistFile(age);
      }
      else
      {
        // Non-expandable lists are built synchronously from the files, titles, descriptions and
        // types arrays, with the stored modes, and shown straight away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179564/playlist_638277_531164_179564";
        expander = expander.fromResources(this, R.array.Audio179564_track_files, R.array.Audio179564_track_titles, R.array.Audio179564_track_descriptions, R.array.Audio179564_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      // On a fresh launch the flags are computed here. After recreation the saved values restored
      // above are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio179564_track_types, R.array.Audio179564_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio179564_PlaylistManager.isExpanding(this))
        startRefresh();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 means no color was supplied, so the accent is taken from the toolbar theme when one is
    // set.
    applyThemeColors(-1);
  }

  /**
   * A background color of -1 leaves the controls background alone; any other value is stored and
   * painted on the controls layout.
   */
  @Override
  protected final void applyColors(int backgroundColor, int colorPrimary)
  {
    if (backgroundColor != -1)
    {
      controlsColor = backgroundColor;
      LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
      if (control != null)
        control.setBackgroundColor(controlsColor);
    }
    applyThemeColors(colorPrimary);
  }

  /**
   * Picks the accent color, either the given one or the toolbar theme's text color when -1 is
   * given. The secondary color starts equal to the accent and is replaced by the theme's secondary
   * color when a toolbar theme exists. Play, pause, prev, next and both time and title texts get
   * the accent, and the shuffle and repeat indicators get the secondary color.
   */
  private void applyThemeColors(int colorPrimary)
  {
    if (colorPrimary == -1)
    {
      // No color supplied, derive one from the toolbar theme if there is one
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = colorPrimary;
      }
    }
    else
    {
      accentColor = colorPrimary;
    }
    secondaryColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    play = (ImageView)findViewById(R.id.pause);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(accentColor);
    title = (TextView)findViewById(R.id.time_current);
    if (title != null)
      title.setTextColor(accentColor);

    play = (ImageView)findViewById(R.id.prev);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    play = (ImageView)findViewById(R.id.next);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    play = (ImageView)findViewById(R.id.indicator_shuffle);
    if (play != null)
      play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    play = (ImageView)findViewById(R.id.indicator_repeat);
    if (play != null)
      play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    title = (TextView)findViewById(R.id.time_total);
    if (title != null)
      title.setTextColor(accentColor);
  }

  /**
   * Puts an empty playlist shell with path, source, modes and class name into the manager, then
   * starts EXPAND with the same four resource arrays onCreate uses. It asks the manager to save to
   * "Audio179564_playlist.json" afterwards. The refresh progress starts here and ends in the
   * receiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179564_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio179564/playlist_638277_531164_179564";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio179564_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179564_track_files);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179564_track_titles);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179564_track_descriptions);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179564_track_types);

    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179564_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefresh();
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED falls back to
   * expandPlaylist.
   */
  private void loadPlaylistFile(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.action.LOAD", null, this, Audio179564_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179564_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view. When the menu is not built
   * yet, the request is remembered instead.
   */
  private void startRefresh()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      // The menu isn't ready yet, start the progress once it is
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even with no menu item, so a menu built later does not start progress for
   * a finished refresh.
   */
  private void stopRefresh()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Creates the adapter on first use, or repoints it at the current list. It scrolls to the saved
   * "listIndex" and then consumes a pending autoplay or refresh under the same stopped, or
   * paused-on-another-list, rule as onServiceConnected. With a service present but no autoplay and
   * no pending refresh, it returns early and pendingRefresh stays as it is.
   */
  private void refreshList()
  {
    if (recycler == null)
      return;

    if (recycler.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179564);
      recycler.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (pendingRefresh)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      pendingRefresh = false;
    }
  }

  /**
   * The seek bar is looked up again when onStop has cleared it, so the bar is zeroed even after a
   * restart.
   */
  private void clearProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * One Toast is kept and its text replaced, so quick repeated taps on shuffle or repeat update
   * one message instead of stacking several. Empty text shows nothing.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private boolean hasPhone()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
    // phone.
    boolean is_phone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return is_phone;
  }

  /**
   * Writing system settings needs a runtime grant only from API 23 (M); older releases always
   * allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * Remembers the request, then asks the user. OK opens the system write-settings screen for this
   * package with request code 50, and onActivityResult then continues with the storage permission.
   * Any other button or a cancel clears the pending request.
   */
  private void requestSettingsPermission(int rc, int itemIndex)
  {
    pendingRequestCode = rc;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            // Request the permission
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
            startActivityForResult(permissionIntent, 50);
            break;

          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    });
  }

  /**
   * With storage permission already granted, the ringtone is set at once and the pending request
   * cleared. Otherwise the system prompt is shown, preceded by an explanatory dialog when Android
   * advises a rationale. The result arrives in onRequestPermissionsResult under the same code, 1,
   * 2 or 3.
   */
  private void requestStoragePermission(int rc, int itemIndex)
  {
    pendingRequestCode = rc;
    pendingItemIndex = itemIndex;
    int doWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (doWrite != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission
                ActivityCompat.requestPermissions(Audio179564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rc);
      }
    }
    else
    {
      switch (rc)
      {
        case 1:
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * The same listener serves OK and Cancel; its `which` argument tells them apart, with
   * BUTTON_POSITIVE for OK.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
    alert.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    alert.create().show();
  }

  /**
   * Codes 1, 2 and 3 set the ringtone, notification sound or alarm only when the first result is a
   * grant. The pending request is cleared whatever the outcome, including codes passed on to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Checks run in order: external storage must be mounted, a playlist must exist, the index must
   * give an item, the item must not be a live stream, and a ringtone needs a phone. Only then does
   * SetRingtoneService get the item, the playlist folder and the type. Each failed check shows its
   * own long toast.
   */
  private void setRingtone(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String typeName(int type)
  {
    int resourceId;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * With shareAsAction, share is pinned to the action bar with its icon; otherwise it is removed.
   * The refresh item is captured only when needed, and a refresh requested earlier starts now that
   * it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefresh();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * The checked entries follow the stored modes, not the lists. Any shuffle mode other than
   * SEQUENTIAL checks "on", and unknown repeat modes check "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = loadShuffleMode();
        MenuItem checked = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null)
          checked.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = loadRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode)
        {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem checked = subMenu.findItem(id);
        if (checked != null)
          checked.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A running info lookup is cancelled so its result does not arrive for a destroyed activity.
   */
  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      // The scroll position is saved first so the refreshList that follows the expansion scrolls
      // back to the same rows.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        eventName();
        getString(R.string.Audio179564_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio179564");
        Analytics.trackEvent("Audio", "Refresh", null);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Repeat changes need a playlist; without one the item falls through to super.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;

      // The mode is applied, but `handled` stays false, so super.onOptionsItemSelected also
      // receives the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Share text comes from the service's now-playing text plus the item URL when a track is
      // loaded. Otherwise it comes from describeItem of the list's current item. An empty result
      // falls back to a label for currentTrack.
      case R.id.share:
        String title = "";
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl())
          {
            if (title.length() > 0)
              title += " ";
            title += currentItem.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            title = describeItem(playlist.getCurrentItem());
          }
        }
        if (title.length() == 0)
        {
          title = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      default:
        handled = false;
        break;
    }

    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Only on the expandable path: an EXPANDED status expands again, and a SAVED status reloads the
   * file with the one-day age used in onCreate.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

      if (playlistExpandable)
      {
        AdLoader.refresh();

        PlaylistStatus status = Audio179564_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
          expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
          loadPlaylistFile(86400000L);
        }
      }
  }

  /**
   * The list position is saved whenever the activity leaves the foreground, so refreshList can
   * restore it.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retaining = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the track-info lookup, the dialog fields and the refresh flags for onCreate. The scroll
   * offset is read from the dialog's scroll view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoReady);
    if (trackInfoReady)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoGenre);
    outState.putString("TrackInfoShoutcast", trackInfoCurrentLocation);
    outState.putString("TrackInfoDescription", trackInfoLocation);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the list when the manager is idle, then cancels the cache pass. It unbinds both
   * services, unregisters the three receivers and drops cached views. It stops blinking and
   * refresh progress, and onStart re-creates all of this.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipped while the manager is saving or expanding, so two writers do not touch the playlist
    // file at once.
    if (playlistExpandable && !Audio179564_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (saverTask != null)
    {
      saverTask.cancel(true);
      saverTask = null;
    }

    if (serviceBound)
    {
      unbindService(trackServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The next refreshControls or setTrackTitle looks these views up again.
    titleView = null;
    seekBar = null;

    if (blinker != null)
    {
      blinker.stop();
    }

    stopRefresh();
  }

  /**
   * Binds the audio service and the cache service when not bound, and registers the three local
   * receivers when missing. It then redraws the controls. The controls show the idle state until
   * the service connection brings the playlist in.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound)
    {
      if (!bindPending)
      {
        bindPending = true;
        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 0 go along in the bind intent.
        Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
        bindService(serviceIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // The cache service keeps the offline copies in its shared map, where playback finds them.
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev531164.app638277.Audio179564.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    refreshControls();
  }

  /**
   * Reconciles the cache service's records for every playlist item with the files on disk and with
   * what the player is doing. It returns whether any record changed so the list can be redrawn.
   * owner must be assigned before execute, since doInBackground reads every field through it.
   */
  final class CacheSyncTask extends AsyncTask<Object, String, Object>
  {
    Audio179564 owner;

    @Override
    protected Object doInBackground(Object... voids)
    {
      boolean changed = false;
      if (owner.playlist != null && owner.audioCacheService != null)
      {
        boolean haveCache = CachePolicy.isCacheEnabled();
        boolean downloadMode = CachePolicy.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another playlist is playing, items are compared with an empty item instead of the
          // service's current one.
          AudioItem current = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            String url = item.uri;
            boolean isCurrent = item.matches(current);
            // A record flagged as cached loses the flag when caching is off or its file is gone. A
            // record in DOWNLOADED state whose file exists gets the flag; otherwise it is reset to
            // NONE. For example, a DOWNLOADED record whose file was deleted becomes NONE and
            // counts as a change.
            if (owner.audioCacheService.isDownloaded(url))
            {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
              if (cacheItem.cached)
              {
                boolean valid = haveCache && owner.isCachedFileValid(cacheItem.fileName);
                if (!valid)
                {
                  owner.audioCacheService.setItemFlag(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean valid = haveCache && owner.isCachedFileValid(cacheItem.fileName);
                if (valid)
                {
                  owner.audioCacheService.setItemFlag(url, true);
                }
                else
                {
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // With auto-download on, a record still QUEUED is downloaded again when it is
              // downloadable and not a live stream.
              if (downloadMode && state == CacheItem.CacheState.QUEUED) // A download that was queued but never finished...
              {
                if (item.isDownloadable() && !item.type.isLiveStream()) // and this file is remote, but not live...
                {
                  owner.audioCacheService.downloadFile(item.uri); // then try downloading it again...
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) // Marked as playing, but it isn't the player's track...
              {
                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED); // reset its status
                changed = true;
              }
            }
            // The playing item's record is set to STREAMING or PLAYING while the player runs, and
            // to PAUSED while paused. A stopped player leaves the record unchanged.
            if (playing && isCurrent) // If it's the currently playing item...
            {
              if (owner.audioService.isPlaying())
              {
                if (owner.audioService.isStreaming())
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                else
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                changed = true;
              }
              else if (owner.audioService.isPaused())
              {
                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no bound audio service, only cache flags and file validity are checked; player
          // states are left alone. The `continue` statements skip the change count for records
          // that are already right.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            String url = item.uri;
            if (owner.audioCacheService.isDownloaded(url))
            {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
              if (cacheItem.cached)
              {
                boolean valid = haveCache && owner.isCachedFileValid(cacheItem.fileName);
                if (valid)
                {
                  continue;
                }
                owner.audioCacheService.setItemFlag(url, false);
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean valid = haveCache && owner.isCachedFileValid(cacheItem.fileName);
                if (valid)
                {
                  owner.audioCacheService.setItemFlag(url, true);
                }
                else
                {
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
              }
              else
              {
                continue;
              }
              changed = true;
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Rows are redrawn only when a record changed and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && owner.recycler != null)
      {
        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public final void loadAds()
  {
    super.loadAds();

    LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, container, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio179564_activity_title);
  }

  /**
   * Context menu entries carry the row position as item id and the action as group id. Id -1 and
   * unknown groups go to super. Paths that do nothing break out of the switch and still return
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId())
    {
      case 19: // "delete"
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            // With the cache service bound, the file is deleted directly; otherwise a DELETE
            // intent starts the service with the URI.
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
            return true;
          }
        }
        break;

      // If the row is the track now playing on this playlist, the player also seeks to 0. In both
      // cases the saved progress for the URI becomes 0 when the cache service is bound, and the
      // rows are redrawn.
      case 18: // Reset the playback position of this track
        if (audioService != null && playlist != null)
        {
          boolean refresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.updateProgress(playlist.getUri(index), 0);
            refresh = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.updateProgress(playlist.getUri(index), 0);
            refresh = true;
          }
          if (refresh)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      // Stop and pause act only on the row that is this playlist's current track on the service;
      // other rows fall through.
      case 17: // Stop the track if it is the one playing
        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
            return true;
          }
        }
        break;

      case 16: // Pause the track if it is the one playing
        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
            return true;
          }
        }
        break;

      case 15:
      case 14:
        playTrack(index);
        eventName();
        getString(R.string.Audio179564_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179564");
        return true;

      // Needs a bound cache service; without one nothing is cancelled.
      case 13: // "cancel download"
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;

      // Live streams and items that are not downloadable are skipped. Otherwise the file is
      // downloaded with autoplay off, directly or through a DOWNLOAD intent.
      case 12: // "download"
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
            return true;
          }
        }
        break;

      // Builds a PendingIntent that will start PLAY on AudioService for this row once the download
      // completes. It carries the playlist id, the manager prefix, the title and a nested
      // PendingIntent that reloads the playlist file. Each PendingIntent gets its own request code
      // from IdGenerator, so Android does not merge the two into one. A null autoplay intent shows
      // an error toast.
      case 11: // "download and play"
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            int requestCode = IdGenerator.next();
            Playlist plist = playlist;
            String title = audioItem.title;
            Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            if (plist != null)
              cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", plist.id);
            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179564_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
            Intent loadIntent = Audio179564_PlaylistManager.createLoadIntent(this, "Audio179564_playlist.json");
            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, cacheIntent, PendingIntent.FLAG_IMMUTABLE);
            if (autoplayIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio179564_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio179564");
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;

      // When system settings may already be written, the storage permission is requested at once.
      // Otherwise the settings permission comes first, and onActivityResult continues with the
      // storage step. The same pattern holds for alarm (3) and ringtone (1).
      case 2: // "notification sound"
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, index);
            return true;
          }
          else
          {
            requestSettingsPermission(2, index);
            return true;
          }
        }
        break;

      case 3: // "alarm sound"
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, index);
            return true;
          }
          else
          {
            requestSettingsPermission(3, index);
            return true;
          }
        }
        break;

      case 1: // "ringtone"
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(1, index);
            return true;
          }
          else
          {
            requestSettingsPermission(1, index);
            return true;
          }
        }
        break;

      // Share text for one row comes from describeItem, and a missing playlist or item gives an
      // error toast instead. The empty-text fallback only applies if describeItem returned an
      // empty string.
      case 4: // "share"
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              String title = describeItem(audioItem);
              if (title.length() == 0)
              {
                title = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
      // the actual lookup.
      case 6: // "track info"
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * True for any non-null value different from the last failing one. A stream URI that failed
   * before therefore gets empty metadata without a second network lookup. Null is never new.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Positions outside the list get no menu. Each entry stores the position as item id and its
   * action as group id, matching onContextItemSelected. The ringtone entry also needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
      return;

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled)
    {
      if (hasPhone())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationEnabled)
    {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled)
    {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  // Track selected
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    eventName();
    getString(R.string.Audio179564_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio179564");
  }

  /**
   * Play hands this playlist to the service and starts at its current index, or 0 with no list.
   * Pause and stop go to the service only. Prev and next go to the service only while it plays
   * this playlist; otherwise they just move the local selection and redraw rows.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

        startService(intent);
        eventName();
        getString(R.string.Audio179564_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179564");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on and
      // turns shuffle off.
      Playlist.ShuffleMode mode = loadShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
  {
    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
    Playlist.RepeatMode mode = loadRepeatMode();
    switch (mode)
    {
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
   * Code 50 returns from the write-settings screen. If the grant is now present and a request is
   * pending, it continues with the storage permission; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingItemIndex != -1)
            requestStoragePermission(pendingRequestCode, pendingItemIndex);
        }
        else
        {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;

      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Dialog 2 shows the gathered track info and clears trackInfoReady when closed either way.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup. Each dialog is
   * created once per id until removeDialog, while onPrepareDialog runs on every show.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    ProgressDialog dialog;
    switch (dialogId)
    {
      case 2: // Show track info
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

      case 3: // Getting track info
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // The dialog is removed only when a task existed. Cancelling it also clears
            // pendingItem, so a later show of dialog 3 does not restart the lookup.
            if (infoTask != null)
            {
              // Cancel the background task
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;

              removeDialog(3);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  /**
   * Fills the info dialog's rows, or starts the lookup for the progress dialog. Starting the
   * lookup here means every show of dialog 3, including one re-shown after recreation, begins a
   * new task for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2: // Show track info
      {
        // Each row's heading, divider and text are shown only when its field is non-empty; views
        // missing from the layout are skipped.
        if (trackInfoReady && trackInfoView != null)
        {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null)
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.genre_heading);
          line = trackInfoView.findViewById(R.id.genre_line);
          text = (TextView)trackInfoView.findViewById(R.id.genre_text);
          if (trackInfoGenre != null && trackInfoGenre.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoGenre);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoCurrentLocation != null && trackInfoCurrentLocation.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoCurrentLocation);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoLocation != null && trackInfoLocation.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoLocation);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null)
              {
                // The scroll is posted so it runs after the dialog lays out its text; scrolling
                // earlier would use a zero content height.
                scrollview.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3: // Getting track info
      {
        // A live stream is queried by URI, unless it failed last time, in which case empty
        // metadata goes straight to updateTrackInfo. Assets open a file descriptor inside the
        // playlist folder, and other items are queried remotely. Each task reports to a listener
        // built with this activity and the item.
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.uri))
            {
              pendingItem = item;
              MetadataTask task = new MetadataTask(new Audio179564ItemListener(this, item));
              infoTask = task;
              task.execute(item.uri);
            }
            else
            {
              updateTrackInfo(item, TrackMetadata2.empty());
            }
          }
          else
          {
            pendingItem = item;
            MetadataListener listener = new Audio179564MetadataListener(this, item);
            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(listener);
              infoTask = task;
              try
              {
                String assetName = item.uri;
                String folderName = playlist != null ? playlist.folder : null;
                // For folder "music" and uri "a.mp3", the asset opened is "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                String fullName = (folderName != null && !"".equals(folderName)) ? folderName + "/" + assetName : assetName;
                AssetFileDescriptor fd = getAssets().openFd(fullName);
                task.execute(fd);
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the lookup state is cleared and the error is
                // reported through a runnable posted to the UI thread.
                e.printStackTrace();

                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Audio179564ErrorRunnable(this, item));
                }
              }
            }
            else
            {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              infoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else
        {
          // With no pending item, a toast runnable is posted and the failure is recorded in
          // analytics.
          if (handler != null)
          {
            handler.post(new Audio179564ToastRunnable(this));
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
      }
      break;
    }
  }

  /**
   * Clears the lookup state at once, then on the UI thread removes the progress dialog, fills the
   * fields, resets the scroll and marks the data ready before showing dialog 2. trackInfoReady
   * must be true before showDialog(2), or onPrepareDialog leaves the rows unfilled.
   */
  void updateTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          trackInfoReady = true;
          showDialog(2);

          // The event label depends on whether the item's URI differs from the last failing one.
          Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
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
   * The track info dialog opens at its top.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /**
   * With real metadata, the title gets the current song after two line separators, for example
   * "Station", blank line, "Song". The status field becomes five lines: online or offline (status
   * 0 means offline), current and unique listeners, peak, maximum and bitrate. Metadata that is
   * null, or is the exact instance returned by TrackMetadata2.empty(), keeps only the item title
   * and an empty status. The description always comes from the item.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata2 metadata)
  {
    if (metadata != null && metadata != TrackMetadata2.empty())
    {
      String newLine = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
      else
        trackInfoTitle = item.title;

      String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String cstatus = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
      String pstatus = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      String mstatus = getString(R.string.metadata_max_listeners, metadata.maxListeners);
      String bstatus = getString(R.string.metadata_bitrate, metadata.bitrate);
      String shoutcast_blurb = status + newLine + cstatus + newLine + pstatus + newLine + mstatus + newLine + bstatus;

      trackInfoCurrentLocation = shoutcast_blurb;
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoCurrentLocation = "";
    }
    // Artist, album and genre are always cleared, so their rows stay hidden in the info dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoGenre = "";
    trackInfoLocation = item.description;
  }
}
