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

public class Audio179580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
    {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper();

    // Service connection.
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when a bind is requested, in onStart or playTrack, so a second onStart before
     * onServiceConnected does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
            {
            // The service instance comes from the binder's serviceRef; the null checks on
            // audioService below still guard every use of it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar, times and
            // title match whatever the service is already doing when the activity comes back.
            refreshPlaybackUi();
            // A service paused on this same playlist makes the current-time view blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist())
                if (audioService.getState() == AudioService.PlayerState.Paused)
                    if (blinkHelper != null)
                        blinkHelper.start();

            if (playlist != null && audioService != null)
                {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is handed the local list with start
                // position 0 and auto-resume off, so nothing starts playing until asked.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    }
                else
                    {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and gives it to the adapter, so both sides share one
                    // object and one current index from then on.
                    if (playlist.isSamePlaylist(servicePlaylist))
                        {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                // An AutoPlayTrack index from the launch intent waits here until the service is
                // bound. It plays only when the service is stopped, or paused on another playlist;
                // a pause on this playlist is left alone. The index is then reset to -1 so it
                // fires once.
                if (autoPlayTrackIndex >= 0)
                    {
                    boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistRefreshPending = false;
                    }
                else if (playlistRefreshPending)
                    {
                    playTrack(0);
                    playlistRefreshPending = false;
                    }
                }

            // The icons follow the saved preferences, not the modes the service reports.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
            }
        };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
            {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // switchFile is called before requestLoad, in this order, each with its own file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179580_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            cacheServiceBound = false;
            // Losing the cache service also drops the reference held in playlistLoadTask.
            playlistLoadTask = null;
            }
        };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * True when the track resources describe an expandable playlist; it chooses between asking the
     * PlaylistManager and building the list from resources, and it is saved and restored with the
     * instance state.
     */
    private boolean playlistIsExpandable;
    private boolean playlistRefreshPending;
    private boolean retainingInstance;

    // User interface
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    int currentTrackIndex = -1;

    // Used to hold a pending action that's waiting for permission to be granted
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerStreamType = PlayerType.STREAM;

    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * a request to spin it made before the menu existed, and onCreateOptionsMenu replays that
     * request once the item is found.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private CacheBinding playlistLoadTask;
    /**
     * Cancelled and dropped in onStop so no sync result lands after the activity is stopped.
     */
    private MediaSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view was found; it is
     * saved, restored and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * The trackInfo fields hold exactly what dialog 2 displays; showTrackInfo writes them and
     * onSaveInstanceState stores them so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * trackInfoItem is the track being looked up and trackInfoTask the lookup in flight; both are
     * cleared together when a result arrives, the lookup fails or the progress dialog is
     * cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on another thread is seen by isNewBadHtml; it is also saved and
     * restored with the instance state.
     */
    volatile String lastBad7Html;

    private Playlist playlist;
    /**
     * Track index requested by the launching intent, -1 when none; it is consumed once by
     * onServiceConnected or refreshPlaylistView, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrackIndex = -1;

    // Listens for track changes and playback state changes from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // Every service broadcast is ignored while the service is on another playlist, so
            // playback started elsewhere does not repaint this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
                {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                @SuppressWarnings("unused") int player = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                    {
                    // While the service prepares, the pause button is shown and the position is
                    // reset to 0 before any POSITION_CHANGED arrives.
                    case Preparing:
                        {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                        }

                    case Stopped:
                        {
                        // seekBar may be null after onStop cleared it, so it is looked up again
                        // before it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is blanked unless it already reads no_track, so the
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(Audio179580.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                        }

                    case Playing:
                        {
                        // A full refresh reads duration and position again and restarts the
                        // one-second progress updater if the service is playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                        }

                    case Paused:
                        {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the current-time blink; Playing
                        // and Preparing stop it again through startTitleBlink.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                        }

                    default:
                        break;
                    }

                // The rows are redrawn after any state change so each one can show the new playing
                // state; recyclerView is used without a null check here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
                {
                // The playback position in the current track changed.
                if (seekBar != null)
                    {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text that arrives while the
                // service is stopped is shown as blank, unless the title already reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                    // Clear the text if playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    }
                else
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }
                setTrackTitle(nowPlayingText);
                }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
                {
                }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
                {
                String messageString = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (messageString != null)
                    setTrackTitle(messageString);
                }
            }
        }

    private AudioServiceReceiver audioServiceReceiver;

    // Listens for results from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // syncService is computed before the playlist field is replaced, so it compares
                // the service's playlist with the list that was on screen before the load.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat and shuffle modes replace whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio179580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save any changes made.
                    savePlaylist();

                    // When the service had no playlist or held the old one, it is pointed at the
                    // loaded list again and restarts from position 0.
                    if (syncService)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            if (blinkHelper != null)
                                blinkHelper.start();
                    }
                }
            else if ("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // With no saved playlist to load, the list is expanded instead, and the EXPANDED
                // broadcast delivers it.
                requestPlaylistExpand();
                }
            else if ("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Same steps as PLAYLIST_LOADED except that savePlaylist is not called here;
                // requestPlaylistExpand already sends SAVE_AFTER_EXPANDING to the manager.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio179580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (syncService)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }
                    }

                // We have a playlist, stop refreshing.
                stopRefreshAction();
                }
            else if ("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
            else if ("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusString != null)
                    {
                    // valueOf throws IllegalArgumentException for an unrecognised status. Only
                    // ERROR_EXPANDING stops the refresh spinner; loading and saving errors leave
                    // it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                        {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        if (audioService != null && newPlaylist != null)
            {
            // Without a service playlist the new list is handed over as it stands; with one, the
            // service's current track is carried into the new list first.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                {
                // The prepare hook runs before the identity check below.
                Playlist.prepare();
                // When the service's playlist is not isEqualTo the current playlist field, the new
                // list goes ahead only if it isSamePlaylist as the service's; otherwise the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist))
                    {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept only when the item at that index is the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI. For example, with service index 3 but the
                    // current item now at position 5 of the new list, indexOf returns 5.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                        {
                        AudioItem currentServiceTrack = audioService.getCurrentItem();
                        if (currentServiceTrack != null)
                            {
                            serviceTrackIndex = newPlaylist.indexOf(currentServiceTrack);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(currentServiceTrack.uri);
                            }
                        else
                            {
                            serviceTrackIndex = -1;
                            }
                        }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                // The new list takes the service's player state, which savePlaybackState later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
                }

            // The service always ends up on the new list with start position 0, whether or not it
            // had a playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
            }
        }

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
        return getString(R.string.Audio179580_activity_title);
        }

    @Override
    public final void loadAds()
        {
        super.loadAds();
        // The content ad placement is loaded after the base class has loaded its own ads.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        }

    @Override
    protected final boolean shouldShowAds()
        {
        return adPolicy.isEnabled(this, "none");
        }

    @Override
    protected final void setContentLayout()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    protected void onRestoreInstanceState(Bundle state)
        {
        super.onRestoreInstanceState(state);
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        // The lookup item is stored only while a lookup is pending; on restore its presence sets
        // hasNullInstance, which makes onCreate ask for a playlist with a max age of 0.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while dialog 2 is showing; otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
            {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
                {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    protected void onPause()
        {
        super.onPause();

        // Pausing stores the first fully visible list row and the playlist's state and current
        // index in the activity's own preferences.
        savePlaybackState();
        retainingInstance = false;
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Set during a configuration-change hand-off; onPause resets it.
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

    @Override
    protected void onStart()
        {
        super.onStart();

        playerStreamType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBindPending)
            {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound)
            {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

        // Register the AudioServiceReceiver so the activity knows what the music service is doing.
        if (audioServiceReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        // Register the SetRingtoneReceiver so the activity knows when ringtones are set.
        if (setRingtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }

        // Register the PlaylistManagerReceiver so the activity knows if the playlist loaded or refreshed.
        if (playlistManagerReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }

        // If the service is not bound yet, this shows the idle no_track state; onServiceConnected
        // refreshes again once the binding completes.
        refreshPlaybackUi();
        }

    @Override
    protected void onStop()
        {
        super.onStop();

        // An expandable playlist is saved on stop only when the manager is not already saving or
        // expanding, so this save does not overlap one of its jobs.
        if (playlistIsExpandable && !Audio179580_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // Unbind from the AudioService.
        if (serviceBound)
            {
            // Both binding flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
            }

        if (cacheServiceBound)
            {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            }

        // Unregister the AudioServiceReceiver so the activity no longer gets messages.
        if (audioServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        // Unregister the SetRingtoneReceiver so the activity no longer gets messages.
        if (setRingtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }

        // Unregister the PlaylistManagerReceiver so the activity no longer gets messages.
        if (playlistManagerReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }

        // The cached title and seek bar views are dropped so the setters look them up afresh, and
        // the blink and refresh spinner are stopped.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null)
            blinkHelper.stop();
        stopRefreshAction();
        }

    @Override
    protected void onDestroy()
        {
        // A lookup still running is cancelled, and the service reference is dropped so later
        // callbacks see no service.
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
        }

    /**
     * Called when the user navigates back to this activity, restarting it.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // with a max age of 86400000 ms, which is 24 hours, and any other status does nothing.
        if (playlistIsExpandable)
            {
            AdLoader.refresh();
            PlaylistStatus status = Audio179580_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                requestPlaylistExpand();
                }
            else if (status == PlaylistStatus.SAVED)
                {
                requestPlaylistLoad(86400000L);
                }
            }
        }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        // Each entry's group is the action and its item id is the row position, which lets
        // onContextItemSelected recover both. For example, a long press on row 4 with only sharing
        // enabled adds group 6 id 4 (track info) and group 4 id 4 (share).
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null)
                {
                menu.setHeaderTitle(listItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs hasTelephony; with the flag defaults at the end of the
            // class only track info and share are added.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int id = item.getItemId();
        if (id == -1)
            {
            // Not from a context menu
            return super.onContextItemSelected(item);
            }

        int groupId = item.getGroupId();
        // Group 6 stores the chosen track and opens progress dialog 3; onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6)
            {
            if (playlist != null)
                {
                AudioItem listItem = playlist.getItem(id);
                if (listItem != null)
                    {
                    listItem.type.isLiveStream();
                    trackInfoItem = listItem;
                    showDialog(3);
                    }
                }
            return true;
            }

        Intent intent = null;
        switch (groupId)
            {
            case 1:
                {
                if (ringtoneMenuEnabled)
                    {
                    // Ringtone, notification and alarm each need two permissions in turn:
                    // WRITE_SETTINGS first, then storage. The group number is reused as the
                    // request code so the permission callbacks can tell the three apart.
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                    }
                break;
                }
            case 2:
                {
                if (notificationMenuEnabled)
                    {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                    }
                break;
                }
            case 3:
                {
                if (alarmMenuEnabled)
                    {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                    }
                break;
                }
            case 4:
                {
                if (shareMenuEnabled)
                    {
                    if (playlist != null)
                        {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null)
                            {
                            // The share text comes from the item's title, details and URI; the
                            // TrackLabels fallback is used only when the built text is empty.
                            String shareText = buildNowPlayingText(listItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        else
                            {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                            }
                        }
                    else
                        {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        }

                    if (intent != null)
                        startActivity(intent);
                    }
                break;
                }
            case 11:
                {
                // Download, then play when complete
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // the platform hands back an existing PendingIntent for an equal intent
                        // with the same request code instead of creating a new one with these
                        // extras.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent resultIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", id);
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179580_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", audioTitle);

                        // The play intent carries a second PendingIntent that starts a load of the
                        // playlist JSON file, next to the track index, playlist id, manager prefix
                        // and optional title.
                        Intent reloadIntent = Audio179580_PlaylistManager.createLoadIntent(this, "Audio179580_playlist.json");
                        resultIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, resultIntent, 0);
                        // A null PendingIntent stops the flow with a toast; true is returned so
                        // the menu event still counts as handled.
                        if (autoPlayIntent == null)
                            {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                            }

                        // With the cache service bound, the download is started directly with the
                        // auto-play intent; otherwise the service is started with the same data as
                        // DOWNLOAD intent extras.
                        if (audioCacheService != null)
                            {
                            // Start the download and have it play the track when complete
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                        else
                            {
                            // The cache service isn't bound, so start it with an explicit download intent.
                            intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                            }

                        getEventName();
                        getString(R.string.Audio179580_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio179580");
                        }
                    }
                break;
                }
            case 12:
                {
                // Download without playing
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(id);
                    // Download only: live streams and non-downloadable items are skipped, and the
                    // explicit-intent fallback sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.downloadFile(audioItem.uri);
                            }
                        else
                            {
                            intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        }
                    }
                break;
                }
            case 13:
                {
                // Remove
                if (playlist != null && audioCacheService != null)
                    {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                break;
                }
            case 14:
            case 15:
                {
                // Play
                playTrack(id);
                getEventName();
                getString(R.string.Audio179580_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179580");
                break;
                }
            case 16:
                {
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }
            case 17:
                {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }
            case 18:
                {
                // Stream from Cache
                if (audioService != null && playlist != null)
                    {
                    boolean updated = false;
                    // For the service's current track the player also seeks to 0; for any other
                    // track only the cache's stored progress for its URI is reset to 0. The list
                    // is redrawn only when one of these ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        updated = true;
                        }
                    else if (audioCacheService != null)
                        {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        updated = true;
                        }

                    if (updated)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;
                }
            case 19:
                {
                // Delete from Cache
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        {
                        // Deletion goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent that starts the service.
                        if (audioCacheService != null)
                            {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        else
                            {
                            intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            }
                        }
                    }
                break;
                }
            default:
                return super.onContextItemSelected(item);
            }
        return true;
        }

    /**
     * Called once the activity is ready to run by the user.
     *
     * @param savedInstanceState The collection of data previously saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179580_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View stubbedView = stub.inflate();
            if (stubbedView == null)
                stub.setVisibility(View.GONE);
            }

        // All transport and mode buttons share this activity as their listener; onClick tells them
        // apart by view id.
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

        // The recycler view is required; much of the code below uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasNullInstance = false;
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // hasNullInstance is true when a track-info lookup was pending at save time.
            hasNullInstance = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for a service broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        Intent intent = getIntent();
        if (intent != null)
            {
            // -1 means no auto-play; the index is used once the service is bound.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

        playlistRefreshPending = false;

        // When the manager is idle the playlist source is decided afresh. An expandable list is
        // requested with a max age of 86400000 ms, or 0 while track-info state is being restored;
        // otherwise the list is built from the resource arrays and shown right away. When the
        // manager is busy, its broadcast will deliver the list.
        if (!Audio179580_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio179580_track_types, R.array.Audio179580_track_files);
            if (playlistIsExpandable)
                {
                // Request the playlist if not working with variables saved from onSaveInstanceState()
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !hasNullInstance ? 86400000L : 0L);
                }
            else
                {
                // Playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179580/playlist_638277_531164_179580";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio179580_track_files,
                        R.array.Audio179580_track_titles, R.array.Audio179580_track_descriptions,
                        R.array.Audio179580_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
                }
            }
        else
            {
            if (savedInstanceState == null)
                {
                // Only a fresh start computes these here; after recreation the values restored
                // from the bundle are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio179580_track_types, R.array.Audio179580_track_files);
                }

            if (Audio179580_PlaylistManager.isExpanding(this))
                {
                // Spin the UI
                startRefreshAction();
                }
            }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
        }

    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog;
        // These are managed dialogs: onCreateDialog builds one instance per id, and
        // onPrepareDialog runs before every showDialog, so the contents are set there.
        switch (id)
            {
            case 2:
                {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                showingTrackInfo = false;
                                }
                            }).create();
                break;
                }
            case 3:
                {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling acts only while a lookup task exists: it stops the task,
                        // forgets the item and removes the dialog so the next showDialog(3) builds
                        // a new one.
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
            }

        return dialog;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
            {
            // Each optional field shows its heading, divider and text only when non-empty and
            // hides all three otherwise; a missing title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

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
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            {
                            // The scroll is restored in a posted runnable so it runs after the
                            // newly filled text has been laid out.
                            scrollView.post(new Runnable()
                                {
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        else if (id == 3)
            {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
                {
                // For live streams a metadata task runs only when isNewBadHtml accepts the URI;
                // otherwise empty metadata is shown at once.
                if (audioItem.type.isLiveStream())
                    {
                    if (isNewBadHtml(audioItem.uri))
                        {
                        trackInfoItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio179580ItemListener(this, audioItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        }
                    else
                        {
                        showTrackInfo(this, audioItem, TrackMetadata2.empty());
                        }
                    }
                else
                    {
                    trackInfoItem = audioItem;
                    MetadataListener dialogCallback = new Audio179580MetadataListener(this, audioItem);
                    // Asset tracks are opened from the APK assets; a playlist folder is prepended,
                    // so folder "audio" and URI "a.mp3" give "audio/a.mp3". An IOException clears
                    // the lookup state and posts the error runnable.
                    if (audioItem.isAsset())
                        {
                        // Local file
                        AssetInfoTask assetTask = new AssetInfoTask(dialogCallback);
                        trackInfoTask = assetTask;
                        try
                            {
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                        catch (IOException e)
                            {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio179580ErrorRunnable(this, audioItem));
                            }
                        }
                    else
                        {
                        // Remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(dialogCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
            else
                {
                // With no item to look up, the progress dialog is dismissed with a toast.
                if (handler != null)
                    handler.post(new Audio179580ToastRunnable(this));
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }

    @Override
    public final void onItemClick(int index)
        {
        // Negative positions, such as the -1 a RecyclerView reports for a row that is gone, are
        // ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getString(R.string.Audio179580_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179580");
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
            {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item exists only when needRefreshAction is set; a spin requested before the
        // menu existed is started as soon as the item is found.
        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                {
                startRefreshAction();
                }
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
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
            {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
                {
                // The submenu checks follow the saved preferences every time the menu opens; any
                // mode other than SEQUENTIAL checks "on".
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
                }
            }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
            {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
                {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Off is the default check; only ONE_TRACK and ALL_TRACKS choose a different
                // entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;

        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
                }

            case R.id.refresh:
                {
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getString(R.string.Audio179580_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179580");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
                }

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;
                }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                {
                Playlist.ShuffleMode mode;

                if (item.getItemId() == R.id.shuffle_mode_off)
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                else
                    mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
                }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                {
                // Repeat changes need a playlist; without one the item is passed on to the
                // superclass.
                if (playlist != null)
                    {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_all)
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    else if (item.getItemId() == R.id.repeat_mode_single)
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    }
                break;
                }

            case R.id.share:
                {
                String shareText = "";
                // The share text comes from the service's now-playing text and current URI when it
                // has a track, else from the local current item, and else from the TrackLabels
                // label for currentTrackIndex. For example, now-playing text T and a URL U give
                // the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack())
                    {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                        {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                if (shareText.length() == 0)
                    {
                    String trackName = TrackLabels.getLabel(this, currentTrackIndex);
                    shareText = getString(R.string.listening_to, trackName);
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
                }

            default:
                break;
            }

        return (handled) ? true : super.onOptionsItemSelected(item);
        }

    // Builds the share text for a track: title, details in parentheses and the web address if any.
    private String buildNowPlayingText(AudioItem item)
        {
        String text = "";
        if (item != null)
            {
            String title = item.title;
            if (title != null && title.length() > 0)
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                    {
                    String details = title + " (";
                    if (hasArtist)
                        {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                        }
                    else if (hasAlbum)
                        {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                        }
                    else if (hasYear)
                        {
                        details += year;
                        }
                    title = details + ")";
                    }

                if (item.hasUrl())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
                }
            else if (item.uri != null && item.uri.length() > 0)
                {
                text = item.uri;
                }
            }
        return getString(R.string.listening_to, text);
        }

    /**
     * Created when the activity is constructed, so it posts to the thread that constructs the
     * activity; lookup results use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Static so lookup callbacks can call it with the owning activity. The pending lookup state is
     * cleared at once, and the dialog work is posted to the handler.
     */
    static void showTrackInfo(final Audio179580 owner, final AudioItem item, final TrackMetadata2 metadata)
        {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        if (owner.handler != null)
            {
            owner.handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    owner.removeDialog(3);

                    String shoutcast = "";

                    // Listener statistics are built only for real metadata; the shared empty
                    // instance is detected by identity. A non-zero status selects the online
                    // heading.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                        {
                        String ls = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the track title after
                        // two line separators.
                        owner.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + ls + ls + metadata.getSongTitle() : item.title;

                        String statusHeading = owner.getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        int currentListenerCount = metadata.currentListeners;
                        int peakListenerCount = metadata.peakListeners;
                        int maxListenerCount = metadata.maxListeners;
                        int bitrate = metadata.bitrate;

                        shoutcast = statusHeading + ls
                                + owner.getString(R.string.metadata_current_listeners, currentListenerCount, metadata.uniqueListeners) + ls
                                + owner.getString(R.string.metadata_peak_listeners, peakListenerCount) + ls
                                + owner.getString(R.string.metadata_max_listeners, maxListenerCount) + ls
                                + owner.getString(R.string.metadata_bitrate, bitrate);
                        }
                    else
                        {
                        owner.trackInfoTitle = item.title;
                        }

                    owner.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so their sections stay hidden; only the
                    // title, statistics and description are shown.
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                    owner.trackInfoDescription = item.description;
                    owner.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only when it is true.
                    owner.showingTrackInfo = true;
                    owner.showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", owner.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                });
            }
        }

    // Ends the pending lookup once the track info helpers have its result.
    static void endTrackInfoLookup(Audio179580 owner)
        {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        }

    // The track info dialog opens at its top.
    static void resetTrackInfoScroll(Audio179580 owner)
        {
        owner.trackInfoScrollY = 0;
        }

    private boolean isNewBadHtml(String hash)
        {
        // Returns false for a null value and for a value equal to lastBad7Html, true for anything
        // else.
        return hash != null && !hash.equals(lastBad7Html);
        }

    @Override
    public void onClick(View v)
        {
        if (v != null)
            {
            Intent intent;
            switch (v.getId())
                {
                case R.id.play:
                    {
                    if (audioService != null)
                        {
                        // Play hands the local playlist to the service and starts from its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int start = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", start);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio179580_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio179580");
                        }
                    break;
                    }

                case R.id.pause:
                    {
                    if (audioService != null)
                        {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    break;
                    }

                case R.id.stop:
                    {
                    if (audioService != null)
                        {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    break;
                    }

                case R.id.prev:
                    {
                    // While the service is on this playlist, previous and next go to the service;
                    // otherwise only the local current index moves and the list is redrawn,
                    // without starting playback.
                    if (isPlayingThisPlaylist())
                        {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    else if (playlist != null)
                        {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    else
                        {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        }
                    break;
                    }

                case R.id.next:
                    {
                    if (isPlayingThisPlaylist())
                        {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    else
                        {
                        if (playlist != null)
                            {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        else
                            {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            }
                        }
                    break;
                    }

                case R.id.indicator_shuffle:
                    {
                    String shuffleText;
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    // The shuffle button toggles between the two modes and shows a toast with the
                    // new state.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleText = getString(R.string.audio_shuffle_is_on);
                        }
                    else
                        {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleText = getString(R.string.audio_shuffle_is_off);
                        }
                    setShuffleMode(mode, shuffleText);
                    break;
                    }

                case R.id.indicator_repeat:
                    {
                    Playlist.RepeatMode repeat = getSavedRepeatMode();
                    int resId;
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                    // for each step.
                    switch (repeat)
                        {
                        case OFF:
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            resId = R.string.repeating_current_song;
                            setRepeatMode(repeat, getString(resId));
                            break;

                        case ONE_TRACK:
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            resId = R.string.repeating_all_songs;
                            setRepeatMode(repeat, getString(resId));
                            break;

                        case ALL_TRACKS:
                            repeat = Playlist.RepeatMode.OFF;
                            resId = R.string.repeat_is_off;
                            setRepeatMode(repeat, getString(resId));
                            break;
                        }
                    break;
                    }
                default:
                    break;
                }
            }
        }

    private void requestPlaylistExpand()
        {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179580_PlaylistManager.class);
        // The manager's shared current playlist is first replaced by a fresh expander build
        // carrying path, source, modes and class name; the intent then names the resource arrays,
        // the JSON file name and SAVE_AFTER_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179580/playlist_638277_531164_179580";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio179580_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179580_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179580_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179580_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179580_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179580_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now and is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startRefreshAction();
        }

    // Build the list from the playlist. If the auto-play intent was received before the
    // audioService is ready, the track is started later in onServiceConnected().
    private void refreshPlaylistView()
        {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, and the list scrolls to
        // the row stored by savePlaybackState.
        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179580));
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
            {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
            }

        // Auto-play and refresh playback need both a playlist and a bound service; otherwise
        // onServiceConnected handles them later.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrackIndex >= 0)
            {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule as in onServiceConnected: a stopped service, or one paused on another
            // playlist, starts the requested track; a pause on this playlist is kept.
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
            }
        else
            {
            // With no refresh pending the method returns before clearing the flag.
            if (!playlistRefreshPending)
                return;

            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                playTrack(0);
            }

        playlistRefreshPending = false;
        }

    private boolean isPlayingThisPlaylist()
        {
        // False whenever the service or the local playlist is missing.
        boolean retVal = false;

        if (audioService != null)
            {
            if (playlist != null)
                {
                Playlist servicePlaylist = audioService.getPlaylist();
                retVal = playlist.isSamePlaylist(servicePlaylist);
                }
            }

        return retVal;
        }

    private SharedPreferences getSettingsPreferences()
        {
        // A named preferences file, separate from the per-activity file used by getPreferences,
        // holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
        }

    private Playlist.ShuffleMode getSavedShuffleMode()
        {
        Playlist.ShuffleMode retVal = null;

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null)
            retVal = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (retVal == null)
            {
            if (playlist != null)
                {
                retVal = playlist.shuffleMode;
                }
            else
                {
                if (audioService != null)
                    retVal = audioService.getShuffleMode();
                else
                    retVal = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        return retVal;
        }

    private Playlist.RepeatMode getSavedRepeatMode()
        {
        Playlist.RepeatMode retVal = null;

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null)
            retVal = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (retVal == null)
            {
            if (playlist != null)
                {
                retVal = playlist.repeatMode;
                }
            else
                {
                if (audioService != null)
                    retVal = audioService.getRepeatMode();
                else
                    retVal = Playlist.RepeatMode.OFF;
                }
            }

        return retVal;
        }

    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            // Save the state of the playlist
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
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
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                    }
                }
            }
        }

    private void savePlaylist()
        {
        // Save the playlist changes via the PlaylistManager
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.action.SAVE",
                null, this, Audio179580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179580_playlist.json");
        // The manager takes the playlist from its shared static slot, so the slot must be filled
        // before the SAVE intent starts it.
        Audio179580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    private boolean cacheFileExists(String fileName)
        {
        // False without a bound cache service or with an empty file name; otherwise the answer
        // depends on the file at the cache service's path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
        }

    private void checkStoragePermissionAndSet(int requestCode, int itemIndex)
        {
        // Check for file access permission if needed.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // We do not have the required permission and need to request it.
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                // Show an explanation to the user *asynchronously*. After the user sees the explanation,
                // try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                        {
                        switch (i)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179580.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                        {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        }
                    });
                }
            else
                {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                }
            }
        else
            {
            // With storage permission already granted the action runs at once; request codes 1, 2
            // and 3 map to ringtone, notification and alarm.
            switch (requestCode)
                {
                case 1:
                    {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    }

                case 2:
                    {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    }

                case 3:
                    {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    }
                }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
            }
        }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
        {
        // Request code 50 ties the system WRITE_SETTINGS screen to onActivityResult, which
        // continues with the storage check.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
                {
                switch (i)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialogInterface)
                {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                }
            });
        }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
        {
        // Both buttons share one click listener, which tells them apart by the button constant
        // passed to onClick.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case 1:
                {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                }

            case 2:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                }

            case 3:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        // The pending pair is cleared after every result, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        switch (requestCode)
            {
            case 50:
                {
                // The result code is not consulted; the permission itself is checked again, and on
                // success the flow continues to the storage step with the saved pair.
                if (canWriteSettings())
                    {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                else
                    {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    }

                break;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    private static String getEventName()
        {
        // Returns "audio_event".
        String category = "Audio";
        category = category.toLowerCase();
        return category + "_event";
        }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
        {
        // The mode goes to the service, the local playlist, the icon and the preferences; the
        // toast appears only for non-empty text.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
                }
            }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
        }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
        {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            {
            switch (mode)
                {
                // ONE_TRACK has its own drawable; ALL_TRACKS reuses the plain repeat drawable and
                // differs from OFF only by taking the primary color.
                case OFF:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                case ONE_TRACK:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                case ALL_TRACKS:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                default:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }
                }
            }
        }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
        {
        // Choosing SHUFFLE reshuffles the local playlist every time, even when it was already
        // shuffled.
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                // Generate a new queue unless it matches the local playlist.
                boolean needsGenerating = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needsGenerating)
                    servicePlaylist.shuffle();
                }
            }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                }
            }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
        }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
        {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            {
            switch (mode)
                {
                case SEQUENTIAL:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                // SHUFFLE keeps the current drawable and only changes its tint to the primary
                // color.
                case SHUFFLE:
                    {
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                default:
                    {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }
                }
            }
        }

    private void setTrackTitle(String text)
        {
        // statusText is recorded even when no title view is found, so the saved state keeps the
        // text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
        }

    private void setCurrentTimeText(String text)
        {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
        }

    private void setTotalTimeText(String text)
        {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
        }

    private boolean titleVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible; nothing changes while
     * that view is missing.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeView != null)
                {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
                }
            }
        });

    // Stops the blinking and leaves the current time visible.
    private void startTitleBlink()
        {
        if (blinkHelper != null && currentTimeView != null)
            {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    private void updatePlayPauseButtons(boolean playing)
        {
        // A playing state shows the pause button only when the service is on this playlist;
        // otherwise the play button stays visible.
        boolean playingThisPlaylist = playing;

        // Update the UI button state to show play or pause
        if (playingThisPlaylist)
            playingThisPlaylist = isPlayingThisPlaylist();

        // If this is playing this playlist, show pause button, otherwise show play button.
        if (!playingThisPlaylist)
            {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
            }
        else
            {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public void run()
            {
            // Runs every second while the service plays: it reschedules itself through
            // seekBar.postDelayed and stops once playback ends or the seek bar is gone.
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                        {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    else
                        {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                        }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

    private void refreshPlaybackUi()
        {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService != null && isPlayingThisPlaylist())
                {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                    {
                    // Set the seek bar.
                    seekBar.setMax(audioService.getDuration());
                    // If there is not already a title in place, set the status.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set seek position
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                        {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        }

                    // Set track length
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                // Only drags by the user seek, and only while this playlist is the service's;
                // progress changes set from code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                        if (fromUser)
                            {
                            if (audioService != null)
                                {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
                }
            else
                {
                // Idle state: the bar is disabled, times read 0:00, the title shows no_track and
                // the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state, then redraws the list when anything changed. doInBackground reads the activity's
     * fields from a background thread.
     */
    final class MediaSyncTask extends AsyncTask<Void, Void, Boolean>
        {
        Audio179580 activity;

        MediaSyncTask(Audio179580 activity)
            {
            this.activity = activity;
            }

        @Override
        protected Boolean doInBackground(Void... v)
            {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
                {
                boolean cachePolicy = CachePolicy.isCacheEnabled();
                boolean preCachePolicy = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                    {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row of this list is matched against the live track.
                    AudioItem currentServiceItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int items = activity.playlist.size();
                    for (int index = 0; index < items; index++)
                        {
                        if (isCancelled())
                            break;

                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null)
                            {
                            String url = listItem.uri;
                            boolean currentItem = listItem.matches(currentServiceItem);

                            if (activity.audioCacheService.isDownloaded(url))
                                {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                // An item flagged as cached loses the flag when its file is gone
                                // or caching is disabled; a DOWNLOADED item gains the flag when
                                // its file exists and is reset to NONE otherwise.
                                if (item.cached)
                                    {
                                    // Make sure the file is still in the cache directory
                                    fileExists = cachePolicy ? activity.cacheFileExists(item.fileName) : false;
                                    if (!fileExists)
                                        {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                        }
                                    }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // Make sure the file is still in the cache directory
                                    fileExists = cachePolicy ? activity.cacheFileExists(item.fileName) : false;
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                    }

                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable non-stream items
                                // start downloading; PLAYING or STREAMING records that are not the
                                // live track become STOPPED.
                                if (preCachePolicy && state == CacheItem.CacheState.QUEUED)
                                    {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(listItem.uri);
                                    }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentItem))
                                    {
                                    // Not playing this list or not the current track, so mark it stopped.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                    }
                                }

                            // The live track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && currentItem)
                                {
                                if (activity.audioService.isPlaying())
                                    {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // No audioService
                    int items = activity.playlist.size();
                    for (int index = 0; index < items; index++)
                        {
                        if (isCancelled())
                            break;

                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null)
                            {
                            String url = listItem.uri;

                            if (activity.audioCacheService.isDownloaded(url))
                                {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                if (item.cached)
                                    {
                                    fileExists = cachePolicy ? activity.cacheFileExists(item.fileName) : false;
                                    if (!fileExists)
                                        {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                        }
                                    }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    fileExists = cachePolicy ? activity.cacheFileExists(item.fileName) : false;
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                if (activity.audioCacheService == null)
                    {
                    }
                }
            return Boolean.valueOf(changed);
            }

        @Override
        protected void onPostExecute(Boolean changed)
            {
            // The list is redrawn only for a completed run that changed something, with the
            // recycler view still present.
            if (!isCancelled() && changed && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }

        @Override
        protected void onCancelled()
            {
            }
        }

    private void requestPlaylistLoad(long maxAgeMillis)
        {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179580.PlaylistManager.action.LOAD", null, this, Audio179580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179580_playlist.json");
        // 0 or 86400000 ms (24 hours) in the calls shown; the manager receives the age limit as an
        // extra.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        }

    private void playTrack(int index)
        {
        // Update the index of the current list item in the play queue.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; a missing adapter or item, or an unbound service,
        // ends the method here.
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);

            // Set it to the current track and load
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // When the service is not bound, the activity binds with the same play intent;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound)
                {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            else
                {
                refreshPlaybackUi();
                }
            }
        }

    private int displayRotation = -1;

    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            // One Toast is reused, so quick repeated mode changes replace its text instead of
            // queueing more toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    private void startRefreshAction()
        {
        // Without the menu item the request is remembered in startProgressWhenReady, which is also
        // saved with the instance state.
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    private void stopRefreshAction()
        {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
        }

    private boolean canWriteSettings()
        {
        boolean canWrite = true;
        // Below API 23 this is always true; from 23 on the system's per-app write-settings grant
        // decides.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
        }

    private boolean hasTelephony()
        {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = false;

        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
        if (telephonyService == null)
            has = true;
        else if (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            has = true;

        return has;
        }

    private void applyThemeColors(int tint)
        {
        // -1 takes the text color of the toolbar theme when that attribute resolves; otherwise the
        // existing primary color is kept.
        if (tint == -1)
            {
            int toolbarAttributes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttributes != 0)
                {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttributes));
                primaryIconColor = tint;
                }
            }
        else
            {
            primaryIconColor = tint;
            }
        // The secondary color starts equal to the primary and is derived from it when the toolbar
        // theme resolves; the shuffle and repeat indicators use it, all other controls the
        // primary.
        secondaryIconColor = primaryIconColor;
        int toolbarAttributes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttributes != 0)
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarAttributes), primaryIconColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryIconColor);
        }

    @Override
    protected final void applyColors(int background, int tint)
        {
        // -1 leaves the controls' background unchanged; the tint is applied either way.
        if (background != -1)
            {
            controlsBackgroundColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        applyThemeColors(tint);
        }

    private int controlsBackgroundColor;

    /**
     * Feature flags for the menus: sharing is on, while the alarm, notification and ringtone
     * entries stay out of the context menu with these values.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;

    private void setAsRingtone(int id, int type)
        {
        // External storage must be mounted before the ringtone service is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem listItem = null;
                if (playlist.isValidIndex(id))
                    listItem = playlist.getItem(id);

                if (listItem != null)
                    {
                    // Live streams are refused with a toast naming the sound type, and the
                    // ringtone type is also refused when hasTelephony returns false.
                    boolean isStream = listItem.type.isLiveStream();
                    if (!isStream)
                        {
                        if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony())
                            {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                            }

                        // The service receives the track, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", listItem);
                        String folder = playlist.folder;
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        }
                    else
                        {
                        String typeStr = getRingtoneTypeName(type);
                        String errorStr = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast toast = Toast.makeText(this, errorStr, Toast.LENGTH_LONG);
                        toast.show();
                        }
                    }
                else
                    {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                    }
                }
            else
                {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                }
            }
        else
            {
            // External storage is not available.
            String typeStr = getRingtoneTypeName(type);
            String errorStr = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast toast = Toast.makeText(this, errorStr, Toast.LENGTH_LONG);
            toast.show();
            }
        }

    private String getRingtoneTypeName(int type)
        {
        int resId;
        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types shown are accepted; callers in this class
                // pass nothing else.
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return getString(resId);
        }
    }
