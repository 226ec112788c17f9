/*
 * Drives a screen that lists the tracks of one playlist, with a seek bar, time and title displays
 * and transport buttons, while playback runs in AudioService and offline copies in
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio179539_PlaylistManager to load its saved JSON copy. The manager answers with local
 * broadcasts whose handler replaces the playlist field, pushes it to the audio service and saves
 * it. onStart binds both services and registers three local receivers, and onStop undoes all of
 * that, so bindings and receivers exist only between the two. Shuffle and repeat choices live in
 * shared preferences and are reapplied to every playlist that arrives, while row context menus
 * dispatch on group id to track info lookups, sharing, caching commands and setting a track as a
 * phone sound.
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
 * Serves as the adapter's context-menu and item-click listener and as the click listener of the
 * transport buttons; refreshList passes this activity to the PlaylistAdapter constructor three
 * times, ahead of the playlist.
 */
public class Audio179539 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; shouldShowAds is its only user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour of the music controls, taken from applyColors whenever a background other
     * than -1 arrives.
     */
    private int accentColor;

    ///////////////////////////////////////////////////
    // Dialog ids
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * The pending id is shown first: onPrepareDialog starts the metadata lookup for it, and
     * showTrackInfo later removes it and shows DIALOG_TRACK_INFO in its place.
     */
    private final static int DIALOG_TRACK_INFO_PENDING = 3;

    ///////////////////////////////////////////////////
    // Request codes used after asking for the storage permission
    private final static int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes double as the value kept in pendingRequestType and as the request code of the
     * storage permission request, which onRequestPermissionsResult switches on to choose the sound
     * type.
     */
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;

    /**
     * Request code of the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult can tell that screen's return from the permission requests.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    ///////////////////////////////////////////////////
    // Receiver for events fired by AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the playback controls from the service's STATE_CHANGED, POSITION_CHANGED,
         * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts; any other action that reaches it falls
         * through every branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped while the service holds another playlist, or while no
            // service or playlist is known, so this screen's controls stay idle and even error
            // text meant for another list is not shown here.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String playerState = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws when the STATE extra is null or not a constant name,
                // so each STATE_CHANGED broadcast has to carry a valid one.
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and progress restarts at zero.
                    case Preparing:
                        // Set the song title
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        // Update buttons
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        // Reset progress
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // Clear the song title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    // refreshPlaybackUi re-reads duration and position from the service and, while
                    // it plays, schedules progressUpdater, so the seek bar keeps moving without
                    // further broadcasts.
                    case Playing:
                        // Update buttons
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    // Only the paused state starts the blinker, which toggles the current-time
                    // view on each tick; the other handled states stop it through showTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        // Nothing to do for other states
                        break;
                }
                // Update the list for the button visibility in its rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is written into the seek bar unchanged, so it must be in the
                // same unit as getDuration, which refreshPlaybackUi sets as the bar's maximum.
                if (seekBar != null) {
                    int curPos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to the no-track text; a real title is blanked
                // while the service is stopped, unless the view already shows the no-track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // No title if stopped, otherwise use Now Playing text
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitleText(title);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and, through setTrackTitleText, becomes
                // statusText, so later checks against the no-track text treat it as a real title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;


    ///////////////////////////////////////////////////
    // Receiver for events fired by PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: a loaded or expanded playlist replaces the
         * field, a saved list that could not be loaded triggers an expansion, and an expansion
         * error hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // In the loaded branch sync is computed before the field is replaced: it is false
            // without a service or when the service holds a different list, and true when the
            // service has no list or the same one. For example a service playing another screen's
            // list keeps that list.
            if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if it has no list or is playing this one
                boolean sync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the shuffle/repeat settings
                Playlist.RepeatMode rptMode = getRepeatMode();
                // The modes come from shared preferences, so the user's current choice overrides
                // whatever the stored playlist carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy loaded playlist over current
                Playlist newList = Audio179539_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Apply repeat/shuffle to newly loaded playlist
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService carries the playing track's index and player state into the
                    // new list before it is shown and saved.
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written back right away so the saved file carries the modes just
                    // applied.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service gets the blinking time display back, as the Paused
                    // broadcast would give it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If playlist wasn't loaded, we need to expand
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync rule as for a loaded list; this branch starts no save, since
                // expandPlaylist already asks the manager to save after expanding, and it hides
                // the spinner even when no list came back.
                boolean sync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the shuffle/repeat settings
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy expanded playlist over current
                Playlist newList = Audio179539_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        // Only an expansion error needs handling, because the refresh spinner is
                        // shown only while an expansion runs.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Set when the cache connection completes. While it is null, play, download and delete fall
     * back to starting AudioCacheService with intents, cancel download does nothing, and
     * mark-as-played skips the stored progress.
     */
    private AudioCacheService audioCacheService;


    ///////////////////////////////////////////////////
    // Receiver for events fired by SetRingtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a sound are not handled here
        }
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;


    ///////////////////////////////////////////////////
    // Member variables
    private AudioService audioService;
    /**
     * Created in onCreate; onStart and onStop register and unregister every receiver through it,
     * so it has to exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop, which also ends progressUpdater
     * at its next run.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility to apply at the next blink tick; the blinker runnable flips it after each use.
     */
    private boolean titleBlinkOn = false;
    private int displayRotation = -1;

    /**
     * -1 means no request is waiting; otherwise one of the REQUEST_SET_ codes, kept together with
     * pendingTrackIndex while the write-settings screen or a permission dialog is open.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text last passed to setTrackTitleText, kept even when the title view is absent; it is saved
     * in the instance state and compared with the no-track text to decide whether a title is
     * shown.
     */
    private String statusText;

    /**
     * The list this screen shows; onServiceConnected may swap in the service's own instance of the
     * same list, after which index and order changes are shared with playback.
     */
    private Playlist playlist;
    private CacheBinding cachedItemRef;

    ///////////////////////////////////////////////////
    // Track Info Dialog
    private View trackInfoView;
    /**
     * Track info texts filled by fillTrackInfo and drawn by onPrepareDialog; all are saved with
     * the instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info text, captured only while the dialog shows and reapplied
     * after the next layout.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until it is dismissed by OK or cancelled.
     */
    boolean showingTrackInfo;
    // The last 7.html that was bad
    volatile String lastBadHtml;
    // The item whose track info is being fetched
    AudioItem pendingTrackInfoItem;
    // Stored so the task can be cancelled when the dialog is cancelled
    TrackInfoTask trackInfoTask;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Null until the menu is created or when the refresh item was removed; showRefreshSpinner then
     * only records the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to TrackLabels.getLabel to label the shared text when no track text could be built.
     */
    int lastTrackIndex = -1;

    /**
     * One Toast is reused by showToast, so quick shuffle or repeat taps change its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls, replaced by applyThemeColors in onCreate and by applyColors
     * later; secondaryColor marks inactive shuffle and repeat states.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindPending
     * keeps onStart from binding again while a bind is under way; both are reset in onStop only
     * once the bind has connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Called on the main thread once AudioService is bound: it takes the service, refreshes the
     * controls, reconciles the playlists and runs any requested autoplay.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder has to be a ServiceBinder; the service instance is fetched through its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Reconciling needs both a playlist and the service; without a playlist, as while the
            // manager is still loading, the PLAYLIST_LOADED handler does this work later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already plays this playlist, use its instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service already plays the same list, this screen adopts the
                        // service's instance, so current index, shuffle order and player state are
                        // shared, and the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // A service with no list or an empty one is handed this screen's list; a
                    // different non-empty list is left playing untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the AutoPlayTrack extra. The track starts only when the
                // service is stopped, or paused on another list; a service that is playing, or
                // paused on this list, is left alone. The request is cleared either way so it runs
                // once.
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // A pending autoplay without a track index starts the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes whether or not a playlist was ready.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };



    ///////////////////////////////////////////////////
    // Binding to AudioCacheService
    private boolean cacheServiceBound;
    /**
     * Connects to AudioCacheService, then switches it to audio_cache.dat and requests a load of
     * this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179539_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service drops the cached item reference along with the bound flag.
            cacheServiceBound = false;
            cachedItemRef = null;
        }
    };


    ///////////////////////////////////////////////////
    // Controls blinking of the time display
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Runs on each tick of the Blinker, which is started only for a paused service and stopped
        // by showTitleBlink and onStop.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the current time blinks at the Blinker's
                // rate.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes consecutive ticks alternate between visible and
                // invisible.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    ///////////////////////////////////////////////////
    // Keeps time display current.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time text and, while the service
        // plays, posts itself again a second later; it ends on its own once playback stops, no
        // service is known, or onStop cleared seekBar.
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 from getPosition means no position is known, and the time text then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    ///////////////////////////////////////////////////

    private boolean autoPlayPending;
    /**
     * -1 means no track was asked for; otherwise the index is played once the service and the
     * playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected,
     * so an entry that is not offered cannot be triggered either.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set from Playlist.isExpandable over the track resource arrays: true sends the list through
     * the playlist manager and its saved file, false builds it directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it later; saved across recreation.
     */
    private boolean progressWhenReady;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled and dropped in onStop; the task reads this activity's playlist and services on a
     * background thread.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current dialog callback has returned.
     */
    private final Handler handler = new Handler();


    ///////////////////////////////////////////////////

    // Starts and stops the progress spinner of the refresh action
    private void showRefreshSpinner() {
        // The request is recorded first and cleared only when the menu item existed to expand, so
        // an early call is replayed by onCreateOptionsMenu.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action if present and always drops any recorded spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only with a service, a playlist and isSamePlaylist reporting the service's list as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Writing system settings needs a runtime grant only from Android M on; earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Rebuilds seek bar, times, title and buttons from the service. When the service plays this
     * list the bar is enabled with the track duration as its maximum; otherwise everything is
     * reset to an idle, no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress values are playback positions, so the maximum is the duration in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // If we're in the middle of a track, reset the title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    // -1 from the service means no position yet; the bar and text then show the
                    // start.
                    int pos = audioService.getPosition();
                    String timeStamp;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStamp = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTimeText(timeStamp);

                    // pos is reused for the duration, and -1 again shows 0:00.
                    pos = audioService.getDuration();
                    setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    // Starts the once-a-second progressUpdater loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every refresh. Only user drags seek, and the
                // handler asks again whether this list plays, because that may change after the
                // listener was set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only while the service plays and the list is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without this list playing, the controls are disabled and reset and every row is
                // redrawn so row buttons drop any playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTitleBlink();
                // Update visible rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each text setter finds its view lazily and caches it; an absent view is skipped without
     * error.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * statusText is updated before the view lookup, so the text survives for the saved instance
     * state even when the view does not exist yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label; the three REQUEST_SET_ cases pass only the three
     * types handled here, and any other value throws.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Hands the row at position to SetRingtoneService with its folder and sound type, after
     * checking in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when a ringtone is asked for. Each failed check shows a toast instead; the
     * service answers by local broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(final int position, final int ringtoneType) {
        // Access the SD card and fail if we can't
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone is refused only when isPhoneNetworkAvailable reports no phone
                    // radio; notification and alarm sounds skip this check.
                    if (!isPhoneNetworkAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Marks position as current in the playlist, then, when the adapter has an item there and a
     * service is known, hands the playlist to the service and starts its play action with that
     * index.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Play the track at provided index here
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The same intent serves startService and, if needed, the bindService call below.
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up afresh on the next title update.
            trackTitleView = null;
            // Without a binding, the service is bound with the play intent and onServiceConnected
            // refreshes the controls; with one, the refresh happens right here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the options menu: the share item is promoted to an always-visible action or removed,
     * and the refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            // Keeping the item lets showRefreshSpinner expand it; a spinner requested before this
            // point is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        }
        else {
            // With refresh removed the reference is dropped, so spinner calls only touch
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored preferences rather than earlier menu state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle changes to shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry and any other shuffle mode checks the on entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        // Handle changes to repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF and unknown modes keep the off entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true at once; others go to the superclass. The shuffle entries
     * change the mode but leave handled false, so the superclass still sees them, and the repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // This entry always answers with the no-current-track toast.
        if (item.getItemId() == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (item.getItemId() == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (item.getItemId() == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (item.getItemId() == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.stop) {
            // Stop needs a known service; the item is consumed either way.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (item.getItemId() == R.id.share) {
            // Share text prefers the service's now-playing title plus its item URL; with no
            // service track it falls back to the current playlist item, and with nothing at all to
            // a TrackLabels label. For example, a service title Song and URL link give
            // listening_to formatted with Song link.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        }
        else if (item.getItemId() == R.id.refresh) {
            // The scroll position is stored before expansion so refreshList, which scrolls to the
            // saved listIndex, returns to the same place once the list is rebuilt.
            saveListPosition();
            expandPlaylist();
            eventName();
            getString(R.string.Audio179539_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179539");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Context items carry the row position as item id and the action as group id. Groups 6 and 1
     * to 4 are added by onCreateItemContextMenu, groups 11 to 19 act on caching and playback, and
     * other groups or an item id of -1 go to the superclass. Each handled group returns true, even
     * when its checks led to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Track info
            case 6: {
                // The lookup itself starts in onPrepareDialog for the progress dialog, which reads
                // pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PENDING);
                    }
                }
                break;
            }
            // Ringtone
            case 1:
                // Setting a sound needs two grants in turn: writing system settings first, through
                // the settings screen, then storage, through requestRingtonePermission, which
                // finally calls setItemAsSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE, pos);
                    else
                        requestSettingsPermission(REQUEST_SET_RINGTONE, pos);
                }
                break;
            // Notification
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION, pos);
                    else
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION, pos);
                }
                break;
            // Alarm
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_ALARM, pos);
                    else
                        requestSettingsPermission(REQUEST_SET_ALARM, pos);
                }
                break;
            // Share
            case 4:
                // A share that builds to empty text falls back to the TrackLabels label; without a
                // playlist or item only a toast is shown.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = sendIntent;
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Play from cache: a PLAY intent for this row is wrapped in a PendingIntent that the
            // cache service sends once the file is downloaded. Absent items, items that are not
            // downloadable and live streams are skipped.
            case 11: { // Play
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                // Create the play intent that the cache service sends after downloading
                int pendingIntentId = IdGenerator.next();
                // IdGenerator supplies a fresh request code per PendingIntent, because
                // PendingIntents whose intents match in action, data and component and share a
                // request code are treated as one and would keep the first one's extras.
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179539_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                // Lets the service load the playlist if it has none
                Intent loadIntent = Audio179539_PlaylistManager.createLoadIntent(this, "Audio179539_playlist.json");
                // Wrapped with its own request code and FLAG_IMMUTABLE, so the receiver can send
                // the intent but cannot fill in or change its extras.
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                // A null PendingIntent ends the action with an error toast.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service downloads directly; otherwise the DOWNLOAD action with
                // AUTOPLAY true and the PendingIntent starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                eventName();
                getString(R.string.Audio179539_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179539");
                break;
            }
            // Same download path as play, but with autoplay off and no play intent.
            case 12: { // Download
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: { // Cancel download
                // Cancel reaches only a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both groups play the row directly through playTrackAt.
            case 14:
            case 15:
                playTrackAt(pos);
                eventName();
                getString(R.string.Audio179539_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179539");
                break;
            case 16: // Pause
                // Pause and stop act only when the service plays this list and the row is its
                // current track, so a menu opened on another row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Mark as played
                // For the current track of the playing list the service also seeks to zero; for
                // any other row only the cache's stored progress is reset, which needs a bound
                // cache service. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: { // Delete
                // Deletes the cached copy through the bound service, or through the DELETE action
                // when none is bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
     * Saves the first visible row, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Used by the Preparing, Stopped and Playing broadcasts and the idle branch of
     * refreshPlaybackUi, so only Paused leaves the time blinking.
     */
    private void showTitleBlink() {
        // Blinking stops only when the time view has been found, and the view starts out visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the pending lookup item, the spinner and refresh flags
     * and the title text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status string
        outState.putString("StatusText", statusText);
    }

    /**
     * For manager-backed lists a return to the screen re-checks the manager: an EXPANDED status
     * repeats the expansion, and a SAVED status reloads the file with a maximum age of 86400000
     * ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179539_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
     * resources.
     */
    private void loadPlaylist(long timeoutMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.LOAD", null, this, Audio179539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179539_playlist.json");
        // The saved playlist is expanded again when it is older than this
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs);
        // onCreate passes one day normally and zero when track info was showing or being fetched
        // before recreation.
        startService(intent);
    }

    /**
     * Builds a playlist holding only path, source, modes and class name and stores it as the
     * manager's current playlist before starting the service, so the EXPAND action finds it, fills
     * it from the four resource arrays and then saves it to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179539_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179539/playlist_638277_531164_179539";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio179539_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179539_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179539_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179539_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179539_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179539_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    /**
     * The manager saves whatever its current playlist is, so this list is set as current right
     * before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.action.SAVE", null, this, Audio179539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179539_playlist.json");
        Audio179539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, scrolls to the row
     * stored by saveListPosition (0 when none), then runs a waiting autoplay if the service is
     * known.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179539);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service the autoplay request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; for example a
                // service paused on this list keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            else
                return;

            // Reached after either autoplay branch, whether or not a track was started.
            autoPlayPending = false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Binds both services and registers the three local receivers; each step is guarded so a
     * restart repeats it only once onStop has undone it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action carries player type 0; the binding lasts from onServiceConnected until
        // onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when onStop has cleared them, so each is
        // registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            if (receiver != null) {
                audioServiceReceiver = receiver;
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            if (receiver != null) {
                setRingtoneReceiver = receiver;
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179539.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            if (receiver != null) {
                playlistManagerReceiver = receiver;
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this shows the idle state;
        // onServiceConnected refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds both services, unregisters the receivers, forgets the cached views
     * and stops the blinker and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179539_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting the seek bar also ends progressUpdater at its next run.
        trackTitleView = null;
        seekBar = null;

        if (titleBlinker != null) titleBlinker.stop();

        hideRefreshSpinner();
    }

    /**
     * Cancels any running track info lookup and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration-change retention; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds share text from an item: the title, with artist, album and year joined by commas in
     * parentheses when any is set, then the URL when the item has one; without a title just the
     * URI. The result is always wrapped in listening_to. For example title T, artist A and year Y
     * give T (A, Y) followed by the URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean validArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean validAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean validYear = (trackYear != null && trackYear.length() > 0);
                // Append artist, album and year in parentheses
                if (validArtist || validAlbum || validYear) {
                    // Only the set parts are listed: album Al with year Y and no artist give T
                    // (Al, Y).
                    nowPlaying = title + " (";
                    if (validArtist) {
                        nowPlaying += trackArtist;
                        if (validAlbum) {
                            nowPlaying += ", " + trackAlbum;
                        }
                        if (validYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    }
                    else {
                        if (validAlbum) {
                            nowPlaying += trackAlbum;
                            if (validYear) {
                                nowPlaying += ", " + trackYear;
                            }
                        }
                        else {
                            if (validYear) {
                                nowPlaying += trackYear;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                // The URL is appended only for items whose hasUrl holds.
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, reads the autoplay
     * extra, then either starts loading a manager-backed playlist or builds the list in place,
     * unless the manager is already busy with this screen's list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179539_activity_title);

        // The music controls layout is inflated into the stub; setInflatedId(-1) keeps the id the
        // layout gives its own root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }
        // Every transport button and both mode indicators send their clicks to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null) ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null) ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null) ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null) ibutton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relaying out itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info was shown or being fetched before recreation
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored, under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup item also counts as restoring track info, which makes the playlist
            // load below pass a zero maximum age.
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request starts and the coming
        // broadcast delivers the list.
        if (!Audio179539_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179539_track_types, R.array.Audio179539_track_files);
            // Expandable lists go through the manager's saved file with a one-day maximum age, or
            // zero when track info was involved; others are built synchronously from the four
            // resource arrays and shown at once.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179539/playlist_638277_531164_179539";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio179539_track_files,
                        R.array.Audio179539_track_titles,
                        R.array.Audio179539_track_descriptions,
                        R.array.Audio179539_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // A fresh start while the manager is busy recomputes the expandable and refresh flags,
            // which a recreation has already restored.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179539_track_types, R.array.Audio179539_track_files);
            }
            // An expansion in progress shows the spinner, or records the request until the menu
            // exists.
            if (Audio179539_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 lets the toolbar theme choose the control colours.
        applyThemeColors(-1);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary colour; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * SHUFFLE only recolours the indicator and keeps its current drawable; other modes reset it to
     * the shuffle icon in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play hands this list to the service and starts it at the list's current index. Prev and next
     * go to the service only while it plays this list; otherwise they just move the local current
     * index and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio179539_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179539");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Forward it on to the audio service
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Moves only this list's current index; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Forward it on to the audio service
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rMode = getRepeatMode();
            switch (rMode) {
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
     * Exactly one of play and pause is visible: pause only while playing and the service plays
     * this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Reports no phone radio only when the phone type is NONE; an unavailable TelephonyManager
     * counts as available.
     */
    private boolean isPhoneNetworkAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog skips the live
     * metadata lookup for a stream whose URI equals it.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A background of -1 keeps the current background; the foreground goes to applyThemeColors,
     * where -1 again means the theme decides.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(accentColor);
        }
        applyThemeColors(foregroundColor);
    }

    private void applyThemeColors(int color) {
        // Without a given color the toolbar theme decides
        if (color == -1) {
            // With no toolbar theme resolved, primaryColor keeps its previous value.
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;

        // The secondary colour starts equal to the primary and is derived from it when a toolbar
        // theme exists; it tints shuffle and repeat.
        secondaryColor = primaryColor;
        int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resource), primaryColor);

        ImageView iButton = (ImageView) findViewById(R.id.play);
        if (iButton != null)
            iButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iButton = (ImageView) findViewById(R.id.pause);
        if (iButton != null)
            iButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, falling back to 0 when
     * no row is fully visible, plus the playlist's player state and current index.
     */
    private void saveListPosition() {
        // Save list view state
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Records the request, then either acts at once when storage is already granted, or shows a
     * rationale dialog or the system prompt. The system's answer reaches
     * onRequestPermissionsResult with requestType as the request code, which picks the sound type.
     */
    private void requestRingtonePermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one listener for both buttons, so only BUTTON_POSITIVE
                // asks again and any other button clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179539.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else {
            // Already granted: the sound is set right away and the pending request cleared.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that grants writing settings to this package; onActivityResult picks
     * up the stored request when it returns, and refusing this dialog clears it.
     */
    private void requestSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * The result code is not consulted: canWriteSettings checks the grant again, and a stored
     * request then moves on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission sets the stored row as the chosen sound; the pending values are
     * cleared after every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling for SHUFFLE, stores it under
     * PLAYLIST_MODE and confirms with the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its order
                // differs from this list's.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        // If the shared settings aren't defined we can't save values
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The service gets the mode through setRepeatMode, the local list through its field, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        // If the shared settings aren't defined we can't save values
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; the list, service and SEQUENTIAL
     * fallbacks run only when getPrefs returns null. A stored name that is no ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        // If the shared settings aren't defined use the media defaults
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Mirrors getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
        // If the shared settings aren't defined use the media defaults
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position lives in
     * getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Each entry's item id is the row position and its group id the action that
     * onContextItemSelected switches on. The ringtone entry also needs a phone radio, and an
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneNetworkAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
     * Negative indexes from the adapter are ignored; others start playback of that row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);

        eventName();
        getString(R.string.Audio179539_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179539");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179539_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into the same layout onCreate uses.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; their contents are
     * set in onPrepareDialog, which runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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
                break;
            case DIALOG_TRACK_INFO_PENDING:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    // Cancelling the progress dialog stops the running lookup and removes the
                    // dialog so the next request builds a new one; with no task it only closes.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PENDING);
                            }
                        }
                    });
                    dialog = progress;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored strings before each showing, or starts the metadata
     * lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section for artist, album, year, trackInfoShoutcast and
                // description shows its heading, line and text only when its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headingView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headingView != null) {
                        // An empty or null title falls back to the no-title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        headingView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView author = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (author != null) {
                            author.setText(trackInfoArtist);
                            author.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (author != null)
                            author.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height.
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PENDING:
                // Chooses the lookup: live streams fetch metadata unless their URI is the last bad
                // one, assets read their file descriptor, and other items fetch remotely. Each
                // task is kept in trackInfoTask so cancelling the dialog can stop it.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask liveInfoTask = new MetadataTask(new Audio179539ItemListener(this, audioItem));
                            trackInfoTask = liveInfoTask;
                            liveInfoTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            // A stream whose URI matches lastBadHtml shows its info straight away
                            // with empty metadata.
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179539MetadataListener(this, audioItem));
                            trackInfoTask = assetInfoTask;
                            try {
                                String value = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder prefixes the URI: folder music and URI a.mp3
                                // open music/a.mp3 from the assets.
                                String path = (folder != null && !"".equals(folder) ? folder + "/" + value : value);
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup and posts the
                                // error runnable instead of showing info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Posted to the handler so the dialog is replaced after this
                                // onPrepareDialog call has returned.
                                if (handler != null) {
                                    handler.post(new Audio179539ErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio179539MetadataListener(this, audioItem));
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // Without an item a toast runnable is posted and the error is recorded.
                    if (handler != null) {
                        handler.post(new Audio179539ToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Builds an OK/Cancel dialog with one listener for both buttons, so callers tell them apart by
     * the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener eventHandler, DialogInterface.OnCancelListener callbackHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, eventHandler)
                .setNegativeButton(android.R.string.cancel, eventHandler)
                .setOnCancelListener(callbackHandler)
                .create()
                .show();
    }

    /**
     * Clearing the task and the pending item here means a later cancel of the progress dialog does
     * nothing and a save no longer stores the item.
     */
    // Ends the pending lookup, as showTrackInfo does first.
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a lookup finishes: it drops the task and pending item immediately, then posts to
     * the main handler the swap from the progress dialog to the info dialog, with the strings
     * filled and the scroll reset before showDialog runs.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Replace the progress dialog with the track info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PENDING);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on isNewBadHtml for the item's URI.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real metadata the title becomes the item title, two line breaks and the song title, or
     * just the item title when the song title is empty, and trackInfoShoutcast lists status,
     * listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
     * blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String shoutcastText;
        // Empty metadata is recognised by reference against TrackMetadata2.empty().
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title);
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hands a newly loaded playlist to the service, keeping the position of the playing track
    private void syncWithService(Playlist newList) {
        // If the service has no list, the new one is handed over as is. If the service's list
        // equals this.playlist, only the player state is copied. If it holds another list, nothing
        // changes. Otherwise the playing item's index is found in the new list and made current
        // before the list is handed over.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;
                    // The service's own index is kept when its item is the one playing; otherwise
                    // the playing item is searched in the new list, first as an item and then by
                    // URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index not found in the new list leaves that list's current index
                    // unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The new list takes over the service's player state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the list items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field has to be assigned before execute, since doInBackground reads this
         * activity's playlist and both services on a background thread. With the audio service
         * known it repairs cached flags, starts queued downloads, stops stale playing states and
         * marks the current item; without it only cached flags are repaired.
         */
        Audio179539 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // With caching disabled every cached flag is cleared, since filesUsable then fails
                // every file check.
                boolean filesUsable = CachePolicy.isCacheEnabled();
                boolean downloadsAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list a placeholder item stands in, and isCurrent is only used
                    // together with playingThisList.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        // Only items the cache knows as downloaded are repaired: items marked
                        // cached lose the flag when caching is off or the file is gone, and
                        // DOWNLOADED items without the flag gain it or fall back to NONE.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!(filesUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (filesUsable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item starts downloading only when auto-download is on and
                            // the item is downloadable and not live; a PLAYING or STREAMING item
                            // that is not the current one of this list becomes STOPPED.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped service leaves its state unchanged.
                        if (playingThisList && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (filesUsable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (filesUsable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when a state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
