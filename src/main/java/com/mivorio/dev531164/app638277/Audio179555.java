/*
 * Shows a playlist of audio tracks, lets the user play, pause, seek, shuffle and repeat them
 * through a bound playback service, and keeps the list's cache state in step with a bound cache
 * service. The playlist comes from one of two places: it is built at once from resource arrays, or
 * it is loaded or expanded by a playlist manager service that replies with local broadcasts, which
 * PlaylistManagerReceiver turns back into the screen's playlist. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second progress runnable. Shuffle and repeat
 * choices persist in a named preferences file, and the scroll position persists in the activity's
 * own preferences. Track info, ringtone setting and sharing each run from the long-press menu,
 * through dialogs, permission prompts and background lookups.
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
import android.graphics.Color;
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
 * Playlist screen for the audio player. It binds to the playback service in onStart and unbinds in
 * onStop, and it reflects that service's state only while the service holds a playlist that
 * isSamePlaylist this screen's playlist.
 */
public class Audio179555 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ContextMenuListener,PlaylistAdapter.ItemClickListener {
    /**
     * Background pass that brings the cache service's per-URL entries in line with the files on
     * disk and with what the playback service is doing. It reads the owner's fields, writes
     * through the cache service, and returns a Boolean that tells onPostExecute whether any entry
     * changed, so the list redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio179555 owner;
        @Override
        final protected Object doInBackground(Object[] args) {
            // Every flag or status write below sets this to true; queuing a download does not,
            // because downloadFile changes no entry that this pass reads.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both policies are read once, so the whole pass uses one consistent setting even
                // if it changes while the loop runs.
                boolean keepFlaggedFiles = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The placeholder AudioItem.empty() stands in when the service is on another
                    // playlist, so item.matches never receives null; the match result only counts
                    // together with isPlayingThisList.
                    boolean isPlayingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // scan after the current item rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.matches(playingItem);
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // An entry flagged as cached keeps the flag only if caching is
                                // enabled and a non-empty file name resolves through getFilePath
                                // to a file that exists. For example, with caching turned off,
                                // keepFlaggedFiles is false and the flag is cleared whether or not
                                // the file is there.
                                if (cacheItem.cached) {
                                    boolean hasCopy = false;
                                    if (keepFlaggedFiles) {
                                        if(owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File musicFile = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                                hasCopy = musicFile.exists();
                                            }
                                        }
                                    }
                                    if (!keepFlaggedFiles || !hasCopy) {
                                        owner.cacheService.setItemFlag(url,false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCopy = false;
                                    if (keepFlaggedFiles) {
                                        if (owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File musicFile = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                                hasCopy = musicFile.exists();
                                            }
                                        }

                                    }
                                    if (keepFlaggedFiles && hasCopy) {
                                        owner.cacheService.setItemFlag(url,true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the cacheItem fetched above for this URL.
                                // Only QUEUED entries trigger a download, and only for items that
                                // can be downloaded and are not live streams.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisList || !matches) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // check if this is the currently playing item
                            if (isPlayingThisList && matches) {
                                // Maps the service's state onto the current item: playing and
                                // streaming gives STREAMING, playing from a file gives PLAYING,
                                // and paused gives PAUSED. When the service is stopped, continue
                                // skips the write and leaves changed untouched. This block runs
                                // even for items whose URL was never downloaded.
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheService = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // audioService is null, so only the cached files are checked
                    int count = owner.playlist.size();
                    // Same reconciliation of flags against files as the branch above, without the
                    // download queue and without playback marks, because no service is there to
                    // say which item is current.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean hasCopy = false;
                                    if (keepFlaggedFiles) {
                                        if(owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File musicFile = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                                hasCopy = musicFile.exists();
                                            }
                                        }
                                    }
                                    if (!keepFlaggedFiles || !hasCopy) {
                                        owner.cacheService.setItemFlag(url,false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCopy = false;
                                    if (keepFlaggedFiles) {
                                        if(owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File musicFile = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                                hasCopy = musicFile.exists();
                                            }
                                        }

                                    }
                                    if (keepFlaggedFiles && hasCopy) {
                                        owner.cacheService.setItemFlag(url,true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            // The task's result type is Object, so the flag is boxed here and unboxed again in
            // onPostExecute.
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task does not redraw, and a pass that changed nothing does not redraw
            // either, which avoids needless notifyDataSetChanged calls.
            if (!isCancelled() && changed.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them into the seek bar, time
     * labels, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds a different playlist, so another
            // screen's playback never shows up here.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlayerState, and
                // NullPointerException when the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateText);
                switch (playerState) {
                    // Preparing shows the pause button at once and zeroes the position, so the
                    // controls react before the track actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Despite its name, startTitleBlink stops the blink and makes the time
                        // visible again; a steady display suits every state except Paused.
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before it is reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is blanked only when it isn't the no_track placeholder, so a
                        // screen that already says there is no track keeps saying so.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reloads duration and position from the service and
                        // starts the one-second progress updates while it plays.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        // Paused is the only state that starts the blink. The Blinker's runnable
                        // toggles the current-time view's visibility, which marks the position as
                        // frozen.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // refresh the adapter to update the highlighting
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to both the seek bar and the time label. It is in the same
                    // units as the bar's maximum, which updatePlaybackUi takes from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playing = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the placeholder. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows the placeholder,
                // in which case the new text is shown.
                if (playing == null || playing.length() == 0) {
                    playing = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playing = "";
                        }
                    }
                }
                setTrackTitle(playing);
            } else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String errorMsg = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED install the manager's playlist
     * on this screen, NOT_LOADED starts an expand from resources, and ERROR hides the spinner when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as connected to this screen only if its playlist is null or
                // isSamePlaylist the playlist currently shown. That is checked before the playlist is
                // replaced below.
                boolean connected2service = false;
                if (audioService != null) {
                    connected2service = true;
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSamePlaylist(playlist)) {
                        connected2service = false;
                    }
                }
                // The modes come from preferences first (see getRepeatMode) and are copied onto
                // the incoming playlist, so a loaded file never overrides the user's current
                // shuffle and repeat choice.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist current = Audio179555_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // applyExpandedPlaylist hands the new list to the service unless the service
                    // holds an unrelated playlist, carrying the service's current track over.
                    // After that the adapter is refreshed, the indicators are redrawn, and the
                    // list is written back through savePlaylist.
                    applyExpandedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaylistCheck();
                    savePlaylist();
                    // connected2service was computed against the old playlist before it was
                    // replaced, so a service that was on the old list follows the new one and
                    // restarts from position 0.
                    if (connected2service) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not restart the blink, so a service that is paused on
                    // this list has it restarted here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to rebuilding the list from resources, which
                // also shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED, with two differences: it does not call savePlaylist,
                // since the expand intent already asks the manager to save, and it hides the
                // spinner even when the manager has no playlist.
                boolean connected2service = false;
                if (audioService != null) {
                    connected2service = true;
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSamePlaylist(playlist)) {
                        connected2service = false;
                    }
                }
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist current = Audio179555_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    applyExpandedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaylistCheck();
                    if (connected2service) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. An unknown status name makes valueOf
                // throw, and only ERROR_EXPANDING changes the UI, because it ends the spinner that
                // startPlaylistExpand showed.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if(statusName != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)){
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog; fillTrackInfo writes it, onPrepareDialog reads it, and it
     * round-trips through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoGenre;
    /**
     * Multi-line listener and bitrate summary that fillTrackInfo builds from stream metadata; it
     * is empty when no metadata came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. While it is non-null, the state is saved under
     * GettingTrackInfo, and onCreate treats the screen as restoring track info.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be showing; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean trackInfoLoaded;
    /**
     * volatile, so a value written on another thread is visible here. isDifferentFromLastBad
     * compares stream URLs against it, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set by audioConnection when the service connects and cleared in onDestroy; almost every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set once the connection arrives and bindRequested once a bind is issued;
     * onStart binds only when neither is set, which prevents a second bind while the first is
     * pending.
     */
    private boolean serviceBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none; it is used once when
     * the service connects or the adapter is refreshed, then reset.
     */
    private int autoPlayTrack;
    private boolean refreshPending;
    private boolean ringtoneEnabled;
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private int displayRotation;
    private int controlsBackgroundColor;
    private boolean retainingConfig;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen asks the same helper whether ads are enabled.
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
    /**
     * Mirror of the title text, kept even when the view isn't found. It is saved across recreation
     * and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Current phase of the time blink; blinkHandler's runnable flips it on each tick.
     */
    private boolean titleBlinkVisible;
    /**
     * The list shown on screen. On connect it may be replaced by the service's own copy, after
     * which both sides share that object.
     */
    private Playlist playlist;
    private CacheBinding cacheSyncCallback;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * playlistExpandable says the list is built by the playlist manager. needRefresh keeps the
     * refresh action in the menu, and refreshVisible records a spinner request made before that
     * menu item exists.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshVisible;
    /**
     * Pending request for setting a sound: type 1 is ringtone, 2 notification and 3 alarm, with -1
     * meaning none. It lives across the settings screen and permission dialogs.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private TextView trackTitleView; // title
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in this class; it is passed to TrackLabels.getLabel when a share text would
     * otherwise be empty.
     */
    int listeningIndex;
    private Toast toast;
    /**
     * Tints for the controls: active for enabled controls and selected modes, inactive for
     * unselected mode indicators. applyThemeColors recomputes both.
     */
    private int activeColor;
    private int inactiveColor;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean bindRequested;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes under the two
     * keys below; it is separate from getPreferences, which holds the scroll position.
     */
    private static final String PREF_PLAYER_NAME = "com.mivorio.dev531164.app638277.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets -1 as the "none" value for the track indices, ringtone request and display rotation.
     * Sharing is on while ringtone, notification and alarm entries are off, so by default the
     * long-press menu offers only track info and share.
     */
    public Audio179555() {
        super();
        trackInfoView = null;
        cacheService = null;
        cacheBound = false;
        cacheSyncCallback = null;
        titleBlinkVisible = false;
        playlist = null;
        listeningIndex = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        audioService = null;
        cacheService = null;
        serviceBound = false;
        cacheBound = false;
        bindRequested = false;
        playerType = PlayerType.STREAM;
        displayRotation = -1;
        autoPlayTrack = -1;
        refreshPending = false;
        playlistReceiver = null;
        ringtoneReceiver = null;
        audioServiceReceiver = null;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
    }

