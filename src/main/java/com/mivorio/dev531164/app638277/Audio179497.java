/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous and next buttons, a seek bar, elapsed and total time,
 * and shuffle and repeat indicators. onStart binds the player and cache services and registers
 * three local broadcast receivers, and onStop undoes all of it. Player broadcasts update the
 * controls, but only while the service is playing this activity's playlist. An expandable playlist
 * is loaded from a saved JSON file or expanded by Audio179497_PlaylistManager; the finished list
 * comes back as a broadcast, replaces the activity's playlist and is handed to the service.
 * Context-menu actions can share a track, download or delete cached copies, show a track-info
 * dialog filled by background tasks, or set a track as a system sound after a chain of
 * write-settings and storage permission requests.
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
 * Acts as the click listener for the control buttons and as the adapter's context-menu and
 * item-click listener; refreshPlaylistView passes this same instance to PlaylistAdapter for all
 * three roles.
 */
public class Audio179497 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * This class only assigns it here, so the share fallbacks in onContextItemSelected and
     * onOptionsItemSelected pass -1 to TrackLabels.getLabel.
     */
    int trackIndex = -1;
    
    /**
     * The last text given to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate, and it is compared with the no_track string to decide whether a fresh now-playing
     * title should replace it.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. It
     * stays null until the first connection, so nearly every use checks it first.
     */
    private AudioService audioService;

    /**
     * A null value means the receiver is not registered. onStart registers it only when null, and
     * onStop unregisters it and sets it back to null, so a second onStart never registers it
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by the connection callback and cleared in onStop after unbinding.
     */
    private boolean serviceConnected;

    /**
     * Set before each bindService call so that an onStart arriving before onServiceConnected does
     * not bind a second time.
     */
    private boolean serviceBinding;

    /**
     * Set when the cache service connects. onStop uses it to decide whether to unbind, and onStart
     * uses it to decide whether to bind.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder in cacheConnection. The context-menu download, cancel, delete and
     * restart actions call it directly when it is set, and the first two fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop so that a running reconciliation does not refresh a
     * stopped activity's list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reapplied
     * by a runnable posted from onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate, so dialog 2 can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog for
     * dialog 3 starts the lookup from it, and it is parcelled under "GettingTrackInfo" so a
     * recreated activity knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's URI in hasNewHtml, so a live stream whose URI matches it gets empty
     * metadata instead of a new lookup. It is volatile so writes made on one thread are seen on
     * others, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded rather
     * than built at once. onRestart, onStop and the refresh menu item depend on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0. Both clear it
     * after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Neither this flag nor activityHelper is tied to one activity instance, because both are
     * static.
     */
    private static boolean enabled = true;
    /**
     * The shared helper that decides in shouldShowAds whether ads are shown.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last background color passed to applyColors; -1 calls leave it unchanged.
     */
    private int backgroundColor;
    /**
     * The refresh menu item, whose action view is expanded to show progress. It is null before the
     * menu exists and when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed.
     * onCreateOptionsMenu checks it and calls updateRefreshAction again.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and survives recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingTrackIndex, this carries the sound type (1 ringtone, 2 notification, 3
     * alarm) and the track position through the permission dialogs, the settings activity and the
     * permission callback. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheHolder;
    /**
     * One Toast is reused, so a new mode message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    
    /**
     * Play and pause occupy the same spot; updatePlayPauseButtons shows one and hides the other.
     * Both are cached on first lookup.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Looked up again on each updateSeekBar call and set to null in onStop, so a stale view from a
     * stopped activity is not reused.
     */
    private SeekBar seekBar;

    // The time. e.g. "0:00"
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Set to null in onStop and after each playTrackAt, so the next setTrackTitle finds the view
     * again.
     */
    private TextView titleView;

    /**
     * Tint for the transport buttons, title and time texts. This is the default until
     * applyThemeColors derives it from the toolbar theme or from applyColors.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from accentColor.
     */
    private int inactiveColor = 0xdfffffff;
    
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an always-visible action
     * and removing it.
     */
    private boolean shareInMenu = true;
    
    /**
     * Flipped on each blinker tick so the elapsed-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkState = false;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; the track-info runnables rely on this to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. A value of -1 means no
     * request. It is used once, by whichever runs first after a playlist exists and the service is
     * bound: onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it decides whether the activity adopts the service's
     * playlist or hands its own to the service, and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This will be invoked only in the main thread.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updateSeekBar so later checks see the connection; updateSeekBar itself
            // tests audioService and isPlayingPlaylist.
            serviceConnected = true;

            // Now that we are connected to the audio service, update the seek bar.
            updateSeekBar();
            
            // A service paused on this activity's playlist makes the elapsed time blink, matching
            // what the Paused broadcast does while the activity is running.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            
            // Needs both a playlist and the service. With an expandable playlist that has not
            // arrived yet, only the indicators are refreshed and the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED handler syncs the service later.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is left in place. The activity takes it over only
                // when isSamePlaylist says it is the same list, so one object then holds the
                // current index for both.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already has items; adopt its playlist when it is ours.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        // Resets the service's start position and auto-resume flag, as playTrackAt
                        // does before sending a play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter still points at the activity's old list object, so it is
                        // switched to the adopted one.
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // If the service playlist is empty, load the list specified in
                    // the current activity.
                    audioService.setPlaylist(playlist);
                    // Same reset as in the adopting branch, done after the activity's playlist has
                    // been handed over.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Plays the requested track only if the service is stopped, or is paused on a
                // different playlist; && binds tighter than ||. For example, a service paused on
                // this same playlist gives isPaused true but isServicePlaylist true, so nothing
                // starts and the paused track is kept. The request is cleared either way.
                if (autoPlayTrack >= 0)
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Reads the persisted modes, not the service's own, so the indicators show the stored
            // setting.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Connection to AudioCacheService, which keeps the download and progress state that the
     * context menu and CacheSyncTask read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This will be invoked only in the main thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // The file switch is sent before the load request, so the load applies after the
            // switch.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179497_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the binding holder as well, since the service it came from is gone.
            cacheHolder = null;
        }
    };

    /**
     * Blinker calls this runnable repeatedly while started. Each call shows or hides the elapsed
     * time according to blinkState and then inverts it, so the text alternates until stopBlinking
     * stops the blinker and makes it visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service's current position. It reposts itself
     * after 1000 ms only while the service reports playing, so the chain ends by itself once
     * playback pauses or stops, and a Playing broadcast or updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the text falls back to
                    // "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        final String timeStr = formatTime(seekPosition);
                        setCurrentTimeText(timeStr);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the position again in one second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the class names held in the activity_000_classes string array; the base activity
     * consumes them.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared static helper, with the key "none", whether this activity shows ads.
        return activityHelper.isEnabled(this, "none");
    }
    
    /**
     * The type string handed to the base activity; the same literal is used as the analytics
     * category here.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179497_activity_title);
    }

    /**
     * After the base ads, also loads the content ad into contentAdLayout, the same placement
     * onCreate loads.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Adapter callback for a row tap. Negative positions such as RecyclerView.NO_POSITION are
     * ignored; any other position plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);
        String id = getLogEventName();
        String name = getString(R.string.Audio179497_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179497");
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getLogEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a player position into the time text via TimeFormatter. The same formatter is used for
     * the seek bar, the progress runnable and broadcast positions, so all time texts match.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the controls and list, restores saved state, and either builds the playlist at once
     * or starts an asynchronous load, depending on whether the resource arrays describe an
     * expandable playlist and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179497_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The layout may not contain the stub; the control lookups that follow then find nothing
        // and each click listener is skipped.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them later; the other buttons are only wired to this listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is assumed present: recyclerView is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use the following line to improve performance if all item content has the same size.
        recyclerView.setHasFixedSize(true);

        // Use the following lines for a vertical list.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved instance state.
        boolean gettingTrackInfo;
        // Keys read here mirror those written in onSaveInstanceState; a missing key gives false,
        // null or 0.
        if (savedInstanceState != null)
        {
            // gettingTrackInfo starts from whether the dialog was showing and becomes true if a
            // lookup item was also saved. Either case stretches the playlist age limit below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on the controls at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // refreshPending, needRefresh and playlistExpandable come back so the refresh action
            // and its progress survive rotation while an expansion is running.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Cleared on every create; the service connection and refreshPlaylistView check it before
        // starting track 0.
        autoPlayPending = false;
        
        // With no load or expansion running in the manager, an expandable playlist is loaded from the saved
        // file, and the result arrives as a broadcast. Otherwise the playlist is built at once
        // from the resource arrays.
        if (!Audio179497_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the list must be expanded;
            // needRefresh follows so the refresh menu item appears.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179497_track_types, R.array.Audio179497_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;

                // While track info is shown or being fetched, accept any saved playlist age.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;

                // The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which starts an expansion.
                loadPlaylistFromFile(maxAge);
            }
            else
            {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, tagged with a path, the stored modes and this class's name so
                // isSamePlaylist can match it against the service's list.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179497/playlist_638277_531164_179497";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Audio179497_track_files, R.array.Audio179497_track_titles,
                        R.array.Audio179497_track_descriptions, R.array.Audio179497_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                // audioService is still null during onCreate, so refreshPlaylistView only installs
                // the adapter and restores the scroll; any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding. A fresh start recomputes the expandable
            // flag, while a restored one keeps the saved flags; the playlist itself arrives later
            // by broadcast.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179497_track_types, R.array.Audio179497_track_files);
            }

            // Shows refresh progress while an expansion is running, or defers it until the menu
            // exists.
            if (Audio179497_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Make the volume keys change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ads.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Records the rotation the activity was created in.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    private void updateRefreshAction()
    {
        // Shows the refresh progress, or defers it until the menu item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // True only when refreshItem is missing; onCreateOptionsMenu checks it and calls this
        // method again once the item is found.
        refreshPending = refreshItem == null;
    }

    /**
     * Saves the list scroll position and track state on each pause, so refreshPlaylistView can
     * scroll back to the same row later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist can change while the activity is stopped, so only that kind
        // is checked on restart.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            // An EXPANDED status triggers a fresh expansion; a SAVED status reloads the file.
            PlaylistStatus status = Audio179497_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The same one-day limit onCreate uses.
                final long notifyAfter = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(notifyAfter);
            }
        }
    }

    /**
     * Binds both services and registers the receivers. Everything here is undone in onStop, so the
     * activity listens only while it is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceConnected && !serviceBinding)
        {
            // Set before binding so a second onStart, arriving before onServiceConnected, does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is sent as 0; the playerType field read above is not used for
            // it.
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        
        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts, the
        // only way a loaded or expanded playlist reaches this activity.
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Update the seek bar here now that we just re-started the
        // activity.
        updateSeekBar();
    }

    /**
     * Hands the manager a playlist carrying only the path, modes and class name through its static
     * slot, then starts the EXPAND action with the four resource array ids, the JSON file name and
     * a request to save afterwards. Completion comes back as PLAYLIST_EXPANDED, whose handler
     * takes the manager's current playlist and stops the progress shown here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179497_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio179497/playlist_638277_531164_179497";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // setCurrentPlaylist runs before startService, so the manager already has the playlist
        // when the intent arrives.
        Audio179497_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio179497_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio179497_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio179497_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio179497_track_types);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
            "Audio179497_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist only if it is younger than the given age;
     * onCreate passes 0 while track info is involved, which its comment there says accepts any
     * age. The outcome is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds)
    {
        final Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.action.LOAD",
                null, this, Audio179497_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179497_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name; the manager reads the playlist from its static
     * slot, so setCurrentPlaylist has to come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.action.SAVE",
                null, this, Audio179497_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179497_playlist.json");
        Audio179497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row to this activity's own preferences file, falling back to
     * row 0 when no row is fully visible, along with the playlist's player state name and current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * Installs the adapter on the first call and afterwards only swaps the playlist into it, then
     * scrolls to the row stored by savePlaylistState. Once the service is bound, it also carries
     * out a pending auto-play under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, as the context-menu listener and as
            // the item-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio179497));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Defaults to row 0 when nothing has been saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // A specific track request takes priority over the generic pending flag, and either
            // path clears autoPlayPending afterwards.
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips the reset below, which is unneeded because the flag is
                // already false.
                if (!autoPlayPending)
                    return;

                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters all
     * three receivers, drops cached views and stops the blink and refresh progress, reversing
     * onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist the manager is not saving or expanding is saved when the activity
        // leaves the screen.
        if (playlistExpandable && !Audio179497_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the playlist.
            savePlaylist();
        }

        // Cancelling with interruption lets the loop in doInBackground stop at its next
        // isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected)
        {
            // Unbinding also clears serviceBinding so the next onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, so nothing stale is kept from the stopped
        // screen.
        titleView = null;
        seekBar = null;

        if (blinker != null)
            blinker.stop();
        // Collapses the refresh progress and clears the deferred request.
        stopRefreshAction();
    }

    /**
     * Collapses the refresh action view if the menu item exists, and clears refreshPending so a
     * later onCreateOptionsMenu does not show progress again.
     */
    private void stopRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Cancels any track-info lookup and clears the pending item, so no result is shown for a
     * destroyed activity, then drops the service reference before the base class finishes.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel any pending track info request.

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back; pendingItem is stored only when set, so its
     * absence restores to null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed from the live dialog only while it is showing; otherwise
        // the last known value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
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
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when the service is bound and its playlist is the same as this activity's. Most
     * control updates and the service receiver use it to ignore a service that is playing another
     * list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so the method returns true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise
     * PHONE_TYPE_NONE means no phone radio. For example, a device reporting PHONE_TYPE_NONE
     * returns false, so the ringtone entry is left out of the context menu and setAsSound refuses
     * a ringtone.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs both the blinker and the time view; when the view has not been found yet nothing
     * changes.
     */
    private void stopBlinking()
    {
        // Stop the current time blinking and leave it visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again and brings every control into line with the service. When the
     * service is absent or playing another list, the controls reset to a no-track state; otherwise
     * the bar's range, position, times and title come from the service, progress updates start if
     * playing, and a seek listener is installed.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // The early return leaves the previous seek listener on the bar; that listener only
            // seeks while isPlayingPlaylist holds.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is refreshed so no row keeps showing a playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                    
                return;
            }

            seekBar.setEnabled(true);

            // Only a service holding a track reports a usable duration. Otherwise the bar just goes back
            // to 0.
            if (audioService.hasTrack())
            {
                // The bar's maximum is the duration in the same units as getPosition, so progress
                // maps directly to a seek target.
                seekBar.setMax(audioService.getDuration());

                // Show the now playing text if no title is shown yet.
                if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String timeStr = null;
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    timeStr = TimeFormatter.format(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                
                setCurrentTimeText(timeStr);
                
                // A duration of -1 means it is unknown, and the total shows "0:00".
                int duration = audioService.getDuration();
                if (duration != -1)
                    timeStr = TimeFormatter.format(duration);
                else
                    timeStr = "0:00";
                setTotalTimeText(timeStr);
                
                // Starts the once-a-second progress chain; progressRunnable keeps it going while
                // playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A fresh listener replaces the old one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls from the service
                        // updates are ignored here.
                        if (fromUser && audioService != null)
                        {
                            // Only seek the player if it is playing this playlist.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Set the text view time field.
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });
            
            // Pause is shown while the service plays this playlist, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Picks the accent color (the toolbar theme's text color when -1 is passed, otherwise the
     * given color) and a secondary inactive color derived from it. The transport buttons, title
     * and times are tinted with the accent, and the shuffle and repeat indicators with the
     * inactive color until their update methods recolor them by mode.
     */
    private void applyThemeColors(int accent)
    {
        // If the toolbar theme attribute does not resolve, accentColor keeps its previous value.
        if (accent == -1)
        {
            // Use the accent color of the toolbar theme.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = accent;
            }
        }
        else
        {
            accentColor = accent;
        }
        
        // inactiveColor equals the accent unless the theme resolves below.
        inactiveColor = accentColor;

        // Update music controls colors
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }
    
    /**
     * A background color of -1 leaves the controls' background alone. The accent is passed on as
     * given, so -1 there also falls back to the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Called only in the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist, so
         * another list's playback cannot disturb these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                // Preparing shows the new title and the pause button at once and resets the
                // position to zero before playback begins.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    // Reset the progress bar and time field here.
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                    
                // The seek bar may have been set to null in onStop, so it is looked up again
                // before being reset.
                case Stopped: 
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    
                    // Reset the progress bar and time field here.
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    
                    // A real title is cleared to empty, while the no_track text is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Clear the title of the stopped track.
                        setTrackTitle("");
                    }
                    break;

                // updateSeekBar reloads the duration and restarts the progress chain for the new
                // track.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                    
                // Paused blinks the elapsed time; Preparing, Stopped and Playing stop the
                // blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                    
                default:
                    break;
                }

                // Update the audio item in the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
            {
                // New position in the audio stream
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String timeStr = formatTime(seekPosition);
                    setCurrentTimeText(timeStr);
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The text has changed.
                String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. If the service is stopped and a real
                // title is on screen, the title is cleared instead, matching the Stopped case
                // above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // The player is stopped, so show no text.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
            {
                // Received error. Display the error message.
                final String errorText = intent.getStringExtra(
                        "com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                // The error text replaces the title only when the broadcast carries one.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Marks the track as current in the playlist, then, if the adapter returns an item for that
     * index and the service exists, hands the playlist to the service and starts its play action
     * for that index. Without a connection, the same intent is also used to bind; with one, the
     * seek bar is refreshed.
     */
    private void playTrackAt(int newTrackIndex)
    {
        // The index is set even when the service is absent, so the list can still show the
        // selection.
        if (playlist != null)
            playlist.setCurrentIndex(newTrackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(newTrackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                null, Audio179497.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", newTrackIndex);

            // The track index extra tells the service which item to play.
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other type;
     * the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
            
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
            
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony; each failure shows a toast and returns. The work is then handed to
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome arrives
     * as a broadcast.
     */
    private void setAsSound(int itemId, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final String message = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist.isValidIndex(itemId))
        {
            item = playlist.getItem(itemId);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.type.isLiveStream())
        {
            final String message = getString(
                    R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action and its item id
     * carries the row position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Falls back to a generic header when the playlist returns no item for the
                // position.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as setAsSound does.
            if (ringtoneAllowed && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the group id as the action and the item id as the playlist position. Most handled cases
     * return true; unrecognized groups go to the base class. Groups 11, 14 and 15 count as plays
     * and are logged after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();
        // -1 marks an item not added by onCreateItemContextMenu, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        final int groupId = menuItem.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts the
        // matching lookup from pendingItem.
        if (groupId == 6)
        {
            // Show the track info.
            if (playlist != null)
            {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean played = false;
        switch (groupId)
        {
        // Write-settings access comes first: with it, the flow moves straight to the storage
        // permission step; without it, a dialog leads to the system settings and onActivityResult
        // resumes the flow. The case number is reused as the request code that later picks the
        // sound type.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestStoragePermission(1, itemId);
                else
                    requestSettingsPermission(1, itemId);
                return true;
            }
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestStoragePermission(2, itemId);
                else
                    requestSettingsPermission(2, itemId);
                return true;
            }
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestStoragePermission(3, itemId);
                else
                    requestSettingsPermission(3, itemId);
                return true;
            }
            break;

        // Builds a plain-text share intent from describeTrack, with a label-based fallback;
        // missing items and playlists only show a toast.
        case 4:
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        String messageText = describeTrack(item);
                        if (messageText.length() == 0)
                            messageText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

        // Queues a download that plays the track when finished. The play request is wrapped in an
        // immutable PendingIntent with a fresh request code from IdGenerator, because
        // PendingIntents that differ only in extras would otherwise be treated as one. It also
        // carries a second PendingIntent that reloads the saved playlist file.
        case 11:
            // Download the track and play it when done.
            if (playlist != null)
            {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio179497_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio179497_PlaylistManager.createLoadIntent(this,
                            "Audio179497_playlist.json");
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingPlayIntent != null)
                    {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with autoplay enabled starts the service.
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        played = true;
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Plain download without playback, routed like case 11 but with autoplay off.
        case 12:
            // Download the track.
            if (playlist != null)
            {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(item.uri);
                        return true;
                    }
                    final Intent downloadIntent = new Intent(
                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        // Cancelling needs a bound cache service; without one the case falls through to the final
        // return true.
        case 13:
            // Cancel the download.
            if (playlist != null && cacheService != null)
            {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    cacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;

        // Both groups play the row's track and count as a play for analytics.
        case 14:
        case 15:
            playTrackAt(itemId);
            played = true;
            break;

        // Pause and stop (17) act only when the row is the current track of the playlist the
        // service is playing; otherwise the case does nothing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        // For the service's current track, the player seeks to 0 and the stored progress is reset.
        // For any other track, only the stored progress is reset, which needs the cache service.
        // In both cases the list is redrawn.
        case 18:
            // Restart the track from the beginning.
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                else if (cacheService != null)
                {
                    cacheService.updateProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Deletes the cached copy through the bound service or, failing that, a DELETE intent to
        // AudioCacheService.
        case 19:
            // Delete the downloaded file.
            if (playlist != null)
            {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(item.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent(
                            "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Only groups 11, 14 and 15 set played; the other handled cases returned earlier or just
        // break.
        if (played)
        {
            getLogEventName();
            getString(R.string.Audio179497_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179497");
        }
        return true;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items based on
     * shareInMenu and needRefresh. refreshItem is captured here, which lets a deferred progress
     * request from updateRefreshAction take effect now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A deferred refresh progress is applied once the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                updateRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the toolbar menu. Cases that leave handled false go on to the base class, including
     * the shuffle items, which change the mode first and then still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the list position first, so the row can be restored after the expanded playlist
        // arrives, then starts a new expansion.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getLogEventName();
            getString(R.string.Audio179497_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179497");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;

        // The repeat items act only when a playlist exists; otherwise they fall through to the
        // base class.
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Prefers the service's now-playing text plus the current item's URI. Without a service
        // track it describes the playlist's current item, and a still-empty text falls back to a
        // track label. For example, title "Tune" with URI "u" gives the listening_to text for
        // "Tune" followed by " u".
        case R.id.share:
        {
            String messageText = "";
            if (audioService != null && audioService.hasTrack())
            {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
                {
                    messageText = getString(R.string.listening_to, title);
                }
                
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl())
                {
                    if (messageText.length() > 0)
                        messageText += " ";
                    messageText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                messageText = describeTrack(playlist.getCurrentItem());
            }

            if (messageText.length() == 0)
            {
                messageText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // The stop request goes through startService with the service's own stop action.
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects the saved settings each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index. Previous and next go through the service when it plays this list; otherwise they only
     * move the playlist's own index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);
                getLogEventName();
                getString(R.string.Audio179497_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179497");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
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
     * Builds share text from the item. A title gets a parenthesized list of the artist, album and
     * year that are present. For example, title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)"; album "B" and year "1999" alone give "Song (B, 1999)". The URI is appended
     * after a space when the item has one. With no title the URI alone is used, and the result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The separating space is added only after a non-empty title, which this branch
                // guarantees.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The view is found once and cached; if the controls are missing the text is dropped.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * A request to show the playing state is granted only while the service plays this playlist;
     * otherwise play is shown. Exactly one of play and pause is visible whenever both buttons
     * exist.
     */
    private void updatePlayPauseButtons(boolean playMode)
    {
        playMode = playMode && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playMode)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playMode)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        } 
    }

    /**
     * Reads the mode from the shared settings file, where a missing key gives OFF. The playlist,
     * the service and a plain OFF are consulted only when no preferences object is returned. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Restore from preferences.
        final SharedPreferences preferences = getSettings();
        if (preferences != null)
        {
            final String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null)
        {
            // See if the playlist has the mode.

            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // Get the mode from the service.

                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }
 
    /**
     * Same lookup order as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL;
     * an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Restore from preferences.
        final SharedPreferences preferences = getSettings();
        if (preferences != null)
        {
            final String modeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the service, the activity's playlist, the indicator and the settings
     * file, in that order, then shows the toast when a non-empty message is given. Menu callers
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Change it in the service.

        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Save it into the playlist.

        if (playlist != null)
            playlist.repeatMode = mode;

        // Reflect the new mode.

        updateRepeatIndicator(mode);

        // Save the mode to preferences.

        final SharedPreferences preferences = getSettings();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the activity's playlist and, when the service has one, on that too. Turning
     * shuffle on reshuffles the activity's list and, when the service list is not in the same
     * order, that one as well. Turning it off only changes the mode fields. The indicator and the
     * settings file are updated, and a non-empty message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist too unless it is the same list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the mode to preferences.

        final SharedPreferences preferences = getSettings();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color. Any other value gets the
     * plain icon in the inactive color and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // Set the drawable based on the mode and set its color.
            int color = inactiveColor;
            switch (mode)
            {
            case OFF:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive color. SHUFFLE keeps whatever drawable is
     * set and only applies the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // Set the drawable based on the mode and set its color.
            int color = inactiveColor;
            switch (mode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The named preferences file holding the repeat and shuffle modes. It is shared by name,
     * unlike the per-activity file that savePlaylistState uses.
     */
    private SharedPreferences getSettings()
    {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Hands a newly loaded playlist to the service. When the service holds a different but
     * matching version of the list, the service's current track is first carried over by index if
     * that index still holds the playing item, or else found by item and then by URI. When the
     * service holds another playlist, it returns without changing the service. The player state is
     * copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field just before calling, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when its item is the one the service
                    // reports as current; otherwise it is searched for. For example, if index 3
                    // still holds the playing item, index 3 is kept for the new list if valid
                    // there.
                    if (currentIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Find the item the service is playing in the new playlist.
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index the new playlist cannot hold is ignored, leaving its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist too, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called only in the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results on the main thread. A loaded or expanded playlist replaces the
         * activity's list with the stored modes and is synced to the service; a not-loaded result
         * starts an expansion; an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist is replaced: true when the service is bound and
                // either has no playlist or already plays this activity's list. For example, a
                // service playing another activity's list gives false, so the setPlaylist below is
                // skipped.
                boolean usesPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    usesPlaylist = false;

                // Keep the current modes for the new playlist.

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist updatedPlaylist = Audio179497_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // The loaded list is handed back to the manager to save, through the same
                    // static slot.
                    savePlaylist();

                    if (usesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update any seek bar.
                    updateSeekBar();
                    
                    // A paused service on the reloaded list makes the elapsed time blink again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // There is no usable saved playlist, so expand it.
                expandPlaylist();
            }

            else if ("com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same replacement as PLAYLIST_LOADED, without re-saving or a seek-bar update;
                // expandPlaylist already asked the manager to save after expanding.
                boolean usesPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    usesPlaylist = false;

                // Keep the current modes for the new playlist.

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist updatedPlaylist = Audio179497_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not the manager returned a playlist, so the refresh progress
                // ends either way.
                stopRefreshAction();
            }

            else if ("com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                
            }

            else if ("com.mivorio.dev531164.app638277.Audio179497.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local has the same name as the statusText field and hides it; the on-screen
                // title is not changed here.
                final String statusText = intent.getStringExtra(
                        "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                        
                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called only in the main thread.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Called only in the main thread.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * path the cache service gives for the name.
     */
    private boolean cacheFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player. The
     * activity field must be set before execution. doInBackground returns true when any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio179497 activity;
        
        @Override
        protected final void onPostExecute(Object objResult)
        {
            Boolean result = (Boolean) objResult;
            // The cast assumes doInBackground's Boolean result.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // This will be invoked only on a worker thread.
            boolean result = false;
            boolean cacheEnabled;
            boolean autoDownload;

            // Needs both a playlist and a bound cache service. When the player is bound as well,
            // playback states are also synced; otherwise only the file checks run.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // When storage is unavailable, cacheEnabled is false and every downloaded item is
                // treated as missing.
                cacheEnabled = CachePolicy.isCacheEnabled();
                autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistIsPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when another list is
                    // playing, so no row counts as the playing one.
                    AudioItem audioItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;
                        boolean isPlaying = playlistItem.matches(audioItem);
                        if (activity.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Reset any download whose file is missing.
                            if (cacheItem.cached)
                            {
                                // A flagged item loses its flag when caching is disabled or its
                                // file is gone.
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Download any queued items.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    activity.cacheService.downloadFile(playlistItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!playlistIsPlaying || !isPlaying))
                            {
                                // Stop it if it isn't the current track of the current playlist.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Runs for the playing row even when it has no download record, so its
                        // record follows the player: STREAMING or PLAYING while playing, PAUSED
                        // while paused.
                        if (playlistIsPlaying && isPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState state =
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(url, state);
                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player bound, only the file checks run; no playback states are
                    // changed.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;
                        if (activity.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Reset any download whose file is missing.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can cast it back.
            return new Boolean(result);
        }
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener receives both buttons and tells them
     * apart by the which argument, while back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String statusMessage,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        final AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(statusMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        confirmDialog.show();
    }
    
    /**
     * False for a null URI and for the URI that last failed, so such a stream is not fetched
     * again.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks whether to open the system write-settings screen. OK
     * launches it for the package named in the URI with request code 50, and onActivityResult
     * resumes from there; Cancel or back clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                        DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Let the user grant the permission in the system settings.

                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                    startActivityForResult(intent, 50);
                                    break;

                                default:

                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User has made a choice to decline the permission.

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
    }

    /**
     * After the write-settings screen returns, a granted permission moves the stored request on to
     * the storage step; a refusal clears it. Other request codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending request, then takes one of three paths. If storage access is missing and
     * a rationale is due, a dialog explains it and OK requests it. If it is missing otherwise, it
     * is requested directly. If it is already granted, the sound is set at once and the pending
     * request cleared. Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; request the permission if they agree.

                showConfirmDialog(getString(R.string.file_save_permission_request), new
                    DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request the permission.

                                ActivityCompat.requestPermissions(Audio179497.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User has made a choice to decline the permission.

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the storage request by setting the stored track as the sound type the request code
     * names. An empty or denied result does nothing, and the pending request is cleared after
     * every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Create a suitable dialog based on the id passed.
     *
     * @param id 2 for the track info dialog, 3 for the progress dialog shown while
     *           the track info is being retrieved.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 shows progress while it is fetched; other ids
        // go to the base class.
        switch (id)
        {
        case 2:
        {
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog either way clears the flag, so a recreated activity
                        // does not reopen it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        
        case 3:
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Fill in the dialogs created in onCreateDialog() before they are shown.
     *
     * @param id The dialog ID.
     * @param dialog The dialog that was created in onCreateDialog().
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // Fills dialog 2 only while showingTrackInfo is set. Each optional section's heading, rule
        // and text are hidden when its value is empty; setTrackInfo stores empty artist, album and
        // year, so those three sections are hidden after it runs.
        case 2:

            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
                View artistLine = trackInfoView.findViewById(R.id.artist_line); 
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
                View albumLine = trackInfoView.findViewById(R.id.album_line); 
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
                View yearLine = trackInfoView.findViewById(R.id.year_line); 
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); 
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
                View descriptionLine = trackInfoView.findViewById(R.id.description_line); 
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out, restoring the saved offset rather than one from before layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3:

            // Starts the lookup for the pending item. A live stream gets a metadata task, or empty
            // metadata at once if its URI matches lastBadHtml. An asset's tags are read from its
            // file descriptor, and any other item's from its URI. Each task's listener is given
            // the activity and the item.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Retrieve the stream status unless the last attempt for this stream failed.
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        // The task is kept in infoTask so cancelling the dialog or destroying the
                        // activity can stop it.
                        final MetadataTask streamTask = new MetadataTask(new Audio179497ItemListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                    break;
                }

                // Read the tags of the track.

                pendingItem = item;
                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(new Audio179497MetadataListener(this, item));
                    infoTask = assetTask;
                    try
                    {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder and the URI joined by "/", or the
                        // URI alone when there is no folder. For example, folder "a" and URI
                        // "b.mp3" give "a/b.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            // Show the basic track info without tags.
                            handler.post(new Audio179497ErrorRunnable(this, item));
                        }
                    }
                    break;
                }

                final RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179497MetadataListener(this, item));
                infoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
            }
            else
            {
                // No item was pending, for example after it was cleared; a posted runnable handles
                // the progress dialog and toast, and the failure is logged.
                if (handler != null)
                {
                    handler.post(new Audio179497ToastRunnable(this));
                }
                // With no item the progress dialog is removed and a toast tells why.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

        default:
            break;
        }
    }

    /**
     * Fills the fields that dialog 2 shows. Real metadata puts the song title under the item title
     * after two line separators and builds a status block of online state, current and unique
     * listeners, peak, maximum and bitrate. Without metadata, only the item title is used and the
     * status block stays empty. Artist, album and year are cleared, and the description comes from
     * the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        String shoutcastInfo;
        // TrackMetadata2.empty() is compared by reference and counts as no metadata.
        if (metadata != null && metadata != TrackMetadata2.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                item.title;

            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup fields at once and then, on the main thread through the handler, swaps the
     * progress dialog for the filled track-info dialog opened at the top. The analytics label
     * records whether the item's URI differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so showDialog(3) later
                    // builds a new one.
                    removeDialog(3);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    
                    String label;
                    label = hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", label);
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
     * onPrepareDialog scrolls the description to this offset, so resetting it opens the next
     * track-info dialog at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ignores null or empty text. The toast is created once and then only has its text replaced,
     * so a quick series of mode changes shows the latest message instead of queueing several.
     */
    private void showToast(String toastString)
    {
        if (toastString != null && toastString.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastString);
                toast.show();
            }
        }
    }
}
