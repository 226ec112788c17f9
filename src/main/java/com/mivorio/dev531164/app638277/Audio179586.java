/*
 * Activity that lists a playlist in a RecyclerView and plays it through a bound AudioService, with
 * play, pause, previous, next, shuffle and repeat controls and a seek bar. A playlist that is not
 * expandable is built from resource arrays on the spot; an expandable one is loaded, expanded and
 * saved by Audio179586_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers the receivers, and onStop releases them.
 * AudioServiceReceiver mirrors player broadcasts onto the controls only while the service holds
 * this playlist. Track info is fetched while progress dialog 3 shows and appears in dialog 2.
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
 * Serves as the click listener for the control buttons and as the adapter's callback for row
 * clicks and row context menus, so the adapter reports back to this activity.
 */
public class Audio179586 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so one helper serves every instance; only shouldShowAds consults it.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Package-private so listener classes in this package can set it. True while dialog 2 is meant
     * to show. The dialog's OK and cancel handlers clear it, and onPrepareDialog skips filling the
     * view when it is false. When it was saved as true, onCreate loads the playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * These strings feed dialog 2. showTrackInfo writes them, and onPrepareDialog shows each
     * optional section only when its string is non-null and non-empty. All are saved and restored
     * across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    /**
     * Vertical scroll of the dialog 2 scroll view. It is captured in onSaveInstanceState only
     * while the dialog shows, restored in onCreate with a default of 0, applied by a posted
     * scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when dialog 3 is
     * prepared, and cleared when the lookup ends or is cancelled. onSaveInstanceState stores it so
     * a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written off the main thread is seen there too. differsFromLastBad
     * compares a stream URL with it, and a match makes dialog 3 skip the metadata request for that
     * URL. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * True when the resource arrays mark the playlist as expandable. Such a playlist is loaded,
     * expanded and saved through Audio179586_PlaylistManager instead of being built in place. The
     * flag also gates the work in onRestart and onStop.
     */
    private boolean playlistExpandable;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private CacheBinding cacheRequest;

    /**
     * Ringtone request waiting on a permission. The type is 1 for ringtone, 2 for notification or
     * 3 for alarm (the context menu group ids), the index is the playlist row, and -1 in either
     * means none. Every denial or cancel path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private PlaylistCacheTask cacheTask;

    /**
     * Created lazily by showToast and reused for every shuffle and repeat message, with only its
     * text changed.
     */
    private Toast toast = null;

    /**
     * accentColor tints the play, pause, previous and next buttons, the title and the time labels.
     * indicatorColor tints the shuffle and repeat icons when their mode is off. applyThemeColors
     * replaces both defaults.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * onStart binds the audio service only when neither flag is set, so a bind still in flight is
     * not repeated. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled also decides whether the toolbar share
     * item stays.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When set, the next adapter update or service connection starts track 0; it is cleared after
     * use.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;

    private static boolean sessionStarted = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle. It is kept even when the view is absent, so it can be
     * saved, restored and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Visibility state that the blinker flips on each tick.
     */
    private boolean titleBlinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then or when there is no default display.
     */
    private int displayRotation = -1;

    /**
     * In this class it is only read, as the index passed to TrackLabels.getLabel when no share
     * text could be built.
     */
    int currentTrackIndex = -1;
    /**
     * Row to start once, read from the AutoPlayTrack extra; -1 means none. It takes priority over
     * autoPlayOnLoad and is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases the type, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Whether ads show is decided by the shared helper under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides how the playlist arrives. Saved state is read back first,
     * because showingTrackInfo and the pending lookup item change the maximum age passed to
     * loadPlaylist. Services and receivers are left to onStart, so playlist results broadcast by
     * the manager are handled once the activity starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // -1 makes applyThemeColors take the accent colour from the toolbar theme.
        int theme = -1;

        setActivityTitle(R.string.Audio179586_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id the inflated layout declares instead of giving its root a
            // replacement id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons uses the same lazy lookup.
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

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        boolean showAutoTrackInfo = false;
        // Keys here mirror onSaveInstanceState. A saved GettingTrackInfo item means a lookup was
        // under way when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showAutoTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is put back on screen at once, and setTrackTitle stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a row to start once both the playlist and the service
            // are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // There are three cases. If the manager is idle and the playlist is expandable, the
        // manager is asked to load the saved file. If it is idle and the playlist is not
        // expandable, the playlist is built here from the four resource arrays with the stored
        // shuffle and repeat modes. If it is busy, the playlist stays null until its broadcast
        // arrives; the expandable flag is recomputed only on a fresh start, and the spinner shows
        // while an expand runs.
        if (!Audio179586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179586_track_types, R.array.Audio179586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it becomes 0 when track info was
                // showing or being fetched.
                long maxAge = 24 * 60 * 60 * 1000;
                boolean getCurrentAssets = showingTrackInfo || showAutoTrackInfo;
                if (getCurrentAssets) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179586/playlist_638277_531164_179586";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio179586_track_files, R.array.Audio179586_track_titles, R.array.Audio179586_track_descriptions, R.array.Audio179586_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();

                playlist = tracks.build();

                updateRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179586_track_types, R.array.Audio179586_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179586_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(theme);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a ringtone request is still pending, the request resumes
     * with the stored type and row. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is written only while dialog 2 shows
     * and its scroll view exists; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * A toolbar colour of -1 leaves the stored colour and the controls background unchanged. The
     * main colour goes to applyThemeColors, where -1 means resolve it from the theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int mainColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mainColor);
    }

    /**
     * Handles the control buttons. Play and pause need a bound service and do nothing otherwise.
     * Previous and next go to the service only when it holds this playlist. Otherwise they move
     * the local playlist cursor and redraw the list, or show an error toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    Intent intent;

                    // Play hands this playlist to the service and starts at position 0. The track
                    // index is the playlist's current row, or 0 when there is no playlist, and
                    // player type 0 is always sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getEventName();
                    String pageTitle = getString(R.string.Audio179586_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179586");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    protected void onPause() {
        super.onPause();

        // The first fully visible row is stored so updateRecyclerAdapter can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }

        // getPreferences is private to this activity, unlike getAudioPreferences; commit writes
        // synchronously before onPause returns.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putInt("listIndex", pos);
                if (playlist != null) {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * After returning from the background, an expandable playlist is refreshed and ads are
     * refreshed. An EXPANDED status triggers a new expand and a SAVED status a load with a one-day
     * maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179586_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels the cache check. It unbinds both services and unregisters the three
     * receivers so no broadcast reaches a stopped activity. The cached title view and seek bar are
     * dropped, which also makes progressUpdater stop on its next tick.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179586_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a pending track-info lookup and forgets its item. The service reference is dropped
     * only here, not in onStop.
     */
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
     * Binds the audio service with the START action and player type 0 unless a bind is done or in
     * flight, and binds the cache service. It registers one receiver for player broadcasts, one
     * for ringtone results and one for playlist-manager results. Binding is asynchronous, so
     * audioService is set in onServiceConnected. After a restart it may still hold the reference
     * from before onStop, and that is what updatePlaybackUi sees here.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in a layout kept in
     * trackInfoView, and closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; onPrepareDialog starts the lookup when it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                android.view.LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes dialog 3, so the
                // next showDialog(3) builds it again. Nothing happens if no lookup is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * An accentColor of -1 means take the text colour of the toolbar theme; if that theme
     * attribute does not resolve, the previous accent stays. The indicator colour starts as the
     * accent and becomes the theme's secondary colour derived from it when the theme resolves.
     * Both are then applied to whichever controls exist in the layout.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (palette != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, palette));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        indicatorColor = this.accentColor;
        int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (palette != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, palette), this.accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio179586_activity_title);
    }

    /**
     * SHUFFLE tints the icon with the accent colour; SEQUENTIAL and any other mode reset the icon
     * and use the indicator colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlists, updates the icon, stores the mode
     * under PLAYLIST_MODE and shows the toast when text is given. Turning shuffle on reshuffles
     * the local list first. The service list is then reshuffled only when hasSameOrder reports
     * that it differs from the freshly shuffled local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        boolean needsShuffle = true;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !serviceList.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffle.name());
                e.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent colour, while OFF and any other value use the
     * indicator colour; only ONE_TRACK gets the single-track icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode even when it holds another playlist; the local playlist, the icon
     * and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeat.name());
                e.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * One listener handles both OK and Cancel, so callers switch on the button id; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleResId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs every time showDialog is called, not only on creation. For dialog 2 it fills the view
     * from the track fields. For dialog 3 it starts the lookup whose result later replaces dialog
     * 3 with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped when the dialog was closed or its view is not inflated yet.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View heading;
            View divider;
            TextView textOfText;


            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            // The artist, album, year, stream and description sections each have a heading, a
            // divider and a text. All three are hidden together when the string is null or empty.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            textOfText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textOfText != null) {
                    textOfText.setText(trackArtist);
                    textOfText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textOfText != null) {
                    textOfText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textOfText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textOfText != null) {
                    textOfText.setText(trackAlbum);
                    textOfText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textOfText != null) {
                    textOfText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textOfText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textOfText != null) {
                    textOfText.setText(trackYear);
                    textOfText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textOfText != null) {
                    textOfText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textOfText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textOfText != null) {
                    textOfText.setText(trackShoutcast);
                    textOfText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textOfText != null) {
                    textOfText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textOfText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textOfText != null) {
                    textOfText.setText(trackDescription);
                    textOfText.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable, so it runs after the new
                    // description text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio179586.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textOfText != null) {
                    textOfText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item type. Live streams query stream metadata, assets are read
            // from the app's assets, and any other item goes to RemoteInfoTask by URI. Each branch
            // stores its task in trackInfoTask so a cancel can stop it.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml is not queried again; its info is shown at
                    // once from the item with empty metadata.
                    if (differsFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final MetadataTask task = new MetadataTask(new Audio179586ItemListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                trackInfoItem = audioItem;
                if (audioItem.isAsset()) {
                    final AssetInfoTask newTask = new AssetInfoTask(new Audio179586MetadataListener(this, audioItem));
                    trackInfoTask = newTask;
                    try {
                        String assetName = audioItem.uri;
                        // The playlist folder, when set, prefixes the asset name: folder "music"
                        // and uri "a.mp3" open "music/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetName = assetFolder + "/" + assetName;
                        }

                        newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio179586ErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                final RemoteInfoTask task = new RemoteInfoTask(new Audio179586MetadataListener(this, audioItem));
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, Audio179586ToastRunnable is posted and the failure is
            // logged.
            if (handler != null) {
                handler.post(new Audio179586ToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Called when a stream lookup finishes. The lookup state is cleared at once, but the UI work
     * is posted to the handler. The handler was created with the activity on the main thread, so
     * the dialogs change there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata counts only when it is non-null and not the same reference as
                    // TrackMetadata2.empty(). Then the item title and the song title are joined
                    // with two line separators: "Radio" and "Song" give "Radio", a blank line,
                    // then "Song". An empty song title leaves the item title alone.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String crlf = System.getProperty("line.separator");

                        trackTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + crlf + crlf + metadata.getSongTitle() : audioItem.title);
                        // The stream text has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // by its string resource.
                        StringBuilder shoutcast = new StringBuilder();
                        // A status of 0 is shown as offline; any other value as online.
                        shoutcast.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(crlf);
                        shoutcast.append((getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)));
                        shoutcast.append(crlf);
                        shoutcast.append((getString(R.string.metadata_peak_listeners, metadata.peakListeners)));
                        shoutcast.append(crlf);
                        shoutcast.append((getString(R.string.metadata_max_listeners, metadata.maxListeners)));
                        shoutcast.append(crlf);
                        shoutcast.append((getString(R.string.metadata_bitrate, metadata.bitrate)));
                        trackShoutcast = shoutcast.toString();
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so those sections stay hidden. The
                    // description comes from the item, and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the URL matched lastBadHtml when the
                    // dialog opened.
                    String sent = differsFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", sent);

                }
            });
        }
    }

    // Ends the pending lookup, as showTrackInfo does first.
    void endTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Sets the offset that onPrepareDialog applies, so the next dialog 2 opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise, including whenever
     * lastBadHtml is null.
     */
    private boolean differsFromLastBad(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }

        return true;
    }

    /**
     * Inflates the menu. It pins the share item to the toolbar when sharing is enabled and removes
     * it otherwise, and it keeps the refresh item only when needRefreshAction is set. A spinner
     * request that came before the menu existed is started now that refreshMenuItem is known.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh saves the list position first. The expanded playlist later passes through
     * updateRecyclerAdapter, which scrolls back to the saved row.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                String eventName = getEventName();
                String pageTitle = getString(R.string.Audio179586_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179586");

                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The shuffle entries leave handled false, so the base class's onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            // Repeat entries do nothing without a playlist and then go to the base class.
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
                break;
            // Share text comes from the first source that yields one. The first is the service's
            // now-playing text, unless it is the no_track placeholder, plus the current item's
            // URI. Next is the local playlist's current item, and last the label of
            // currentTrackIndex.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Builds the share text for one item. With a title, any known artist, album and year follow in
     * parentheses, in that order and separated by commas, then the URI after a space when the item
     * has one. For example, title "T", artist "A" and year "Y" give "T (A, Y) uri". Without a
     * title only the URI is used. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String nowListening = getString(R.string.listening_to, nowPlaying);

        return nowListening;
    }

    /**
     * If the menu item does not exist yet, only the request is remembered, and onCreateOptionsMenu
     * calls back here once it does. Otherwise the refresh item's action view is expanded at once
     * and the request is cleared.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. They are live only when the service holds
     * this playlist. Then the seek bar range is the track duration, a position or duration of -1
     * shows "0:00", progressUpdater is scheduled one second ahead while playing, and a seek
     * listener is installed. Otherwise every control is reset to the idle state with the no_track
     * title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no status yet, or
                    // the placeholder is showing, so text set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the player is playing and
     * the service holds this playlist; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or the playlist is null; otherwise the playlist decides whether
     * the service's list is the same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23, writing system settings needs the user's grant; earlier releases always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; otherwise any phone type except NONE
     * counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. The groups are 6 track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. Invalid rows get no entries, and a null item gets a generic header and no
     * track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist == null || playlist.isValidIndex(i) == false) {
            return;
        }

        AudioItem ai = playlist.getItem(i);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row; an item
     * id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound. Without the write-settings grant, the user is first asked
            // to grant it, and the request resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    boolean mayGrant = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        mayGrant = canWriteSettings();
                    }
                    if (mayGrant) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    boolean mayGrant = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        mayGrant = canWriteSettings();
                    }
                    if (mayGrant) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    boolean mayGrant = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        mayGrant = canWriteSettings();
                    }
                    if (mayGrant) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            // Share builds the text for the chosen row; without a playlist or item it shows an
            // error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            String nowPlaying = buildNowPlayingText(ai);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Track info stores the item and shows dialog 3; onPrepareDialog then starts the
            // lookup for that item.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    boolean hasValidStreamUrl = false;
                    if (ai != null) {
                        hasValidStreamUrl = ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            // Group 11 downloads a non-stream track and plays it afterwards. A PLAY intent for
            // this row and playlist is wrapped in an immutable PendingIntent and passed to the
            // cache service as the autoplay action. A second PendingIntent reloads the saved
            // playlist file. IdGenerator gives each a new request code so the PendingIntents stay
            // distinct. The bound cache service is called directly; otherwise it is started with
            // the DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        String title = ai.title;
                        Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179586_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio179586_PlaylistManager.createLoadIntent(this, "Audio179586_playlist.json");
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent action = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        boolean started = false;
                        if (action != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, action);
                                started = true;
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", action);
                                startService(downloadIntent);
                                started = true;
                            }
                        }
                        if (started) {
                            String eventName = getEventName();
                            String pageTitle = getString(R.string.Audio179586_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio179586");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Group 12 only downloads, group 13 cancels a download and needs the bound cache
            // service, and groups 14 and 15 play the row.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            case 14:
            case 15: {
                playTrack(id);

                String eventName = getEventName();
                String pageTitle = getString(R.string.Audio179586_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179586");
                return true;
            }
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service holds, and they turn off auto-resume first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Group 18 rewinds the row's saved progress to 0, and for the track now playing it
            // also seeks the player. The list is redrawn only when something was updated.
            case 18:
                if (audioService != null && playlist != null) {
                    int pos = 0;
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = pos;
                        audioService.setAutoResume(false);
                        audioService.seekTo(pos); // Start from beginning of track

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), pos);
                        }

                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), pos);

                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached copy, either through the bound service or by starting it
            // with the DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String pageTitle = getString(R.string.Audio179586_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179586");
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on first use. It scrolls to the
     * row saved by saveListPosition, then runs any one-time auto-play. autoPlayTrack wins over
     * autoPlayOnLoad, and either starts only when the service is stopped or paused on a different
     * playlist, so playback of this list is not interrupted. Both flags are cleared once checked;
     * without a bound service they stay for onServiceConnected.
     */
    private void updateRecyclerAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int pos = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playlistPlaying = false;
            if (autoPlayTrack >= 0) {
                playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                autoPlayOnLoad = false;
                return;
            } else if (autoPlayOnLoad) {
                playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }

                autoPlayOnLoad = false;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws on a name that is not a RepeatMode.
     * The fallbacks to the playlist, then the service, then OFF apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            repeat = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            shuffle = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * The view is looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(String info) {
        statusText = info;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(info);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that row from position 0 with
     * auto-resume off. Nothing plays when the adapter has no item at the index or the service
     * reference is null. The cached title view is dropped so the next title update finds it again.
     * If the binding was lost, the service is bound again with the same intent; otherwise the
     * controls are redrawn now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file. Its answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second leads to an expand.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.action.LOAD", null, this, Audio179586_PlaylistManager.class);
        loadIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "FILENAME", "Audio179586_playlist.json");
        loadIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.action.SAVE", null, this, Audio179586_PlaylistManager.class);
        saveIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "FILENAME", "Audio179586_playlist.json");
        Audio179586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist carrying the path, source and stored modes, hands it to the manager and
     * asks for an expand. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179586_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179586/playlist_638277_531164_179586";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist p = expander.build();

        Audio179586_PlaylistManager.setCurrentPlaylist(p);

        // The manager gets resource ids rather than the arrays, and it is told to save under the
        // same file name that loadPlaylist reads.
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio179586_track_files);
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio179586_track_titles);
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio179586_track_descriptions);
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio179586_track_types);
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "FILENAME", "Audio179586_playlist.json");
        expandIntent.putExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    // Hands the loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist p) {
        // A service with no playlist takes p directly. If its list neither equals the local
        // playlist nor is the same playlist as p, the method returns without handing p over.
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(p)) {
                        return;
                    }

                    // The service's current row is kept when it still holds the service's current
                    // item. Otherwise the item is searched in p with indexOf and then indexOfUri,
                    // giving -1 if absent, and an invalid row leaves p's index untouched. When the
                    // service list equals the local playlist this search is skipped. In both cases
                    // the service's state is copied onto p before the hand-over.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = p.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex);
                    }
                }
                p.playerState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ends the blink and forces the time label visible, since a stopped blink could leave it
     * hidden; does nothing before the label is found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when the
     * player is paused, so the time blinks while paused.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * On connection it takes the service from the binder, redraws the controls and starts the
     * blink if this playlist is paused, then reconciles playlists. A service with no or an empty
     * playlist is given this one. A service already on the same playlist lends its instance, so
     * activity and service share one object and its cursor. Pending auto-play runs here too:
     * autoPlayTrack follows the same stopped-or-paused-elsewhere rule as updateRecyclerAdapter,
     * while autoPlayOnLoad starts row 0 unconditionally.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);

                    autoPlayOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only marks the binding as lost; audioService keeps its last value, and playTrack binds
        // again when it sees serviceBound false.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets audioCacheService. The context menu actions call it directly when it is present instead
     * of starting the service with an intent, and PlaylistCacheTask needs it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179586_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label. It stops
     * rescheduling when playback stops or when onStop has dropped the seek bar. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult answers. Cancel, any
     * other button or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Setting a sound also needs WRITE_EXTERNAL_STORAGE. When it is granted, type 1, 2 or 3 maps
     * to RingtoneManager's ringtone, notification or alarm type, and the pending request is
     * cleared. Otherwise the system request is made, after an explanation dialog when Android
     * advises one. The type is the request code, so onRequestPermissionsResult knows which sound
     * was meant.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179586.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used by setRingtoneWithPermission, and a grant sets
     * that sound for pendingTrackIndex. The pending request is cleared afterwards whatever the
     * code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Live streams cannot be set, and a ringtone needs telephony. Valid items are handed to
     * SetRingtoneService along with the playlist folder.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        boolean hasStorage = true;

        String sndStorageError = null;

        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // set.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            hasStorage = false;
        }

        if (hasStorage) {
            AudioItem ai = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    boolean isStream = ai.type.isLiveStream();
                    if (isStream) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, toastText, duration);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, toastText, duration);
                        toast.show();
                    } else {
                        // The item travels as an extra together with the playlist folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", ai);
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    sndStorageError = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                sndStorageError = getString(R.string.error_no_playlist);
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, toastText, duration);
            toast.show();
        }
        // A null playlist or row is reported in one toast after the checks.
        if (sndStorageError != null) {
            int soundDuration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, sndStorageError, soundDuration);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeResId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * Registered for the ringtone service's success and error actions; neither branch changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but drops every broadcast while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();

            AudioService.PlayerState state;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is absent or not a PlayerState name.
                state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position and starts the blink. Stopped zeroes the seek bar
                    // and blanks the title unless it already shows the placeholder. Preparing
                    // shows the new now-playing text before any position arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. While the player is stopped, a new
                // text blanks the title instead, unless the title is unset or already the
                // placeholder.
                String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it with the service and rebuild the list; LOADED also saves it and
     * redraws the controls. NOT_LOADED starts an expand, and of the error statuses only an
     * expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasCurrentPlaylist = true;
            if ("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so it compares the service with the old
                // list. It stays true when the service has no playlist and is false only with no
                // service or a different playlist, so audioService is non-null wherever the flag
                // is used below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio179586_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio179586_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app638277.Audio179586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(Audio179586_PlaylistManager.EXTRA_PREFIX + "STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the cache records against the playlist off the main thread. When caching is
     * enabled, a record counts only if its file exists; when it is disabled, "downloaded" flags
     * are all cleared. The result tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because the background pass reads this activity's playlist
         * and services directly.
         */
        Audio179586 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean changed = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean validateCache = CachePolicy.isCacheEnabled();

                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                boolean isPlayingCurrentTrack = false;
                if (activity.audioService != null) {
                    isPlayingCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(). isCurrentTrack only matters together with
                    // isPlayingCurrentTrack, which is then false.
                    AudioItem currentTrack = isPlayingCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String itemName = track.uri;

                            boolean isCurrentTrack = track.matches(currentTrack);

                            // A cached record survives only if validation is on and its file
                            // exists; otherwise its flag is cleared. A DOWNLOADED record is
                            // flagged when its file exists and reset to NONE when it does not, and
                            // it counts as a change either way. With caching disabled, for
                            // example, every cached flag is cleared.
                            if (activity.audioCacheService.isDownloaded(itemName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemName);
                                if (ci.cached) {
                                    boolean validCache = false;
                                    if (validateCache) {
                                        if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cachePath);
                                            boolean fileExists = cacheFile.exists();
                                            if (fileExists) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (!validCache) {
                                        activity.audioCacheService.setItemFlag(itemName, false);

                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = false;
                                    if (validateCache) {
                                        if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cachePath);
                                            boolean fileExists = cacheFile.exists();
                                            if (fileExists) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (validCache) {
                                        activity.audioCacheService.setItemFlag(itemName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState trackStatus = ci.state;

                                // With auto-download on, queued downloadable non-stream tracks are
                                // started. A PLAYING or STREAMING record on any track other than
                                // the one the service is playing from this list becomes STOPPED.
                                if (downloadQueued && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (trackStatus == CacheItem.CacheState.PLAYING ||
                                        trackStatus == CacheItem.CacheState.STREAMING) {
                                    if (isPlayingCurrentTrack == false || isCurrentTrack == false) {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the row is left as it is.
                            if (isPlayingCurrentTrack && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(itemName, state);

                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the file checks run, and no status is derived
                    // from playback.
                    int trackCount = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String itemName = track.uri;

                            if (activity.audioCacheService.isDownloaded(itemName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemName);
                                if (ci.cached) {
                                    boolean validCache = false;
                                    if (validateCache) {
                                        if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cachePath);
                                            boolean fileExists = cacheFile.exists();
                                            if (fileExists) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (validCache) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemName, false);

                                    changed = true;
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = false;
                                    if (validateCache) {
                                        if (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cachePath);
                                            boolean fileExists = cacheFile.exists();
                                            if (fileExists) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (validCache) {
                                        activity.audioCacheService.setItemFlag(itemName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only if the pass changed a record and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled()) {
                if (changed && activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