    /**
     * Builds "title (album, artist, year)" and leaves out missing parts along with their commas,
     * then appends a space and the URI when the item has a URL. For example, title "Song", artist
     * "Ann", year "1999" and no album give "Song (Ann, 1999)". Without a title the URI alone is
     * used, or "" when it is empty. The result always goes through the listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // title (album, artist, year)
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    description = title;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                description = audioItem.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = audioItem.uri;
                }
            }
        }
        String shareText = getString(R.string.listening_to, description);
        return shareText;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; options is passed as the maximum
     * age in milliseconds. Replies come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts,
     * and the second of these triggers an expand.
     */
    private void loadPlaylist(long options) {
        long maxAge = options;
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.LOAD",null,this, Audio179555_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179555_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected final void applyColors(int background, int foreground) {
        // White means "no override", so the controls bar keeps its layout background; any other
        // color is stored and applied.
        if (background != Color.WHITE) {
            controlsBackgroundColor = background;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Works out activeColor and inactiveColor and tints every control. A white foreground is
     * replaced by the toolbar theme's text color. The inactive color is the theme's secondary
     * color derived from the active one, or equals the active color when the theme attribute is
     * missing. When the foreground is white and the theme id is 0, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int foreground) {
        // white means: derive the colors from the toolbar theme
        if (foreground == Color.WHITE) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                foreground = color;
                activeColor = color;
            }
        } else {
            activeColor = foreground;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            int color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
            inactiveColor = color;
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start out inactive; applyShuffleMode and applyRepeatMode later switch
        // them to the active tint when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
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

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179555_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops blinking the current-time text. That text is made visible at once so it does not stay
     * hidden after a blink.
     */
    private void startTitleBlink() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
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
     * Caches the title view after the first lookup; onStop and playTrack null the cache so the
     * view is found again.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String trackTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(trackTime);
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode toggles replace the shown text instead of queuing
     * several toasts. Null or empty messages are ignored.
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

    // hands the new playlist to the service, keeping the service's current track if it is in the new list
    private void applyExpandedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already equals this screen's playlist, no track index
                // needs to be carried over and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist is left alone; returning here
                    // skips setPlaylist, so that playback is not disturbed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new list is searched by item,
                    // then by URI; for example, a track at index 4 before the refresh and at 6
                    // afterwards is found at 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the new list's end is not applied, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets the list highlight the current row as playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the shuffle and repeat indicators from the stored preferences, not from the
     * playlist's own fields.
     */
    private void applyPlaylistCheck() {
        applyShuffleMode(getShuffleMode());
        applyRepeatMode(getRepeatMode());
    }

    /**
     * Creates the adapter the first time, passing this activity for its first three arguments, and
     * later only swaps in the current playlist. It then scrolls to the index that saveListIndex
     * stored, 0 by default, and handles a pending auto-play once the service is available.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio179555));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int savedListIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        // Auto-play starts only if the service is stopped, or is paused on another playlist; the
        // && binds tighter than ||. A service paused on this same list is left paused. The request
        // is cleared in either case so it runs at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean connected2service = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !connected2service) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean connected2service = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !connected2service) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * that permission is now granted, the saved request moves on to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1){
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the screen's playlist to the service before the play intent, so the
                // service plays this list at its current index, or index 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getString(R.string.Audio179555_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179555");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it is on this playlist.
                // Otherwise they just move this list's cursor and redraw, which changes the
                // selection without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent goIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(goIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent goIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(goIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle){
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.ShuffleMode current = getShuffleMode();
                if(current == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat){
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Fetched before anything else because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179555_activity_title);
        // inflate controls
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // NO_ID as the inflated id lets the inflated controls keep the ids from their own
            // layout; a failed inflation hides the stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
		// All six control buttons share this activity's onClick, which tells them apart by view
		// id.
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
		}
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // A lookup that was still running when the state was saved also counts as restoring
            // track info, which forces a fresh playlist load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoLoaded = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            // The genre field round-trips under the key TrackInfoYear, matching
            // onSaveInstanceState.
            this.trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

		Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file with a
        // maximum age of 86400000 ms, which is 24 hours, or 0 when track info is being restored. A
        // list that cannot be expanded is built from the resource arrays right away.
        if (!Audio179555_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179555_track_types,
                    R.array.Audio179555_track_files);
            if (playlistExpandable) {
                // need to put the refresh button on the action bar
                needRefresh = true;
                // start it loading
                long maxAge = 86400000L;
                if(trackInfoLoaded || restoringTrackInfo){
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // not expandable, build the list from the resources
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.path = "Audio179555/playlist_638277_531164_179555";
                expanderBuilder = expanderBuilder.fromResources(this,
                        R.array.Audio179555_track_files,
                        R.array.Audio179555_track_titles,
                        R.array.Audio179555_track_descriptions,
                        R.array.Audio179555_track_types);
                expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                expanderBuilder.shuffleMode = getShuffleMode();
                expanderBuilder.repeatMode = getRepeatMode();
                expanderBuilder.className = getClass().getName();
                playlist = expanderBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is busy, the flags are recomputed only on a fresh start, because
            // saved state already restored them; the spinner is shown if an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179555_track_types,
                        R.array.Audio179555_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio179555_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored as the screen is created; until then it stays -1.
            displayRotation = display.getRotation();
        }
        // apply theme colors to current action views
        int foregroundColor = Color.WHITE;
        // Passing white asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info. Its inflated view is kept in trackInfoView, which
            // onPrepareDialog fills each time the dialog is shown. Both OK and cancel clear
            // trackInfoLoaded, so the dialog is not restored after recreation.
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoLoaded = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoLoaded = false;
                            }
                        }).create();
            }
            // Dialog 3 is the spinner shown while a lookup runs. Cancelling it cancels the task
            // and removes the dialog, so its late result is not shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                Dialog dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner request made before the
        // menu existed is replayed now that the item can show it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if(playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getString(R.string.Audio179555_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179555");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index. Only an id of -1 goes straight to the
        // superclass; any other id is routed by its group id.
        int index = item.getItemId();
        if(index != -1){
            int groupId = item.getGroupId();
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the matching lookup for it.
            if (groupId == 6) { // show track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                // Setting a sound first needs the write-settings permission. If it is already
                // granted, the flow moves to the storage permission step; otherwise the user is
                // asked to grant it in system settings.
                case 1:
                    if(ringtoneEnabled) {
                        // if has permission to set, set ringtone directly
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            // need permission, block and prompt
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if(shareEnabled) {
                        int messageId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = buildShareText(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, listeningIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download and play: a play intent is wrapped in a PendingIntent with a fresh
                // request code from IdGenerator, so it stays distinct from earlier ones. A load
                // PendingIntent lets the player reload the saved playlist. The cache service is
                // called directly when bound, or started with a DOWNLOAD intent otherwise.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int callbackId = IdGenerator.next();
                            Playlist list = playlist;
                            String description = audioItem.title;
                            intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179555_PlaylistManager.getActionPrefix());
                            if (description != null && !description.isEmpty()) {
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", description);
                            }
                            Intent loadIntent = Audio179555_PlaylistManager.createLoadIntent(this, "Audio179555_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent pendingIntent = PendingIntent.getService(this, callbackId, intent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio179555_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio179555");
                            return true;
                        }
                    }
                }
                break;
                // Download without playing; it goes through the bound cache service when possible,
                // or starts the service with autoplay set to false.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
                case 13: { // cancel download
                    // Cancelling a download needs the bound cache service; without it, the case
                    // ends in break and is still reported as handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio179555_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179555");
                    return true;
                }
                case 16: { // pause
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds. Turning auto-resume off keeps the service from picking the
                    // track up again by itself.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
                case 17: { // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
                case 18: { // play from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current item, the service seeks to 0 and its stored progress is
                        // reset. For any other item, only the cache's stored progress is reset, so
                        // that row starts from the beginning next time.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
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
                }
                break;
                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any coded group whose case ends in break is still reported as handled, even if
            // nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so
                // refreshPlaylistAdapter can return to it afterwards.
                saveListIndex();
                startPlaylistExpand();
                getAnalyticsEvent();
                getString(R.string.Audio179555_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179555");
                Analytics.trackEvent("Audio","Refresh",null);
                optionHandled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                }
                break;
            case R.id.share: {
                    String shareText = "";
                    // Share prefers the service's now-playing text plus the current item's URI,
                    // then the current item of this list, and finally a label based on
                    // listeningIndex, so the shared text is never empty.
                    if(audioService != null && audioService.hasTrack()){
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0){
                            if (!title.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null && audioItem.hasUrl()){
                            if(shareText.length() > 0){
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1){
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                    if(shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, listeningIndex));
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                    optionHandled = true;
                    break;
                }
            case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                // The shuffle menu items leave optionHandled false, so the superclass's
                // onOptionsItemSelected is also called for them after the mode is set.
                optionHandled = false;
                break;
            case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                optionHandled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                optionHandled = true;
                break;
            }
            default:
                break;
        }
        if (!optionHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track every time the screen leaves the front.
        // retainingConfig is cleared here and set again only by
        // onRetainCustomNonConfigurationInstance.
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the stored fields. Each section's heading, divider and text are
        // hidden together when its value is empty, and a missing title falls back to
        // track_has_no_title.
        if(id == 2){
            // fill the track info dialog from the collected fields
            if(trackInfoLoaded) {
                if(trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }
                    View lineView;
                    View headingView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0){
                        if(headingView != null) headingView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) headingView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0){
                        if(headingView != null) headingView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) headingView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.genre_heading);
                    lineView = trackInfoView.findViewById(R.id.genre_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.genre_text);
                    if(this.trackInfoGenre != null && this.trackInfoGenre.length() > 0){
                        if(headingView != null) headingView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoGenre);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) headingView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0){
                        if(headingView != null) headingView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) headingView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0){
                        if(headingView != null) headingView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null) {
                                // restore the scroll position once the layout is done
                                trackInfoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headingView != null) headingView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        } else if(id == 3){
            // Chooses the lookup for dialog 3. A live stream whose URL equals lastBadHtml is shown
            // at once with empty metadata; any other stream runs MetadataTask. Assets run
            // AssetInfoTask, and everything else runs RemoteInfoTask on the URI.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (!isDifferentFromLastBad(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    } else {
                        pendingTrackInfo = audioItem;
                        MetadataTask task = new MetadataTask(new Audio179555ItemListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                } else {
                    pendingTrackInfo = audioItem;
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179555MetadataListener(this, audioItem));
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = audioItem.uri;
                            // Asset names are relative to the playlist's folder when it has one;
                            // for example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)){
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if(uiHandler != null){
                                uiHandler.post(new Audio179555ErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio179555MetadataListener(this, audioItem));
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // nothing to look up, close the progress dialog
                if(uiHandler != null){
                    uiHandler.post(new Audio179555ToastRunnable(this));
                }
                Analytics.trackEvent("Audio","Show Track Info","Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored modes each time the menu opens; an
        // unrecognized repeat mode shows as off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem itemItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem itemItem = subMenu.findItem(modeId);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type that requestRingtonePermission passed in, so each
        // code maps to its RingtoneManager type. The pending request is cleared whatever the
        // outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains state; it stays true until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, a manager that last expanded is asked to expand again,
        // and one that last saved reloads with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179555_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Writes the same keys that onCreate reads back; the dialog's scroll offset is taken only
        // while the track info dialog is showing.
        if(pendingTrackInfo != null){
            savedState.putParcelable("GettingTrackInfo",pendingTrackInfo);
        }
        savedState.putString("LastBad7Html",lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo",trackInfoLoaded);
        if(trackInfoLoaded && trackInfoView != null){
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null){
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY",this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle",trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear",trackInfoGenre);
        savedState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedState.putString("TrackInfoDescription",trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText",statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action is bound with BIND_AUTO_CREATE, so the service is created if needed;
        // audioConnection finishes the setup when it connects.
        if (!serviceBound && !bindRequested) {
            this.bindRequested = true;
            Intent resumeIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            resumeIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(resumeIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts from
        // inside this app arrive. The null checks keep each receiver from being registered twice;
        // onStop clears them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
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
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the current state right away; without a connected service, this shows the
        // disabled, zeroed controls.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
		// Looks the seek bar up again on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // known yet or it shows the placeholder, so an error or status text already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    // A position or duration of -1 means unknown and shows as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // Starts the one-second progress chain; progressUpdater keeps rescheduling
                    // itself while the service plays.
                    if (audioService.isPlaying()) {
                        // keep the progress updated while playing
						seekBar.postDelayed(progressUpdater,1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
			    // Only changes made by the user seek the service, and only while it is on this
			    // list; the time label follows the thumb in any case.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(!fromUser || audioService == null){
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            // seek the audio service to this position
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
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
                // Without a service on this list, the controls are disabled and reset to a
                // no-track display, and the list is redrawn to drop any playing highlight.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String trackTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(trackTime);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // make sure service is on the selected playlist
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
			if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if(pauseButton != null) {
			if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist(){
        // True whenever the service holds this playlist, even while paused or stopped; false when
        // either side is null.
        boolean isPlaying = false;
        if(audioService != null && playlist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if(playlist.isSamePlaylist(servicePlaylist)){
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void startPlaylistExpand() {
        // Builds an empty shell playlist with the path and current modes, parks it as the
        // manager's current playlist, and sends the resource array ids so the manager can expand
        // and save it. The reply arrives as PLAYLIST_EXPANDED or ERROR, and either one hides the
        // spinner shown here.
        Intent expandIntent = new Intent("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179555_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Audio179555/playlist_638277_531164_179555";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.className = getClass().getName();
        Playlist current = expanderBuilder.build();
        Audio179555_PlaylistManager.setCurrentPlaylist(current);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179555_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179555_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179555_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179555_track_types);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179555_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        int soundTextId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                soundTextId = R.string.alarm_sound;
            }
            break;
            case RingtoneManager.TYPE_RINGTONE: {
                soundTextId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTextId = R.string.notification_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(soundTextId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the list unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio179555_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
       // Cached views are dropped so later calls look them up again; the blink is stopped and the
       // spinner hidden while the screen is not visible.
       trackTitleView = null;
       seekBar = null;
       if (blinkHandler != null) {
            blinkHandler.stop();
       }
       hideRefreshSpinner();
    }

    /**
     * Updates the seek bar and time label once a second. It reschedules itself only while the
     * service plays, so the chain ends on pause or stop, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfo = null;
    }

    /**
     * Sets the offset back to 0 so the track info dialog opens at the top the next time its
     * description is shown.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // closes the progress dialog and shows the collected track info
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (uiHandler != null) {
            // uiHandler was created with the activity, so this runnable runs on the main thread,
            // where dialogs may be removed and shown.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    trackInfoLoaded = true;
                    showDialog(2);
                    // The analytics label records whether the URL differed from lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info", isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 info){
        String shoutcastText = "";
        // info is compared with TrackMetadata2.empty() by identity. With real metadata, the title
        // becomes the item title, a blank line and the song title. The summary gets five lines:
        // online when status is nonzero, current and unique listeners, peak, maximum and bitrate.
        if(info != null && info != TrackMetadata2.empty()) {
            String crLf = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += crLf + crLf + info.getSongTitle();
            }
            String liveStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersLabel = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastText += liveStatus;
            shoutcastText += crLf;
            shoutcastText += currentListenersLabel;
            shoutcastText += crLf;
            shoutcastText += peakListeners;
            shoutcastText += crLf;
            shoutcastText += maxListeners;
            shoutcastText += crLf;
            shoutcastText += bitrate;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and genre are always cleared, so the dialog hides those sections; only the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoGenre = "";
        this.trackInfoDescription = audioItem.description;
    }

    private boolean isDifferentFromLastBad(String streamUrl) {
        // A null URL counts as not different, and so does one equal to lastBadHtml.
        boolean different = false;
        if(streamUrl != null && !streamUrl.equals(lastBadHtml)){
            different = true;
        }
        return different;
    }

    private void saveListIndex(){
        if(layoutManager != null){
            // The first fully visible row is stored, or 0 when none is fully visible, together
            // with the player state and current track. commit writes synchronously, so the values
            // exist before the screen goes away.
            int lastCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(lastCompletelyVisibleItemPosition == RecyclerView.NO_POSITION){
                lastCompletelyVisibleItemPosition = 0;
            }
            int listIndex = lastCompletelyVisibleItemPosition;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null){
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null){
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With a menu item, the spinner is shown now; without one, the request is remembered in
     * refreshVisible for onCreateOptionsMenu.
     */
    private void showRefreshSpinner(){
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    private void hideRefreshSpinner(){
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getPrefs(){
        return getSharedPreferences(PREF_PLAYER_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, with SEQUENTIAL when nothing is stored. The fallback to the playlist,
     * then the service, then SEQUENTIAL is reached only when getPrefs returns null. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if(settings != null) {
            String name = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if(shuffleMode == null) {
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

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if(settings != null) {
            String name = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if(repeatMode == null) {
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
     * The save intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which must be called first.
     */
    private void savePlaylist(){
        Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179555.PlaylistManager.action.SAVE", null, this, Audio179555_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179555_playlist.json");
        Audio179555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * SHUFFLE keeps the current drawable and switches only the tint to active; SEQUENTIAL and any
     * other mode get the plain icon with the inactive tint.
     */
    private void applyShuffleMode(Playlist.ShuffleMode advanceShuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // shuffle icon colorized if in shuffle mode
            switch (advanceShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode advanceRepeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // repeat icon colorized if current track or current list
            switch (advanceRepeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the screen's list at once when SHUFFLE is chosen. The service's list is shuffled
     * too, unless hasSameOrder reports it already matches. The choice is then persisted, so
     * getShuffleMode returns it from now on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        applyShuffleMode(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's own setter, then onto the screen's list and into
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        applyRepeatMode(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside taps reach the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound: it makes sure storage can be written. The ringtone type
     * doubles as the permission request code, so onRequestPermissionsResult can map the answer
     * back. A rationale dialog is shown first when the platform asks for one. With permission
     * already granted, the sound is set at once and the request cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex){
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio179555.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch(ringtoneType){
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step: shows a rationale, then opens the system screen for this package's
     * write-settings permission with request code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex){
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream, and a phone exists when a ringtone is wanted. It then hands the item, folder and
     * type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String status = Environment.getExternalStorageState();
        boolean mounted = false;
        if(Environment.MEDIA_MOUNTED.equals(status)){
            mounted = true;
        }
        if (mounted) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // live streams can't be used as a sound
                        String typeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        // a ringtone needs a device with a phone
                        if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE){
                            canSet = false;
                        }
                        if(canSet) {
                            Intent soundIntent = new Intent(this, SetRingtoneService.class);
                            soundIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
                            soundIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            soundIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(soundIntent);
                        } else {
                            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list's cursor first, then reads the item from the adapter and asks the service to
     * play that index. If the service isn't bound yet, it binds with the same intent; once bound,
     * the UI is redrawn at once.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null){
            audioItem = adapter.getItem(index);
        }
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent goIntent = new Intent(audioService.getPlayAction(), null,this, audioService.getClass());
            goIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(goIntent);
            // Nulling the cached title view makes the next title update look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(goIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; only a phone type of NONE counts
        // as no phone.
        boolean hasPhone = true;
        TelephonyManager telephonyManager =((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private boolean canWriteSettings(){
        // Before Android M, writing system settings needs no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef may yield null, and the later steps check audioService
            // before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
			updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
			// A service that already holds this playlist lends its copy to the screen, so both
			// share one object for highlighting and progress. A service with an empty or missing
			// list receives this screen's playlist.
			if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy to highlight the list and display progress
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Same auto-play rule as refreshPlaylistAdapter: play only if the service is
                // stopped, or is paused on another list. refreshPending instead always plays track
                // 0.
                if (autoPlayTrack >= 0) {
                    // pending navigation to a track
                    boolean connected2service = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !connected2service) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            applyPlaylistCheck();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // switchFile is called before requestLoad on every connect, so the service switches to
            // the given file before the screen's cache file is loaded.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSyncCallback = null;
        }
    };

    // toggles the current time display
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Shows or hides the time label according to the current phase, then flips the phase,
            // so successive ticks alternate between visible and hidden.
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created along with the activity, so posted runnables run on the main thread.
     */
    private final Handler uiHandler = new Handler();
}
