/*
 * Shows one fixed audio playlist in a RecyclerView under a transport bar, and drives a bound
 * playback service and a bound cache service from it. The playlist comes either from resource
 * arrays built on the spot, or from a playlist manager service that loads, expands and saves it
 * and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them. While bound,
 * AudioServiceReceiver and refreshServiceState keep the seek bar, time labels, title and
 * play/pause buttons in step, but only while the service plays this activity's own list. Shuffle
 * and repeat modes persist in a private preferences file. Ringtone actions first pass through a
 * write-settings step and a storage-permission step.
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
 * Implements the click and adapter callback interfaces itself, so one instance serves the
 * transport buttons (onClick), row taps (onItemClick) and row context menus
 * (onCreateItemContextMenu); refreshList hands this same object to PlaylistAdapter for all three
 * roles.
 */
public class Audio179547
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity because it is static; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

    /**
     * Builds the share text for one item. A title with some tags gives "title (artist, album,
     * year)" and leaves out missing tags, and a URL item then gets its uri appended after a space.
     * For example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
     * title the uri is used alone, and a null item leaves the text empty. The result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a title with no tags stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String tag = trackName + " (";
                    // The first present tag opens the list without a comma and each later one adds
                    // ", ", so the separators stay right whichever tags are missing.
                    if (hasArtist) {
                        tag += artist;
                        if (hasAlbum) {
                            tag += ", " + album;
                        }
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tag += album;
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasYear) {
                        tag += year;
                    }
                    trackName = tag + ")";
                }
                // The uri is appended for URL items even when tags were added, so the shared text
                // carries both the readable name and the address.
                if (item.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                trackText += trackName;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts. onStart registers it and onStop
     * unregisters it, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other list, so another
            // screen's playback never drives this seek bar or title.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of an AudioService.PlayerState constant;
                // Enum.valueOf throws for any other name and for null.
                String playerState = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState curState = AudioService.PlayerState.valueOf(playerState);
                switch (curState) {
                    // Preparing marks a new track: the service's now-playing text becomes the
                    // title, the pause button shows ahead of real playback, and the seek bar and
                    // clock start again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing reruns refreshServiceState so the bar picks up the new duration and
                    // position and the once-a-second progress updater is scheduled again.
                    case Playing:
                        refreshServiceState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused flashes the current-time label until resetBlink runs on the next
                    // Preparing, Playing or Stopped broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives before
                        // refreshServiceState runs again has to look the view up itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it does not already show the no_track
                        // text, so a deliberate "no track" label is not replaced with an empty
                        // one.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list; recyclerView is assumed set, as onCreate assigns it before the receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes positions in the same unit the seek bar uses as progress, so
                // the value goes straight into setProgress and the time label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text means nothing to show and becomes no_track; a real text that
                // arrives while the service is stopped is blanked instead, unless the title
                // already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                // Error text replaces the title in place; a broadcast without a message is ignored
                // and the old title stays.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, failed load, expand and error; it is
     * registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying turns false when there is no service, or when the service holds a
                // different non-null list; a bound service with no list at all still counts as
                // playing this list.
                boolean wasPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = false;
                }
                // Modes are read from preferences before the list is swapped, so the loaded list
                // takes the user's current shuffle and repeat choice and not the values stored
                // with it.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                // The manager publishes its result through a static getter instead of in the
                // broadcast, so a null here means nothing usable was loaded and the whole update
                // is skipped.
                Playlist newList = Audio179547_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    // Must run before refreshList: it lets the service keep its current track on
                    // the reloaded list, which the adapter then draws.
                    transplantPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves at once, so the copy on disk carries the modes just applied.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshServiceState();

                    // A paused track that survives the reload resumes its blinking clock, as the
                    // earlier refreshServiceState does not start the blinker.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no stored list, the playlist is rebuilt from the resource
                // arrays through expandPlaylist, whose reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean wasPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio179547_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transplantPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh spinner never stays on
                // after an expand reply.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by stopping the spinner started in expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plistStatus = PlaylistStatus.valueOf(status);
                    switch (plistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop.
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

    /** Hands a reloaded playlist to the service, keeping the current track when it is the same list */
    private void transplantPlaylist(Playlist loadedList) {
        // Callers set the playlist field to loadedList before calling, so the isEqualTo check
        // below compares the service's list with the one just loaded. Nothing happens without a
        // bound service or a loaded list.
        if (audioService != null && loadedList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service's list equals the loaded one, the loaded list keeps its own
                // current index and only the player state is copied across.
                if (!oldList.isEqualTo(playlist)) {
                    // A different playlist in the service returns early without replacing it, so
                    // playback from another screen is left untouched.
                    if (!oldList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Finds where the service's current track sits in the reloaded list. If the
                    // old index is -1, or the item there no longer matches what the service plays,
                    // the search falls back to the item itself and then to its uri. For example, a
                    // track at index 4 that moved to 2 after the reload is found at 2 by indexOf.
                    int oldIndex = oldList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            oldIndex = loadedList.indexOf(curItem);
                            if (oldIndex == -1) {
                                oldIndex = loadedList.indexOfUri(curItem.uri);
                            }
                        } else {
                            // With no current item in the service, -1 makes the validity check
                            // below fail, so the loaded list's own index is kept.
                            oldIndex = -1;
                        }
                    }
                    // Re-set the track on the reloaded playlist
                    if (loadedList.isValidIndex(oldIndex)) {
                        loadedList.setCurrentIndex(oldIndex);
                    }
                }
                // Carries the service's playing, paused or stopped state onto the new list object
                // so rows and saved state agree with the service.
                loadedList.playerState = audioService.getState();
            }
            // The service always gets the loaded list here, even after an index search that found
            // nothing; start position 0 means no resume offset is requested.
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved list from the fixed JSON file name.
     * maxAgeMillisecs goes through as the MAX_AGE_MILLISECS extra: onCreate passes
     * TWENTY_FOUR_HOURS on a fresh setup and 0 when restoring an open track-info dialog, and
     * onRestart passes TWENTY_FOUR_HOURS.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.action.LOAD",
            null,
            this,
            Audio179547_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179547_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True while the track-info dialog (id 2) is meant to be open; both dialog buttons clear it,
     * and the instance state bundle saves it so the dialog survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo strings hold the info dialog's content; showTrackInfo fills them,
     * onPrepareDialog hides the row for each one that is empty, and onSaveInstanceState saves them
     * all.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's ScrollView; captured in onSaveInstanceState and put back by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info lookup is under way; set before the lookup starts, cleared when it ends or
     * is cancelled, and saved as a parcelable so onCreate can tell a lookup was pending.
     */
    AudioItem pendingItem;

    /**
     * Running info task, kept so the progress dialog's cancel listener can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by isNewBadHtml with a track uri to choose the info path for live streams; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; it gates the manager load in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /** Start playing the first track when the playlist is initialized or reloaded */
    private boolean autoPlayPending;

    /**
     * Index passed to TrackLabels.getLabel for fallback share text when nothing better is
     * available.
     */
    int listIndexCache = -1;

    /** Pending request code for the ringtone permission requests */
    private int pendingRequestCode = -1;

    /** Pending request arg used by handleRingtoneRequest */
    private int pendingRequestArg = -1;
    /**
     * Set when the playback connection comes up; null before that, and most uses check for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding so onStop unbinds only a live connection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a pending result is never delivered to a stopped
     * activity.
     */
    private TrackLoaderTask loaderTask;

    /**
     * Reconciles the cache service's records with this playlist in the background and returns a
     * Boolean saying whether any record changed; onPostExecute then redraws the rows. The activity
     * field must be assigned before execute, because doInBackground dereferences it.
     */
    final class TrackLoaderTask extends AsyncTask {
        Audio179547 activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean anyChanged = false;
            Playlist curList = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // the result is false.
            if (curList != null && activity.audioCacheService != null) {
                // The two policy flags are read once per run, so a change made during the loop
                // only takes effect on the next run.
                boolean cachingAllowed = CachePolicy.isCacheEnabled();
                boolean prefetchAllowed = CachePolicy.isAutoDownloadEnabled();

                int numTracks;
                if (activity.audioService != null) {
                    // Decides once whether the service plays this list; when it does not, curItem
                    // is AudioItem.empty(), and every current-track check below is also gated on
                    // isPlayingList.
                    boolean isPlayingList = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist()
                    );
                    AudioItem curItem = isPlayingList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    numTracks = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) in onStop ends a long
                    // list early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String trackResId = ai.uri;
                            boolean isCurrentTrack = ai.matches(curItem);
                            // Only tracks the cache service reports as downloaded are examined;
                            // the rest are not checked at all.
                            if (activity.audioCacheService.isDownloaded(trackResId)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(trackResId);
                                // A record flagged as cached counts as valid only when caching is
                                // enabled and its file still exists. With caching off,
                                // cacheFileValid stays false and the flag is cleared even though
                                // the file may remain.
                                if (ci.cached) {
                                    boolean cacheFileValid = false;
                                    if (cachingAllowed) {
                                        if (activity.audioCacheService != null) {
                                            if (ci.fileName != null
                                            &&  ci.fileName.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(ci.fileName);
                                                cacheFileValid = new File(path).exists();
                                            }
                                        }
                                    }
                                    if (!cacheFileValid) {
                                        activity.audioCacheService.setItemFlag(
                                            trackResId,
                                            false
                                        );
                                        anyChanged = true;
                                    }
                                } else {
                                    // An unflagged record in state DOWNLOADED is flagged when its
                                    // file exists and reset to NONE when it does not; either way
                                    // it counts as a change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileValid = false;
                                        if (cachingAllowed) {
                                            if (activity.audioCacheService != null) {
                                                if (ci.fileName != null
                                                &&  ci.fileName.length() > 0) {
                                                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                                                    cacheFileValid = new File(path).exists();
                                                }
                                            }
                                        }
                                        if (cacheFileValid) {
                                            activity.audioCacheService.setItemFlag(
                                                trackResId,
                                                true
                                            );
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                trackResId,
                                                CacheItem.CacheState.NONE
                                            );
                                        }
                                        anyChanged = true;
                                    }
                                }

                                // ci was fetched before the updates above, so its state here is
                                // the one read at the start of this pass.
                                CacheItem.CacheState curState = ci.state;
                                // A queued track is downloaded only when prefetch is allowed, the
                                // item is downloadable and it is not a live stream.
                                if (prefetchAllowed
                                &&  curState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable()) {
                                        if (!ai.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(
                                                ai.uri
                                            );
                                        }
                                    }
                                } else if (curState == CacheItem.CacheState.PLAYING
                                ||         curState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingList || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(
                                            trackResId,
                                            CacheItem.CacheState.STOPPED
                                        );
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (isPlayingList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                            trackResId,
                                            CacheItem.CacheState.STREAMING
                                        );
                                        anyChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                            trackResId,
                                            CacheItem.CacheState.PLAYING
                                        );
                                        anyChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                        trackResId,
                                        CacheItem.CacheState.PAUSED
                                    );
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; the continue
                    // statements skip anyChanged for records that needed no update.
                    numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String trackResId = ai.uri;
                            if (activity.audioCacheService.isDownloaded(trackResId)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(trackResId);
                                if (ci.cached) {
                                    boolean cacheFileValid = false;
                                    if (cachingAllowed) {
                                        if (activity.audioCacheService != null) {
                                            if (ci.fileName != null
                                            &&  ci.fileName.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(ci.fileName);
                                                cacheFileValid = new File(path).exists();
                                            }
                                        }
                                    }
                                    if (!cacheFileValid) {
                                        activity.audioCacheService.setItemFlag(
                                            trackResId,
                                            false
                                        );
                                    } else {
                                        continue;       // no change
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileValid = false;
                                        if (cachingAllowed) {
                                            if (activity.audioCacheService != null) {
                                                if (ci.fileName != null
                                                &&  ci.fileName.length() > 0) {
                                                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                                                    cacheFileValid = new File(path).exists();
                                                }
                                            }
                                        }
                                        if (cacheFileValid) {
                                            activity.audioCacheService.setItemFlag(
                                                trackResId,
                                                true
                                            );
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                trackResId,
                                                CacheItem.CacheState.NONE
                                            );
                                        }
                                    } else {
                                        continue;       // no change
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            // Boxed so it can cross the raw AsyncTask boundary; onPostExecute casts it back.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean)result;
            // A cancelled task or one with no changes leaves the list alone, so an unchanged cache
            // does not redraw every row.
            if (!isCancelled() && anyChanged) {
                if (activity.recyclerView != null) {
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

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then, and the instance state saves it under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected accepts; with these values only share is offered next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Toggled by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posts to it, such as showTrackInfo's, run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * once the service connection or refreshList has acted on it.
     */
    private int autoPlayTrack = -1;

    /** The full playlist */
    private Playlist playlist;

    private int accentColor;        // Accent color (transport bar background)
    /**
     * Tint for active controls and text on the transport bar; applyThemeColor replaces this
     * default.
     */
    private int shuffleColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColor derives it from
     * shuffleColor.
     */
    private int repeatColor = 0xDFFFFFFF;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it to null so the next use finds
     * the view again.
     */
    private TextView trackTitleView;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheBinding trackInfoLoader;
    /**
     * refreshServiceState looks this up again on every call; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType player = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
     * toasts.
     */
    private Toast toast = null;

    /**
     * bindRequested stops onStart from calling bindService again while a bind is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /** Current track status/title */
    private String statusText;

    /**
     * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    protected static final int TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        final String prefsName = "com.mivorio.dev531164.app638277.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none was saved. valueOf throws on a stored name
     * that is not a constant, so the fallbacks below run only when getPrefs returns null; they try
     * the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String initialModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(initialModeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Works like getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String initialModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(initialModeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /** Save the list view position */
    private void saveListPosition() {
        // Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together
        // with the player state and current index; refreshList scrolls back to listIndex. commit
        // writes synchronously before onPause returns.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both the service and the playlist exist and isSamePlaylist matches them; most
     * UI updates depend on this check.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23, changing system sounds needs the write-settings grant, which
     * Settings.System.canWrite reports; older versions always return true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
     * counts as none, which blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu expands the
     * action view once the refresh item is found.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /** Service connection for the playback service */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs when bindService from onStart or playTrack connects. It takes the service from the
        // binder, syncs the UI, settles which playlist object both sides use, then handles any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is always a ServiceBinder that holds a reference to the service; a null
            // from get() is allowed for by the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            playbackBound = true;

            refreshServiceState();

            // A track already paused in this list when the screen returns gets its blinking clock
            // back.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                // When the service's list is this same list, the activity adopts the service's
                // object so index, order and state match what is playing. A missing or empty
                // service list gets this activity's list instead. A different non-empty list is
                // left alone.
                if (oldList != null && oldList.size() != 0) {
                    if (playlist.isSamePlaylist(oldList)) {
                        // Same list: adopt the service's copy
                        playlist = oldList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack plays only when the service is stopped, or paused on another list,
                // so playback in progress is never interrupted; both auto-play fields are cleared
                // so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are drawn from stored preferences, not from the list, so they match what
            // the menus show.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            playbackBound = false;
        }
    };

    /** Service connection for the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Both cache calls run on every connect, always in this order: switchFile first, then
            // requestLoad.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179547_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /** Handles flashing current time indicator when paused */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the label according to blinkVisible and then flips it;
            // resetBlink stops the ticks and forces the label visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
     * ends the loop on its own. A position of -1 goes to setProgress, which clamps it to the bar's
     * range, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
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
     * Action codes 1, 2 and 3 mean ringtone, notification and alarm; they match the context menu
     * group ids and serve as permission request codes. Without storage permission the pending code
     * and index are stored and onRequestPermissionsResult completes the work; with permission the
     * sound is set at once.
     */
    private void handleRingtoneRequest(int action, int index) {
        pendingRequestCode = action;
        pendingRequestArg = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog comes first and the real
            // request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestCode is read when the button is pressed, not when the
                            // listener was built, so the request carries whatever action is
                            // pending then.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio179547.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode
                                );
                                break;
                            // Cancel, and any other button, drops the pending request so a later
                            // permission result cannot act on a stale index.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    cl,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // The action itself is the request code, so onRequestPermissionsResult can tell
                // ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{permission}, action);
            }
            return;
        }
        // Codes outside 1 to 3 do nothing, but the pending fields are still cleared.
        switch (action) {
            case 1:
                setItemAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the checks
     * against no_track see the latest title.
     */
    private void setTrackTitle(String trackText) {
        statusText = trackText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Does nothing until the time label has been looked up, so the blinker is never stopped while
     * it has no view to restore.
     */
    private void resetBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which; the cancel listener
     * covers back and outside-touch dismissal, which fire no button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * OFF shows the plain repeat icon in the inactive repeatColor; ALL_TRACKS uses the same icon
     * and ONE_TRACK the repeat-one icon. In both active modes the last setColorFilter call wins,
     * so they end up tinted with shuffleColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A value of -1 derives the active color from the toolbar theme's text color and keeps the old
     * shuffleColor when the theme attribute is missing (0); any other value is used as given.
     * repeatColor is the theme's secondary variant of it, or the same color when there is no
     * theme.
     */
    private void applyThemeColor(int newShuffleColor) {
        if (newShuffleColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newShuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                shuffleColor = newShuffleColor;
            }
        } else {
            shuffleColor = newShuffleColor;
        }
        repeatColor = shuffleColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, theme);
            repeatColor = ThemeUtils.getSecondaryColor(themeContext, shuffleColor);
        }

        // One variable is reused to tint play, pause, prev and next with the active color and the
        // two indicators with the inactive one; any view missing from the layout is skipped.
        ImageView popup = (ImageView)findViewById(R.id.play);
        if (popup != null) {
            popup.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        popup = (ImageView)findViewById(R.id.pause);
        if (popup != null) {
            popup.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(shuffleColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(shuffleColor);
        }
        popup = (ImageView)findViewById(R.id.prev);
        if (popup != null) {
            popup.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        popup = (ImageView)findViewById(R.id.next);
        if (popup != null) {
            popup.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        popup = (ImageView)findViewById(R.id.indicator_shuffle);
        if (popup != null) {
            popup.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        popup = (ImageView)findViewById(R.id.indicator_repeat);
        if (popup != null) {
            popup.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(shuffleColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers may pass only the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service for ringtones only. Each failure shows its own toast. When every check passes,
     * SetRingtoneService receives the item, the playlist folder and the type, and answers by
     * broadcast.
     */
    private void setItemAs(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (extStorageAvailable) {
            Playlist curList = playlist;
            if (curList != null) {
                // An out-of-range index gives a null item instead of an exception, which leads to
                // the "could not get selected item" toast.
                AudioItem ai = curList.isValidIndex(index)
                    ? curList.getItem(index)
                    : null;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(
                            Audio179547.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            Audio179547.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(
                            Audio179547.this,
                            SetRingtoneService.class
                        );
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        Audio179547.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    Audio179547.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(
                Audio179547.this,
                message,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Sets the current index on the activity's list, then takes the item from the adapter, so the
     * list must already be shown. Without an adapter item or a bound service nothing starts,
     * though the index has already moved.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this list and a zero start offset with auto-resume off, so the
                // track plays from the beginning.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // Create intent and start service
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // The track index goes in the intent, so the service plays that exact row even if
                // its current index differs.
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Cleared so the next title update looks the view up again.
                trackTitleView = null;
                // Binding with the same intent keeps the service connected when playback starts
                // before the onStart bind has completed; an existing binding just refreshes the
                // UI.
                if (!playbackBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshServiceState();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the drawable it has
     * and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The list is published through the manager's static setter before the intent is sent, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.action.SAVE",
            null,
            Audio179547.this,
            Audio179547_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179547_playlist.json");
        Audio179547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Central UI sync. The seek bar is looked up again on every call and enabled only while the
     * service plays this list. The title is replaced from the service only when none is set or it
     * reads no_track, so error text and live titles stay. Otherwise the bar, clock and title reset
     * to the empty state.
     */
    private void refreshServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress values are positions in the
                    // same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                    ||  statusText == null
                    ||  statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String timeStr;
                    // The service reports -1 when it cannot give a position; the bar and label
                    // then show zero.
                    boolean canGetPos = seekPos != -1;

                    if (canGetPos) {
                        seekBar.setProgress(seekPos);
                        timeStr = TimeFormatter.format(seekPos);
                    } else {
                        seekPos = 0;
                        seekBar.setProgress(seekPos);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int totalTime = audioService.getDuration();
                    timeStr = "0:00";
                    // An unknown duration of -1 shows as "0:00".
                    if (totalTime != -1) {
                        timeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeStr);

                    // Starts the once-a-second updater; later ticks are rescheduled by the updater
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; it seeks only for user drags while this
                // list is in the service, and updates the time label for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                // audioService is known to be non-null here, because this branch only runs after
                // the isPlayingOurPlaylist check passed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
     * null any uri gives true, while a null uri always gives false.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean result = false;
        if (badHtml != null) {
            if (!badHtml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Sets the scroll back to the top, so the next dialog opens at its start.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Info tasks report through this method, so all dialog work is posted to the main-thread
     * handler. The runnable closes the progress dialog (id 3), builds the title and station text,
     * blanks the tag fields and opens the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String cachedTitle;
                    String cachedShoutcast;
                    // Both null and the shared TrackMetadata2.empty() instance, compared by
                    // reference, mean no metadata: the title is the item's own and the station
                    // text stays empty.
                    if (metadata == null
                    ||  metadata == TrackMetadata2.empty()
                    ) {
                        cachedTitle = item.title;
                        cachedShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String metadataTitle = "";
                        // With a song title the display title is the item title, two line
                        // separators, then the song, so the song appears as its own paragraph.
                        if (metadata.getSongTitle().length() > 0) {
                            metadataTitle = item.title;
                            metadataTitle += lineSep + lineSep + metadata.getSongTitle();
                            cachedTitle = metadataTitle;
                        } else {
                            cachedTitle = item.title;
                        }
                        int status;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            status = R.string.metadata_status_online;
                        } else {
                            status = R.string.metadata_status_offline;
                        }
                        String metadataShoutcast = getString(status);
                        // The station text is the online/offline line followed by listener, peak,
                        // maximum and bitrate lines, each joined with the platform line separator.
                        metadataShoutcast += lineSep +
                            getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                            );
                        metadataShoutcast += lineSep +
                            getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners
                            );
                        metadataShoutcast += lineSep +
                            getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners
                            );
                        metadataShoutcast += lineSep +
                            getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate
                            );
                        cachedShoutcast = metadataShoutcast;
                    }
                    trackInfoTitle = cachedTitle;
                    trackInfoShoutcast = cachedShoutcast;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a fresh lookup opens at the top instead of at a scroll
                    // saved for an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean isNewBad = isNewBadHtml(item.uri);
                    Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        isNewBad
                            ? "Valid 7.html"
                            : "Invalid 7.html"
                    );
                }
            });
        }
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each when SHUFFLE is chosen.
     * The service's list is shuffled only when its order differs from this list's, which skips a
     * second shuffle when both already match, as when both fields refer to one object. The mode is
     * then stored and a toast is shown if text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listToCheck = null;
        if (audioService != null) {
            listToCheck = audioService.getPlaylist();
            if (listToCheck != null) {
                listToCheck.shuffleMode = newMode;
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean runGenerator = true;
                    if (playlist != null) {
                        runGenerator = !listToCheck.hasSameOrder(playlist);
                    }
                    if (runGenerator) {
                        listToCheck.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode reads back with valueOf; renaming a
                // constant would break the stored value.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * The service is updated through its setter and the activity's list through its field, then
     * the indicator is redrawn and the choice stored by enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one Toast is created on first use and its
     * text replaced on later calls.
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

    private void updatePlayPauseButtons(boolean playing) {
        // A "playing" request counts only while the service plays this list, so another list's
        // playback still shows the play button here.
        if (playing && isPlayingOurPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A fresh list with the
     * fixed path id and current modes is published first; the intent then sends the array ids and
     * file name and asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.action.EXPAND",
            /* uri */ null,
            /* context */ this.getApplicationContext(),
            /* service class */ Audio179547_PlaylistManager.class
        );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This id must match the one used for the resource-built list in onCreate, or isSamePlaylist
        // would treat the two lists as different.
        playlistExpander.path = "Audio179547/playlist_638277_531164_179547";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        playlistExpander.repeatMode = repeatMode;
        playlistExpander.className = getClass().getName();

        Playlist expandedList = playlistExpander.build();
        Audio179547_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179547_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179547_track_titles);
        intent.putExtra(
            "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio179547_track_descriptions
        );
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179547_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179547_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, as setItemAs refuses ringtones without
            // it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Create intent and start service
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // Without a playlist the index falls back to 0.
                    playIntent.putExtra(
                        "com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0
                    );
                    playIntent.putExtra(
                        "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE",
                        0
                    );
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio179547_activity_title);
                    Analytics.trackEvent(
                        "Audio",
                        "Play",
                        "Audio179547"
                    );
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Audio179547.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Audio179547.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode instead of the icon, so it flips relative to
                // what was last saved.
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
                } else {
                    String toastMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                String toastMsg;
                // Each tap moves one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
                // toast naming the new mode.
                switch (curRepeatMode) {
                    case OFF:
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                        break;
                    case ONE_TRACK:
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                        break;
                    case ALL_TRACKS:
                        toastMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            getEventName();
            getString(R.string.Audio179547_activity_title);
            Analytics.trackEvent(
                "Audio",
                "Play",
                "Audio179547"
            );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The key "none" is what the shared helper is asked about to decide whether ads show.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT
        );
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179547_activity_title);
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
    protected final void applyColors(int newAccentColor, int newBgColor) {
        // An accent of -1 leaves the transport bar unchanged; the background value is passed on as
        // the active control color, where -1 again means to derive it from the theme.
        if (newAccentColor != -1) {
            accentColor = newAccentColor;
            LinearLayout transportBar;
            transportBar = (LinearLayout)findViewById(R.id.music_controls);
            if (transportBar != null) {
                transportBar.setBackgroundColor(accentColor);
            }
        }
        applyThemeColor(newBgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int i, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The grant
        // is checked again with canWriteSettings, and when it holds and a request is pending, the
        // storage-permission step follows.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // All results are forwarded to the superclass, even if the request code is not recognized.
        super.onActivityResult(requestCode, i, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179547_activity_title);

        {
            // Force music controls on for audio albums
            ViewStub transportStub = (ViewStub)findViewById(R.id.music_controls);
            if (transportStub != null) {
                transportStub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID keeps the inflated view's own id, so R.id.music_controls and the
                // lookups below still find it.
                transportStub.setInflatedId(View.NO_ID);
                // A null view hides the stub so the empty slot takes no space.
                View transportView = transportStub.inflate();
                if (transportView == null) {
                    transportStub.setVisibility(View.GONE);
                }
            }

            // Only buttons present in the inflated layout get this activity as their click
            // listener; the rest are skipped.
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
            ImageButton b;
            b = (ImageButton) findViewById(R.id.prev);
            if (b != null) {
                b.setOnClickListener(this);
            }
            b = (ImageButton) findViewById(R.id.next);
            if (b != null) {
                b.setOnClickListener(this);
            }
            b = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (b != null) {
                b.setOnClickListener(this);
            }
            b = (ImageButton) findViewById(R.id.indicator_repeat);
            if (b != null) {
                b.setOnClickListener(this);
            }
        }

        // Assumed present in audio_main; later code calls recyclerView methods without null
        // checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        {
            // improve performance if you know that changes in content
            // do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        boolean initialPlaylistSetupDone = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or a pending info lookup counts as setup already done, which
            // makes the load below ask for age 0 instead of a day.
            initialPlaylistSetupDone = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                initialPlaylistSetupDone = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for explicit play command
        Intent intent = getIntent();
        if (intent != null) {
            // A launch may name a track to play once the service is connected; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra can trigger auto-play from here.
        autoPlayPending = false;

        // Load the playlist
        if (!Audio179547_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio179547_track_types,
                R.array.Audio179547_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh launch passes TWENTY_FOUR_HOURS; a restore with the info dialog open or
                // a lookup pending passes 0.
                requestPlaylistLoad(!showingTrackInfo && !initialPlaylistSetupDone ? TWENTY_FOUR_HOURS : 0L);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays. It
                // uses the same path id as expandPlaylist so isSamePlaylist treats the two results
                // as one list.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179547/playlist_638277_531164_179547";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                    this,
                    R.array.Audio179547_track_files,
                    R.array.Audio179547_track_titles,
                    R.array.Audio179547_track_descriptions,
                    R.array.Audio179547_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags; a restore keeps the values read from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio179547_track_types,
                    R.array.Audio179547_track_files
                );
            }
            // An expand already under way shows the spinner again; the reply will stop it.
            if (Audio179547_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT
        );

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the control colors from the toolbar theme.
        applyThemeColor(-1);
    }

    private void refreshList() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // If the recycler view has no adapter yet, create it
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as click and
            // context-menu listener; later calls only swap the list in.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio179547
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // Replace the playlist
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListPosition, or to the top when none was
            // saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            // Auto-play needs a bound service; without one, onServiceConnected runs the same
            // checks when the connection arrives.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean autoPlay = false;
                    // Plays only when the service is stopped, or paused on another list, so
                    // playback this list already has is never restarted.
                    if (audioService.isStopped()) {
                        autoPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!isPlayingList) {
                            autoPlay = true;
                        }
                    }
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean autoPlay = false;
                        if (audioService.isStopped()) {
                            autoPlay = true;
                        } else if (audioService.isPaused()) {
                            if (!isPlayingList) {
                                autoPlay = true;
                            }
                        }
                        if (autoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false, so unknown items, and those left false on purpose, go on to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The position is saved first so the list comes back to the same place when the
                // expanded list is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio179547_activity_title);
                Analytics.trackEvent(
                    "Audio",
                    "Refresh",
                    "Audio179547"
                );
                Analytics.trackEvent(
                    "Audio",
                    "Refresh",
                    null
                );
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only when a playlist exists; otherwise the
                // superclass also gets the item.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false for both shuffle items, so after changing the mode the
                // superclass is also offered the item.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                handled = true;
                // Share text is chosen in order: the service's now-playing text plus the item's
                // uri when it has a URL; otherwise describeItem for this list's current item;
                // otherwise a TrackLabels label for listIndexCache.
                String curTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                    &&  nowPlaying.length() > 0
                    &&  !nowPlaying.equals(getString(R.string.no_track))
                    ) {
                        // The no_track text is not worth sharing, so it is skipped and only the
                        // uri, if any, is used.
                        curTrack = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (curTrack.length() > 0) {
                            curTrack += " ";
                        }
                        curTrack += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    curTrack = describeItem(playlist.getCurrentItem());
                }
                String shareText = curTrack.length() == 0
                    ? getString(R.string.listening_to, TrackLabels.getLabel(this, listIndexCache))
                    : curTrack;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Always true at this point, because the enclosing check already tested shareItem.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int id = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(id);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's createOptionsMenu result, not onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index given in onCreateItemContextMenu, and -1 means the
        // menu did not come from a row, so it goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual lookup from pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Sound actions go through the write-settings screen first when that grant is
                    // missing; requestWriteSettings keeps the action and index for
                    // onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares one row's description, with a TrackLabels fallback when the
                    // description is empty; a missing list or item shows a toast and starts
                    // nothing.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    int textRes = R.string.listening_to;
                                    String trackLabel = TrackLabels.getLabel(this, listIndexCache);
                                    msg = getString(textRes, trackLabel);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(
                                    Audio179547.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                Audio179547.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Downloads a track and then plays it. A play PendingIntent names this list
                    // and its manager prefix and carries a second PendingIntent that reloads the
                    // playlist file; the cache service fires it after the download. Live streams
                    // and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // Android reuses an existing PendingIntent when the request code and
                            // the intent match.
                            int requestCode = IdGenerator.next();
                            Playlist curList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.mivorio.dev531164.app638277.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                            if (curList != null) {
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", curList.id);
                            }
                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179547_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio179547_PlaylistManager.createLoadIntent(this, "Audio179547_playlist.json");
                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE)
                            );
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent shows an error and returns true at once, so no
                            // download starts.
                            if (playPendingIntent == null) {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts the cache service and carries the
                            // same play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    /* uri */ null,
                                    /* context */ getApplicationContext(),
                                    /* service class */ AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio179547_activity_title);
                            Analytics.trackEvent(
                                "Audio",
                                "Play",
                                "Audio179547"
                            );
                        }
                    }
                    break;
                case 12:
                    // Downloads only, without playing; live streams and non-downloadable items are
                    // ignored.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        /* uri */ null,
                                        /* context */ getApplicationContext(),
                                        /* service class */ AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    {
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio179547_activity_title);
                        Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio179547"
                        );
                    }
                    break;
                case 16:
                    // Pausing acts only when this list is in the service and the row is its
                    // current track; on any other row it does nothing.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // On the current track of this list the service seeks to 0 and the cached
                    // progress resets; on any other row only the cached progress resets, and that
                    // needs a bound cache service. The rows redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String itemKey = playlist.getUri(index);
                                audioCacheService.updateProgress(itemKey, 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String itemKey = playlist.getUri(index);
                                audioCacheService.updateProgress(itemKey, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file directly when the cache service is bound,
                    // otherwise through a DELETE intent to that service.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    /* uri */ null,
                                    /* context */ getApplicationContext(),
                                    /* service class */ AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true even
                    // when its checks stopped it from acting.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int itemId;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        itemId = R.id.shuffle_mode_off;
                    } else {
                        itemId = R.id.shuffle_mode_on;
                    }
                    item = subMenu.findItem(itemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // OFF is the default, so any mode besides ONE_TRACK and ALL_TRACKS checks the
                    // "off" entry.
                    int itemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    item = subMenu.findItem(itemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio179547_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        if (playbackBound) {
            // bindRequested is cleared with playbackBound so the next onStart binds again.
            unbindService(playbackConnection);
            playbackBound = false;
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        stopRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        player = PodcastPreferences.getPlayerType(this);
        if (!playbackBound) {
            if (!bindRequested) {
                bindRequested = true;
                // Create a service intent
                Intent startIntent = new Intent(
                    "com.mivorio.dev531164.app638277.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );
                // Player type 0 is sent in the start intent, as in the play intents built in
                // onClick and onContextItemSelected.
                startIntent.putExtra(
                    "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE",
                    0
                );
                bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop ensures by
        // clearing the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter
                );
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    filter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    filter
                );
            }
        }

        refreshServiceState();
    }

    /**
     * Keeps the action and index, then asks the user to open the system write-settings screen for
     * this package; the result comes back to onActivityResult with code 50. Cancelling at any
     * point clears the pending request.
     */
    private void requestWriteSettings(final int action, final int index) {
        pendingRequestCode = action;
        pendingRequestArg = index;
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev531164.app638277");
                        writeIntent.setData(uri);
                        startActivityForResult(writeIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            cl,
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus plistStatus = Audio179547_PlaylistManager.getStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] items, int[] data) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (data.length > 0 && data[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (data.length > 0 && data[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (data.length > 0 && data[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, items, data);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2: {
                LayoutInflater i = LayoutInflater.from(Audio179547.this);
                trackInfoView = i.inflate(
                    R.layout.audio_track_info,
                    null
                );
                dlg = new AlertDialog.Builder(Audio179547.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                final ProgressDialog loaderDlg = new ProgressDialog(this);
                loaderDlg.setMessage(getString(R.string.getting_track_info));
                loaderDlg.setIndeterminate(true);
                loaderDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and drops it;
                        // removeDialog makes the next showDialog(3) build a new dialog and run
                        // onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = loaderDlg;
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView info = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (info != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // heading.
                            if (trackInfoTitle != null
                            &&  trackInfoTitle.length() > 0
                            ) {
                                info.setText(trackInfoTitle);
                            } else {
                                info.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                        &&  trackInfoArtist.length() > 0
                        ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                String text = trackInfoArtist;
                                info.setText(text);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        info = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                        &&  trackInfoAlbum.length() > 0
                        ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                String text = trackInfoAlbum;
                                info.setText(text);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        info = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                        &&  trackInfoYear.length() > 0
                        ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                String text = trackInfoYear;
                                info.setText(text);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                        &&  trackInfoShoutcast.length() > 0
                        ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                String text = trackInfoShoutcast;
                                info.setText(text);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        info = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                        &&  trackInfoDescription.length() > 0
                        ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                String text = trackInfoDescription;
                                info.setText(text);
                                info.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the
                                // description has its height and the stored offset can be reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                            );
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
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream whose uri is not a new value by isNewBadHtml, the dialog
                    // opens at once with empty metadata; otherwise the metadata task runs.
                    if (item.type.isLiveStream()) {
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata2.empty());
                        } else {
                            pendingItem = item;
                            final AudioItem ai = item;
                            MetadataTask rmt = new MetadataTask(new Audio179547ItemListener(this, ai));
                            infoTask = rmt;
                            rmt.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        final AudioItem ai = item;
                        // Assets open from the app's assets folder, under the playlist folder when
                        // one is set; for example folder "a" and uri "b.mp3" give "a/b.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask ait = new AssetInfoTask(new Audio179547MetadataListener(this, ai));
                            infoTask = ait;
                            try {
                                // path in asset folder, including folder
                                String pathToItem = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null
                                &&  !"".equals(folderPath)
                                ) {
                                    pathToItem = folderPath + "/" + pathToItem;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(pathToItem);
                                ait.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio179547ErrorRunnable(this, ai));
                                }
                            }
                        } else {
                            RemoteInfoTask rit = new RemoteInfoTask(new Audio179547MetadataListener(this, ai));
                            infoTask = rit;
                            rit.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, a toast runnable is posted and the failure is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Audio179547ToastRunnable(this));
                    }
                    Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)"
                    );
                }

                break;
            }
            default:
                break;
        }
    }

}
