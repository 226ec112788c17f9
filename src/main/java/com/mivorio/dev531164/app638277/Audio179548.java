/*
 * Screen that lists one playlist's tracks, drives playback through the bound AudioService, and
 * keeps the bound AudioCacheService's download records in step with what is playing. The playlist
 * is either built at once from resource arrays or requested from Audio179548_PlaylistManager. The
 * manager's results arrive as local broadcasts, the playlist itself is passed through that class's
 * static current-playlist slot, and setLoadedPlaylist then hands it to the service. Player
 * broadcasts, button clicks and context-menu picks all feed a few helpers (playTrack,
 * refreshPlayback, updatePlayPause, setTrackTitle), and the receiver and refreshPlayback show live
 * progress only while this screen's list is the one the service plays. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, cancels background work, unbinds and
 * unregisters. Ringtone, track-info and scroll state survive permission round-trips and recreation
 * through fields and the saved Bundle.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or controls lands in a method of this
 * class.
 */
public class Audio179548 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Background color last passed to applyColors, painted onto the music_controls container.
     */
    private int controlsColor;
    /**
     * The list shown on screen. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own object when the service already plays the same list, so
     * both sides can end up sharing one instance.
     */
    private Playlist playlist;
    /**
     * Track whose info is being fetched. It is set when the info item is picked, read when the
     * progress dialog is prepared, saved under "GettingTrackInfo", and cleared when the lookup
     * ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the current title may be
     * overwritten, and it is saved under "StatusText".
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; onStop saves and
     * onRestart reloads the playlist only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * When true, refreshList and the player connection start track 0 of this list, and both clear
     * it once handled.
     */
    private boolean startPending;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * isNewHtml returns false for a uri equal to this value, which makes the live-stream info
     * lookup show empty metadata instead of starting a network task. Being volatile, a write from
     * one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; a freshly shown info dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by fillTrackInfo and drawn by onPrepareDialog; a null or
     * empty field hides its heading, divider and text, and all of them are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Service instance taken from the binder on connection; null before the first connection and
     * after onDestroy, which is why most callers test it first.
     */
    private AudioService audioService;
    /**
     * View inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The running info lookup. The progress dialog's cancel and onDestroy cancel it with
     * interruption; showTrackInfo and endTrackInfoLookup clear it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds a one-line description such as "Song (Album, Artist, Year)" followed by the track's
     * uri when hasUrl is true, and wraps it in the listening_to string. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". A null track, or one with
     * neither title nor uri, formats an empty string into listening_to.
     */
    private String describeTrack(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // the parts keep the order album, artist, year and are joined by ", ".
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
                nowPlaying = title;
                // The uri is appended after a space only in the titled branch; an untitled track
                // falls through to the else branch and uses the uri alone.
                if (track.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                // Without a title, the uri becomes the whole description; an empty or null uri
                // leaves it as "".
                String fromUri = track.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Updates the controls from the player service's broadcasts. Every broadcast is ignored while
     * this screen's list is not the service's current playlist, so playback of another list never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // The STATE extra must name an AudioService.PlayerState constant; Enum.valueOf throws
            // for a null or unknown name.
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(
                        intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A new track is starting: show the service's now-playing text, switch to the
                    // pause button, stop any blinking and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the cached seekBar, so it is looked up again here before
                        // resetting progress.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlinking();
                        // When the player stops, the title is blanked unless it already reads the
                        // no_track message, which is left untouched.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayback re-reads duration and position and restarts the
                    // once-a-second progress poll.
                    case Playing:
                        refreshPlayback();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The paused time label blinks until stopBlinking runs on the next
                        // Preparing, Stopped or Playing state.
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the rows can rebind against the new
                // player state; recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra goes straight to the seek bar and, formatted by
                // TimeFormatter, to the current-time label; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track message. Non-empty text is replaced
                // by "" when the service is stopped and the title is not the no_track message,
                // matching how the Stopped state blanks the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying="";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // A player error replaces the title with its message; a broadcast without a
                // message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results of Audio179548_PlaylistManager. The loaded or expanded playlist is read from
     * the manager's static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. It is true when the service has no playlist or plays this
                // screen's list, and a service playing a different list is left alone.
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current repeat and shuffle modes are read first and copied onto the loaded
                // list, so a reload keeps the user's modes instead of the ones saved with the
                // file.
                Playlist.RepeatMode current_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode current_shuffle_mode = getShuffleMode();

                Playlist tempPlaylist = Audio179548_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = current_repeat_mode;
                    playlist.shuffleMode = current_shuffle_mode;

                    // setLoadedPlaylist keeps the service's current track selected in the loaded
                    // copy before handing it over; the explicit setPlaylist below repeats the
                    // hand-over when the list was active.
                    setLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back to MASTER_PLAYLIST_FILENAME through the
                    // manager's SAVE action.
                    saveLastPlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are redrawn, and the time label blinks again if
                    // the now-active list is paused, since refreshPlayback only sets the buttons.
                    refreshPlayback();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays; its
                // result returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without an explicit save here, because the
                // expand request itself asks the manager to save after expanding.
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode current_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode current_shuffle_mode = getShuffleMode();

                Playlist tempPlaylist = Audio179548_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = current_repeat_mode;
                    playlist.shuffleMode = current_shuffle_mode;

                    setLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Outside the null check, so the spinner stops even when the manager returned no
                // playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner, and other statuses leave the screen as it is.
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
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
     * Background pass that reconciles the cache records of every playlist track with the files on
     * disk and with current playback, returning a Boolean telling whether any record changed. The
     * activity field must be set before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio179548 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set whenever a record is changed; onPostExecute redraws the list only when it is
            // true.
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache policies are read once per pass, so a policy change during the pass
                // applies from the next pass.
                boolean keepFiles = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback states are reconciled only against the service's current item, and
                    // only when the service plays this screen's list.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so matches below
                    // never matches and no row here is marked as playing.
                    AudioItem nowPlaying = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Row count taken once; the loop checks for cancellation before every row, so
                    // a cancel from onStop stops it between rows, and changes already made to
                    // earlier rows stay.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isNowPlaying = track.matches(nowPlaying);

                            // Only tracks the cache service reports as downloaded are checked;
                            // every other row keeps its record.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A record flagged cached loses the flag when caching is off, when
                                // it has no file name, or when the named file is gone. Example:
                                // with caching disabled, every flagged record is unflagged and the
                                // list is marked changed.
                                if (item.cached) {
                                    boolean failed = false;
                                    if (!keepFiles) {
                                        failed = true;
                                    } else if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0) {
                                        failed = true;
                                    } else {
                                        File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        if (!f.exists()) {
                                            failed = true;
                                        }
                                    }
                                    if (failed) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    // An unflagged DOWNLOADED record is flagged cached when its
                                    // file exists, and reset to NONE otherwise; either way the
                                    // list counts as changed.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean failed = false;
                                        if (!keepFiles) {
                                            failed = true;
                                        } else if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0) {
                                            failed = true;
                                        } else {
                                            File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            if (!f.exists()) {
                                                failed = true;
                                            }
                                        }
                                        if (failed) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // A QUEUED download is restarted only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart queued download
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused;
                            // any other service state leaves the record unchanged.
                            if (playlistActive) {
                                if (isNowPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState newState;
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.audioCacheService.setItemStatus(url, newState);
                                        listChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.cached) {
                                    boolean failed = false;
                                    if (!keepFiles) {
                                        failed = true;
                                    } else {
                                        if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0) {
                                            failed = true;
                                        } else {
                                            File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            if (!f.exists()) {
                                                failed = true;
                                            }
                                        }
                                    }
                                    if (failed) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean failed = false;
                                        if (!keepFiles) {
                                            failed = true;
                                        } else {
                                            if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0) {
                                                failed = true;
                                            } else {
                                                File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                                                if (!f.exists()) {
                                                    failed = true;
                                                }
                                            }
                                        }
                                        if (failed) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask; onPostExecute unboxes it again.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean listChanged = (Boolean) result;
            // A cancelled pass skips the redraw even if it changed records before stopping.
            if (!isCancelled()) {
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection to the cache service; the service instance comes from the binder's serviceRef,
     * and the bound flag lets onStart and onStop bind and unbind exactly once per cycle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchFile is called before requestLoad, so the service receives the file switch
            // first and the load request second.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179548_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheBinding are reset; the audioCacheService reference itself is
            // kept.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private CacheBinding cacheBinding;

    /**
     * Row index used only as the fallback label for share text when no description could be built.
     */
    int selectedIndex = -1;

    /**
     * The pending ringtone request: kind 1, 2 or 3 as handled in requestRingtoneAccess (ringtone,
     * notification, alarm), and the row index. Both are -1 when nothing is pending; they carry the
     * request across the permission dialog and the system settings screen and are reset once used
     * or declined.
     */
    private int pendingKind = -1;
    private int pendingIndex = -1;

    /**
     * Both buttons share one listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE in which;
     * dismissing with back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shows exactly one of the play and pause buttons. A playing service counts as not playing
     * here unless it plays this screen's list, so another list's playback still offers play; the
     * buttons are looked up lazily if not yet cached.
     */
    private void updatePlayPause(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused and only its text replaced, so successive messages update one toast
     * rather than stacking new ones.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced in applyTheme, which onCreate calls; the shuffle and repeat
     * indicators read them when they redraw.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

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
     * Found in onCreate; several methods call getAdapter on it without a null check, so it must
     * exist before receivers or clicks arrive.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // Player buttons
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    // Current track info
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * bindRequested blocks a second bindService while a bind is still pending; onStop resets both
     * flags after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide both which context-menu items are added and whether picking one of them
     * goes ahead.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The stored preference wins whenever the preferences file is available, defaulting to OFF
     * when nothing is stored; the playlist, the service and finally OFF are consulted only when
     * getPrefs returns null. Enum.valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat_mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeat_mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the
     * playlist and service values are used only without a preferences file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffle_mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffle_mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time label between visible and invisible; it runs while the
     * player is paused, and stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the seek bar and time label, and
     * reposts itself through the seek bar; the chain ends when the service stops playing, the
     * service is gone or the seek bar is missing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known; the label then shows 0:00, and ProgressBar
                // clamps the -1 passed to setProgress up to 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Turns a metadata result into the dialog fields. Real metadata adds the song title under the
     * track title after a blank line and builds a block of status, listener, peak, maximum and
     * bitrate lines; without it only the plain title remains. Artist, album and year are always
     * cleared, which hides those sections, and the description comes from the track.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata2 result) {
        // TrackMetadata2.empty() is matched by reference, so only the very object it returns
        // counts as "no metadata".
        if (result != null && result != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: track title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune", using the platform line separator.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status reads as online; 0 reads as offline.
            String statusText = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            trackInfoShoutcast =
                statusText +
                separator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                separator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                separator +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                separator +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            // Leaving trackInfoShoutcast empty makes onPrepareDialog hide that whole section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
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
        pendingTrack = null;
    }

    /**
     * Makes the next info dialog open scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Finishes a lookup: the task and pending track are cleared on the calling thread at once,
     * while the dialog work is posted to the main-thread handler, where the progress dialog is
     * removed, the fields filled, the scroll reset and the info dialog shown. The analytics label
     * records whether the uri passed isNewHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent(
                            TRACKING_CATEGORY,
                            TRACKING_INFO,
                            isNewHtml(item.uri) ?
                                    TRACKING_7_HTML_VALID :
                                    TRACKING_7_HTML_INVALID);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the secondary color; SHUFFLE only retints the
     * current drawable in the primary color. Any other value is drawn like SEQUENTIAL, and
     * switching on a null mode throws.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int resId;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(resId));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    color = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(resId));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on this screen's list and shuffles it when turning shuffle on. The service's
     * list is reshuffled only when its order differs from this list's, or when there is no local
     * list, so a list the service shares with this screen is not shuffled twice. The mode is then
     * saved with a synchronous commit and the optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasNewTracks = true;
                if (playlist != null) {
                    hasNewTracks = !audioPlaylist.hasSameOrder(playlist);
                }
                if (hasNewTracks) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color; unknown values fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        int resId;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (repeat) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setImageDrawable(getResources().getDrawable(resId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the mode reaches the service through its own setRepeatMode as well as the
     * local list; the indicator, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ids for the legacy managed dialogs and the request code that links the write-settings screen
     * back to onActivityResult.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; the item id of every added entry carries the row index, and
     * onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;

    /**
     * Analytics category, actions and labels; the category also serves as the activity type.
     */
    private static final String TRACKING_CATEGORY = "Audio";
    private static final String TRACKING_PLAY = "Play";
    private static final String TRACKING_INFO = "Show Track Info";
    private static final String TRACKING_REFRESH = "Refresh";
    private static final String TRACKING_7_HTML_VALID = "Valid 7.html";
    private static final String TRACKING_7_HTML_INVALID = "Invalid 7.html";

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it is set, and it is saved with the instance state.
     */
    private boolean progressWhenReady;

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs explicit user consent, checked with
        // Settings.System.canWrite; older releases always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE; only the ringtone option depends on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the request, then makes sure storage write permission is granted. Without it the
     * user sees a rationale dialog first when the platform advises one; otherwise the permission
     * is requested directly with the kind as request code, answered in onRequestPermissionsResult.
     * With permission granted, kinds 1, 2 and 3 set the ringtone, notification or alarm sound at
     * once; any other kind does nothing, and the pending request is cleared either way.
     */
    private void requestRingtoneAccess(int type, int index) {

        pendingKind = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingKind still holds the kind stored above, so it serves as
                                // the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio179548.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingKind);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingKind = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks before opening the system screen that grants this package write-settings access;
     * onActivityResult picks up REQUEST_WRITE_SETTINGS and, if access was granted, continues with
     * requestRingtoneAccess using the stored kind and index. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingKind = type;
        pendingIndex = index;
        showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingKind = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingKind = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingKind = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in an int before widening to long;
     * used as the maximum age of a cached playlist file.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * The label is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTime(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setTrackTitle(String message) {
        // Stored before the view lookup, so later no_track comparisons see the text even when the
        // title view is missing.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Selects the row in this list and, with a connected service, makes this list the service's
     * playlist and sends a play request for that index, starting at position 0 without
     * auto-resume. The cached title view is dropped so the next title update looks it up again.
     * Without a service only the local selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (a != null) {
            track = a.getItem(index);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The play action and target class come from the service instance, so the request
                // reaches whichever service class is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                // When not bound yet, binding with the same intent brings the connection callback,
                // which refreshes the controls; when bound, they are refreshed immediately.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    /**
     * Localized name of a RingtoneManager type for error toasts; types other than ringtone,
     * notification and alarm throw IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and that a ringtone target has telephony; each failure
     * shows its own toast. Otherwise the track, the playlist folder and the type are handed to
     * SetRingtoneService, whose outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio179548.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio179548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = null;
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }
            if (track == null) {
                Toast.makeText(Audio179548.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (track.type.isLiveStream()) {
                    Toast.makeText(Audio179548.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio179548.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Resource path stored in playlists built for this screen, and the file the manager saves and
     * loads the master playlist from.
     */
    private static final String INDEX_TRACK_FILES = "Audio179548/playlist_638277_531164_179548";
    private static final String MASTER_PLAYLIST_FILENAME = "Audio179548_playlist.json";

    /**
     * The save intent carries only the file name, so the playlist is published through the
     * manager's static setter before the service is started.
     */
    private void saveLastPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.action.SAVE", null, this, Audio179548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        Audio179548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAgeMillis; onCreate
     * passes 0 when restoring track-info state and one day otherwise. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.action.LOAD", null, this, Audio179548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position saved by saveScrollState. With a playlist and service present it may start a
     * track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179548));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and separate from the named file that
        // getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested auto-play track starts only when the service is stopped, or paused on
            // another list; the request is consumed either way, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPending) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            else {
                // Returning here keeps startPending as it is when neither request applies.
                return;
            }
            startPending = false;
        }
    }

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     */
    private int autoPlayTrack = -1;

    final private static String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; anything opening the same name
     * reads the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index, into this activity's private preferences.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose playlist is the same list as this screen's.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistActive;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void setLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // When the service's list equals this screen's field, the index matching is
                // skipped. Otherwise a service playing an unrelated list keeps it, and the method
                // returns without handing anything over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service list's current index is trusted only while it points at the
                    // service's current item; otherwise the playing item is located in the loaded
                    // list by identity and then by uri. Example: the service plays the track at
                    // uri X and its index is stale, so indexOf fails and indexOfUri finds X at row
                    // 4, which becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = loaded.indexOf(nowPlaying);
                            if (index == -1) {
                                index = loaded.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes over the service's player state so rows draw the right
                // status.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection to the player service. On connect it refreshes the controls and restarts blinking
     * for a paused active list, then aligns playlists: an empty service receives this list, while
     * a service already playing the same list lends its own object to this screen and adapter.
     * Pending auto-play or start requests run next, and the indicators are redrawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            refreshPlayback();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist curr_playlist = audioService.getPlaylist();
                if (curr_playlist == null || curr_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(curr_playlist)) {
                        // Adopting the service's instance means index and state changes made by
                        // the service are seen directly by this screen.
                        playlist = curr_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(curr_playlist);
                        }
                    }
                }

                // Same rule as refreshList: the auto-play track starts only when the service is
                // stopped or paused on another list, and the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; bindRequested stays set until onStop resets it.
            audioBound = false;
        }
    };

    /**
     * True for a non-null uri that differs from the last one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Refresh action item, kept only when needRefresh is set in onCreateOptionsMenu; null before
     * the menu exists.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes a playlist built from this screen's path, modes and class name through the
     * manager's static slot, then sends an EXPAND request naming the resource arrays for files,
     * titles, descriptions and types and asking the manager to save afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179548_PlaylistManager.class);
        Playlist.PlaylistExpander plex = new Playlist.PlaylistExpander(this);
        plex.path = INDEX_TRACK_FILES;
        plex.source = Playlist.PlaylistSource.AUTOMATIC;
        plex.shuffleMode = getShuffleMode();
        plex.repeatMode = getRepeatMode();
        plex.className = getClass().getName();

        Audio179548_PlaylistManager.setCurrentPlaylist(plex.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179548_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179548_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179548_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179548_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * A color of -1 means "use the toolbar theme's text color"; if that theme attribute is
     * missing, primaryColor keeps its previous value. The secondary color is derived from the
     * primary one through the same theme, and the controls are tinted: transport buttons and
     * labels in primary, shuffle and repeat indicators in secondary.
     */
    private void applyTheme(int color) {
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
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Display rotation recorded in onCreate, or -1 when no default display was available.
     */
    private int displayRotation = -1;

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again on each call because
     * onStop drops it, and without it nothing changes. With this list active the bar is enabled,
     * sized to the track's duration, positioned, and polled while playing; otherwise it is
     * disabled and reset, times show 0:00, the title shows no_track and all rows are redrawn.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // found yet or no meaningful text is shown, so an error or broadcast message
                    // on screen is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total-time label.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh; only user drags seek, only while
                // this list is active, but the time label follows the drag whenever a service is
                // connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs only when the time label exists, and forces it visible because the blinker may have
     * stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. When the
     * manager is idle it either requests the saved expandable list or builds the list directly
     * from resource arrays; when the manager is busy, its result reaches the receiver registered
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179548_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which applyColors looks up as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the stub itself is hidden.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is dereferenced on the next line without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored info dialog or pending lookup forces the playlist load with a maximum age of
        // 0 instead of one day. Example: ShowingTrackInfo true leads to startPlaylistLoad(0).
        boolean checkCache = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            checkCache = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                checkCache = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch request to start a row, consumed later by refreshList or the player
            // connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;

        // The manager is asked first whether a load or expansion is already running, so a
        // recreated screen does not start a second one.
        if (!Audio179548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179548_track_types, R.array.Audio179548_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !checkCache ? MILLISECS_PER_DAY : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = INDEX_TRACK_FILES;
                expander = expander.fromResources(this, R.array.Audio179548_track_files, R.array.Audio179548_track_titles, R.array.Audio179548_track_descriptions, R.array.Audio179548_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag and refresh action are derived again; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179548_track_types, R.array.Audio179548_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio179548_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Runs after the controls are inflated, so the tinting finds its views.
        applyTheme(-1);
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground goes to
     * applyTheme, where -1 means the theme's default text color.
     */
    @Override
    protected void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected String getActivityType() {
        return TRACKING_CATEGORY;
    }

    /**
     * Example: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String trackEventName() {
        return TRACKING_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio179548_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The info dialog inflates a fresh view on each creation; its OK and cancel handlers clear
     * showingTrackInfo, and its content is filled in onPrepareDialog. The progress dialog's cancel
     * cancels the running lookup and removes the dialog, so its next show creates and prepares it
     * anew and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an action with its icon when enabled and removes it otherwise. The refresh
     * item is kept only when needRefresh is set, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, checking the radio entries that match the stored shuffle and
     * repeat modes; OFF and any unknown repeat mode map to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = shuffleMenu.findItem(shuffleId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode current_repeat_mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (current_repeat_mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mode = repeatMenu.findItem(repeatId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt from resources.
                saveScrollState();

                expandPlaylist();
                trackEventName();
                getString(R.string.Audio179548_activity_title);
                Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_REFRESH, "Audio179548");
                Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_REFRESH, null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // The repeat entries take effect only with a playlist; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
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
            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track message, plus the current track's url. Otherwise the local list's
                // current item is described, and as a last resort the label for selectedIndex is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += track.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                // The stop request is sent whichever list the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The item id carries the row index. Ringtone, notification and alarm entries first secure
     * write-settings access and then storage permission; info entries start the lookup through the
     * progress dialog; the remaining groups act on the row's track through the cache or player
     * service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            if (groupId != GROUP_SHOW_TRACK_INFO) {
                boolean playStarted = false;
                switch (groupId) {
                    case GROUP_SET_RINGTONE: {
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneAccess(1, position);
                            } else {
                                requestWriteSettings(1, position);
                            }
                            return true;
                        }
                    }
                    break;
                    case GROUP_SET_NOTIFICATION: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneAccess(2, position);
                            } else {
                                requestWriteSettings(2, position);
                            }
                            return true;
                        }
                    }
                    break;
                    case GROUP_SET_ALARM: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneAccess(3, position);
                            } else {
                                requestWriteSettings(3, position);
                            }
                            return true;
                        }
                    }
                    break;
                    case GROUP_SHARE: {
                        Intent shareIntent = null;
                        if (shareContextAllowed) {
                            if (playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            } else {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String nowPlaying = describeTrack(track);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                    }

                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                    }
                    break;
                    // The play request is wrapped in an immutable PendingIntent carrying the row
                    // index, playlist id, manager action prefix, title, and a second PendingIntent
                    // that reloads the master playlist. Each gets its own request code from
                    // IdGenerator.next, so the two PendingIntents are not matched to one another.
                    // The cache service then downloads the track and fires the play request,
                    // directly when bound and otherwise through a DOWNLOAD intent with AUTOPLAY
                    // set.
                    case 11: {
                        // Download the track, then play it
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;

                                Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179548_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio179548_PlaylistManager.createLoadIntent(this, MASTER_PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingPlay != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    playStarted = true;
                                    // Leaves the switch with playStarted set so the play is
                                    // counted; a null PendingIntent instead shows an error toast.
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                    case 12: {
                        // Download the track
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as an intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                    case 13: {
                        // Cancelling needs a bound cache service; without one the pick just falls
                        // through.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                    }
                    break;
                    case 14:
                    case 15: {
                        playTrack(position);
                        playStarted = true;
                    }
                    break;
                    // Pause is sent only when the row is the current track of the list the service
                    // is playing.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                    // Stop follows the same rule as pause: only for the current row of the active
                    // list.
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                    // Resets the stored progress of the row to 0 in the cache service; when the
                    // row is the active current track, the service also seeks to 0. The list is
                    // redrawn when something changed.
                    case 18: {
                        // Restart the track from the beginning
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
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
                    // Deletes the cached copy of the row's track directly through a bound cache
                    // service, or through a DELETE intent otherwise.
                    case 19: {
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(track.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Only the play-starting picks are counted in analytics.
                if (playStarted) {
                    trackEventName();
                    getString(R.string.Audio179548_activity_title);
                    Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_PLAY, "Audio179548");
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            // Every pick with a row position that reaches this point counts as handled, including
            // those whose conditions were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a row's menu with the row index as item id. The info entry appears only for an
     * existing track, the ringtone entry also needs telephony, and each other entry follows its
     * allowed flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(GROUP_SHOW_TRACK_INFO,
                            index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(GROUP_SET_RINGTONE, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_SET_NOTIFICATION, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_SET_ALARM, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextAllowed) {
                    menu.add(GROUP_SHARE, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Cancels a running lookup with interruption and drops the service reference; unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, before the screen can be
        // destroyed.
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * The info dialog shows a title, falling back to track_has_no_title, and five optional
     * sections that appear only when their field is non-empty. The progress dialog starts the
     * lookup that fits the pending track: a live stream, a packaged asset, or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog's layout has measured the text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A live stream whose uri was not recorded as bad gets a network metadata
                    // task; a recorded one shows the dialog at once with empty metadata.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            Audio179548ItemListener callback = new Audio179548ItemListener(this, track);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackMetadata2.empty());
                        }
                        break;
                    }
                    pendingTrack = track;
                    Audio179548MetadataListener callback = new Audio179548MetadataListener(this, track);
                    // Assets are opened by path, prefixed with the playlist folder when it is set.
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A failed open
                    // clears the lookup and posts an error runnable instead.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{ fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio179548ErrorRunnable(this, track));
                            }
                        }
                        break;
                    }
                    // Every other track is looked up remotely by its uri.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                    break;
                }
                // Without a pending track a toast runnable is posted and the failure is counted in
                // analytics.
                if (handler != null) {
                    handler.post(new Audio179548ToastRunnable(this));
                }
                Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_INFO, "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service with a START action and auto-create, binds the cache service, and
     * registers the three local receivers, each only if not already bound or registered.
     * refreshPlayback runs at the end; the controls are refreshed again when the player connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Set up and bind to player service
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179548.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayback();
    }

    /**
     * The expandable playlist is saved unless the manager is already saving or expanding. The
     * cache pass is cancelled, both services are unbound, the receivers unregistered, cached views
     * dropped and blinking and spinner stopped, which the next onStart undoes.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179548_PlaylistManager.isSavingOrExpanding(this)) {
            saveLastPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind player service if bound
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;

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

        if (blinker != null) {
            blinker.stop();
        }

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning from the write-settings screen continues the stored ringtone request when access
     * is now granted and clears it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingKind != -1) && (pendingIndex != -1)) {
                    requestRingtoneAccess(pendingKind, pendingIndex);
                }
            } else {
                pendingKind = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Transport and indicator buttons. Play hands this list to the service and plays its current
     * index, or 0 without a list. Previous and next go through the service only while this list is
     * active; otherwise they just move the local selection and redraw. Shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;



                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    trackEventName();
                    getString(R.string.Audio179548_activity_title);
                    Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_PLAY, "Audio179548");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                switch (repeat_mode) {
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
    }

    /**
     * Every key written here is read back in onCreate; the scroll offset is written only while the
     * info dialog is showing, so onCreate's default of 0 applies otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View inner = trackInfoView.findViewById(R.id.scrollview);
            if (inner != null) {
                trackInfoScrollY = inner.getScrollY();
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

        outState.putString("StatusText", statusText);
    }

    /**
     * The request code is the kind stored by requestRingtoneAccess; a granted permission sets the
     * sound for pendingIndex, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingKind = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable list, a previous status of EXPANDED triggers a fresh expansion and SAVED
     * triggers a load with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio179548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        trackEventName();
        getString(R.string.Audio179548_activity_title);
        Analytics.trackEvent(TRACKING_CATEGORY, TRACKING_PLAY, "Audio179548");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
