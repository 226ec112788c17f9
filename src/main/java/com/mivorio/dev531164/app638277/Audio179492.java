/*
 * An Android activity that shows one audio playlist, drives playback through a bound AudioService,
 * and offers per-track actions (track info, ringtone or notification or alarm sound, share,
 * download, pause, stop, clear progress, delete) from a context menu. onStart binds the audio and
 * cache services and registers three local broadcast receivers, and onStop undoes all of it, so
 * service references and receivers are live only between those two callbacks. The playlist is
 * either built directly from resource arrays in onCreate or, when it is expandable, requested from
 * the playlist manager service, which answers through PlaylistManagerReceiver; merge then lines
 * the new playlist up with whatever the service is playing. The seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators are redrawn from service state by refreshPlayerUi and by
 * AudioServiceReceiver. Shuffle and repeat modes live in a private preferences file, are written
 * on each change and are read back on every query.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so row taps reach playTrack through onItemClick and long presses build
 * their menu in onCreateItemContextMenu before the choice arrives in onContextItemSelected.
 */
public class Audio179492 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Overwritten from PodcastPreferences at every onStart, so STREAM only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static MivorioActivity.ActivityHelper adsHelper = new MivorioActivity.ActivityHelper();
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; most methods check it for null
     * because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * bindRequested stops a second bindService call while a bind from onStart or playTrack is
     * still pending; onStop resets both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set when the cache service connects; while it is null, download and delete actions fall back
     * to sending intents that start AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /**
     * These flags gate the matching context-menu entries in onCreateItemContextMenu and the
     * matching branches of onContextItemSelected; the ringtone entry additionally requires
     * isCellPhone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true, showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports the track arrays need expanding; then the playlist
     * comes from the manager service, onRestart may reload or re-expand it and onStop saves it.
     * Kept across recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection that has both a playlist and a
     * service may start track 0; both places clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshMenuItem is non-null only after onCreateOptionsMenu kept the refresh action.
     * refreshPending records a refresh animation asked for before that item existed, so
     * onCreateOptionsMenu can start it late; it is saved in the instance state under
     * StartProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * The activity's own playlist; the service may hold this same object or a different one, and
     * isPlayingThisPlaylist compares the two with isSamePlaylist.
     */
    private Playlist playlist;
    /**
     * Only used for the fallback label in the share texts, through TrackLabels.getLabel.
     */
    int selectedIndex = -1;
    /**
     * Remember a ringtone-type request (1, 2 or 3, matching the context-menu groups) and its track
     * while the write-settings screen or permission dialogs are open; -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Non-null only between onStart, which creates and registers them with the local broadcast
     * manager, and onStop, which unregisters and clears them.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One reused Toast so rapid feedback, such as repeated shuffle taps, replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view was missing; it is
     * saved in the instance state and compared with the no_track string to decide whether a title
     * may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Set only by applyColors when a container color other than -1 arrives. The two theme colors
     * below are overwritten by applyThemeColors, which onCreate always calls.
     */
    private int musicControlsColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info dialog work from lookup listeners, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; the first place
     * that sees both a playlist and a service consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display, taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Track-info dialog contents: filled by showTrackInfo, written to and restored from the
     * instance state, and drawn into the dialog view by onPrepareDialog. trackInfoScrollY restores
     * the description's scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask the task fetching it.
     * Both are cleared when the result arrives, when the progress dialog is cancelled and in
     * onDestroy; a non-null pendingItem is saved so a lookup can restart after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile because lookup tasks may touch it off the main thread; restored from the instance
     * state and compared with a stream URI in isNewBad7Html to decide whether a live stream needs
     * a fresh lookup.
     */
    volatile String lastBad7Html;

    /**
     * Runs on the main thread once the audio service binds; it reconciles the two playlists and
     * then handles any pending auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands out the service through serviceRef; later code treats the result as
            // possibly null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar and buttons match the service before the
            // playlists are reconciled below.
            refreshPlayerUi();
            // A service paused on this playlist makes the current-time label blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks simply takes the activity's playlist, starting at
                // position 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    //since the audio service already had a saved playlist, we'll use it in favor of
                    //the playlist we had loaded from the playlist manager
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // samePlaylist is computed after the setPlaylist above, so a service that had no
                // tracks now counts as the same playlist. Example: AutoPlayTrack 3 with the
                // service paused on this playlist means nothing plays and the request is dropped;
                // with the service stopped, track 3 plays.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are drawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; unlike the audio service, it is bound with a plain class
     * intent and no action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache file first and then asked to load this
            // activity's own cache file; both names are fixed strings.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179492_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheBound goes false so the next onStart binds again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Updates the seek bar and current-time label, then reposts itself every 1000 ms while the
     * service reports playing. The chain ends when playback stops, when the service reference is
     * gone or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            // -1 means the service has no position; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                String timeText = TimeFormatter.format(pos);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Formats an item for sharing. Title "Song", empty artist, album "B", year "1999" gives "Song
     * (B, 1999)"; with only the title, no parentheses are added. An item with a URL gets " " plus
     * its uri appended. With an empty title only the uri is used, and a null item gives an empty
     * name. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String activityName = "";

        if (item != null) {
            String titleStr = item.title;
            if (titleStr != null && titleStr.length() > 0) {
                String artistStr = item.artist, albumStr = item.album, yearStr = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artistStr != null && artistStr.length() > 0) {
                    hasArtist = true;
                }
                if (albumStr != null && albumStr.length() > 0) {
                    hasAlbum = true;
                }
                if (yearStr != null && yearStr.length() > 0) {
                    hasYear = true;
                }

                // Parentheses appear only when at least one of artist, album and year is
                // non-empty, and the parts present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String combined = titleStr + " (";
                    if (hasArtist) {
                        combined += artistStr;
                        if (hasAlbum) {
                            combined += ", " + albumStr;
                        }
                        if (hasYear) {
                            combined += ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        combined += albumStr;
                        if (hasYear) {
                            combined += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        combined += yearStr;
                    }
                    combined += ")";
                    titleStr = combined;
                }

                if (item.hasUrl()) {
                    if (titleStr.length() > 0) {
                        titleStr += " ";
                    }
                    titleStr += item.uri;
                }

                activityName = titleStr;
            } else {
                String uriStr = item.uri;
                if (uriStr != null && uriStr.length() > 0) {
                    activityName = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, activityName));
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static helper with the key "none".
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then the content placement is filled in this
        // activity's contentAdLayout.
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179492_activity_title);
    }

    /**
     * Plays a tapped row and records a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio179492_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179492");
    }

    /**
     * Only expandable playlists refresh on restart, and the action depends on the status the
     * playlist manager stored.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            // EXPANDED means a fresh expansion is requested again. SAVED loads the stored copy,
            // accepting it only if it is younger than one day.
            PlaylistStatus status = Audio179492_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than one day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Only request code 50 is handled here; every result, including that one, still goes to the
     * base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system's write settings screen
        if (requestCode == 50){
            // With write-settings access granted and a request still pending, the flow continues
            // to the storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()){
                if (pendingRequestCode != -1 && pendingTrackIndex != -1){
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons. Play, pause and stop go to the service as intents;
     * previous and next only move the local cursor when the service is on another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int vID = view.getId();
        // The service is given this playlist first, so pressing play switches it away from any
        // other playlist; the track index is the playlist's current index, or 0 without a
        // playlist.
        if (vID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio179492_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179492");
            }
        } else if (vID == R.id.pause) {
            if (audioService != null) {
                // Pause and stop use the service's own action strings and class, so they do
                // nothing until the service is bound.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vID == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vID == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local cursor moves and the list is redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (vID == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (vID == R.id.indicator_shuffle){
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffle and turns
            // it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode){
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The menu item's id carries the track index, as set in onCreateItemContextMenu, and its group
     * id selects the action; group ids without a case, or an id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logPlay = false;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The actual lookup starts in onPrepareDialog for dialog 3, which reads pendingItem
            // set here.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Cases 1 to 3 pass the group id on as the request code, which
            // onRequestPermissionsResult and requestRingtonePermission map to ringtone,
            // notification and alarm sounds. Write-settings access is obtained first when it is
            // missing.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the item's formatted text as plain text; a missing playlist or item shows a
            // toast and nothing is started.
            case 4: { // share
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemText = buildNowPlayingText(item);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, TrackLabels.getLabel(Audio179492.this, selectedIndex));
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        Audio179492.this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads a track and then plays it: the service PLAY intent is wrapped in a
            // PendingIntent that the cache service fires once the file is ready. Live streams and
            // non-downloadable items are skipped.
            case 11: // download, then play
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        // A fresh request code per download keeps each PendingIntent separate;
                        // PendingIntents with the same request code and an equal intent are the
                        // same token, because extras are not compared.
                        int targetReqId = IdGenerator.next();

                        //create the intent that we want to launch with the audio service
                        final Playlist activePlaylist = playlist;
                        String trackTitle = item.title;

                        final Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179492_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", trackTitle);
                        }

                        //create a pending intent for the playlist load intent, and add it to
                        //the playing service
                        Intent loadIntent = Audio179492_PlaylistManager.createLoadIntent(
                                Audio179492.this, "Audio179492_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        //create the actual pending intent for playing back later
                        PendingIntent playbackIntent = PendingIntent.getService(
                                this, targetReqId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playbackIntent == null) {
                            Toast.makeText(
                                    Audio179492.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service, with AUTOPLAY
                        // true and the playback intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playbackIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playbackIntent);
                            startService(cacheIntent);
                        }
                        logPlay = true;
                    }
                }
                break;
            // Same filter as case 11 but without autoplay; the unbound fallback sends AUTOPLAY
            // false and no playback intent.
            case 12: // download without playing
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track and are logged as a play.
            case 15:
                playTrack(itemIndex);
                logPlay = true;
                break;
            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; start position and auto-resume are reset before the intent
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the current track the service also seeks to 0; on any track a bound cache service
            // has its stored progress for that URI set to 0. The list is redrawn only when
            // something changed.
            case 18: { // clear progress
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getUri(itemIndex), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getUri(itemIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // delete the downloaded file
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only cases 11, 14 and 15 set logPlay, and case 11 only after a download was started.
        if (logPlay) {
            getEventName();
            getString(R.string.Audio179492_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179492");
        }

        return true;
    }

    /**
     * Sets up views and restores saved state, then either builds the playlist directly or asks the
     * playlist manager for it; binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179492_activity_title);

        // The controls stub is inflated with NO_ID, which leaves the inflated view's
        // own id in place. If inflation yields nothing, the stub is hidden so no empty space
        // remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId with NO_ID leaves the inflated view's own id in place, so later lookups by
        // R.id.music_controls still find it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons are only looked up once here.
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
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoringTrackInfo becomes true when the dialog was showing or a lookup was in flight;
        // the load below then passes a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack defaults to -1 when the launching intent has no AutoPlayTrack extra.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED leads to an expansion. A
        // plain playlist is built here at once from the four resource arrays.
        if (!Audio179492_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179492_track_types, R.array.Audio179492_track_files);
            if (playlistExpandable) {
                //configure Refresh button state
                needRefreshAction = true;

                boolean reload = ((!showingTrackInfo) && (!restoringTrackInfo));
                loadPlaylist((reload ? DateUtils.DAY_IN_MILLIS : 0));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179492/playlist_638277_531164_179492";
                expander = expander.fromResources(this,
                        R.array.Audio179492_track_files, R.array.Audio179492_track_titles,
                        R.array.Audio179492_track_descriptions, R.array.Audio179492_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The synchronous path takes shuffle and repeat modes from the preferences, then
                // shows the list straight away.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its result arrives by broadcast; only a fresh start
            // derives the refresh flags, since a recreated activity restored them above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179492_track_types, R.array.Audio179492_track_files);
            }
            if (Audio179492_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived text color as the primary control color.
        applyThemeColors(-1);
    }

    /**
     * A container color of -1 keeps the current background; the seek-bar color goes on to
     * applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected final void applyColors(int containerColor, int seekbarColor) {
        if (containerColor != -1) {
            musicControlsColor = containerColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(seekbarColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup; dialog 2
     * inflates the track-info view and keeps it in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes dialog 3 so the next request creates it anew and
                        // onPrepareDialog starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the OK button and cancelling clear showingTrackInfo, so the
                            // dialog is not reopened after recreation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as a toolbar action when showShareAction is set and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is true, and an animation requested earlier
     * is started now that the item exists.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info lookup and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Repeat items fall to the base class when no playlist is loaded,
     * while shuffle items always set the mode and then also call the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio179492_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179492");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.share: {
                // Prefers the service's now-playing text unless it equals no_track, plus the
                // current item's URL; otherwise formats the playlist's current item. When both
                // give nothing, the fallback label is used.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) && (audioTitle.length() > 0) &&
                            (!audioTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasUrl())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(Audio179492.this, selectedIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show: dialog 2 gets the stored track-info fields, and
     * dialog 3 starts the lookup task that fits the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section (artist, album, year, stream info, description) is a heading, a
                // divider line and a text view, shown together when its field is non-empty and
                // hidden together otherwise. The title row always shows, falling back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        txt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    //show info from Shoutcast in a separate section
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription!= null) && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // text; scrolling earlier would be clamped to the old content
                                // height.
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
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                // The local copy keeps this dialog pass working on one item even though the field
                // is reassigned below.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream is looked up only when its URI differs from lastBad7Html;
                        // otherwise the dialog is filled at once from empty metadata.
                        if (isNewBad7Html(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            pendingTask = new MetadataTask(new Audio179492ItemListener(this, pendingItem));
                            pendingTask.execute(new String[] {pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata2.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        // Asset tracks are opened from the APK assets, with the playlist's folder
                        // as path prefix when it is non-empty; "a.mp3" in folder "f" opens
                        // "f/a.mp3".
                        if (pendingItem.isAsset()) {
                            pendingTask = new AssetInfoTask(new Audio179492MetadataListener(this, pendingItem));
                            try {
                                String path = pendingItem.uri;
                                String prefix = (playlist != null) ? playlist.folder : null;
                                if ((prefix != null) && (!"".equals(prefix))) {
                                    path = prefix + '/' + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                pendingTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio179492ErrorRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            pendingTask = new RemoteInfoTask(new Audio179492MetadataListener(this, pendingItem));
                            pendingTask.execute(new String[] {pendingItem.uri});
                        }
                    }
                } else {
                    // Reached when the dialog is prepared without a pending item, for example when
                    // it is shown again after the lookup state was cleared.
                    if (handler != null) {
                        handler.post(new Audio179492ToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences each time the menu is
     * about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                
                int id = R.id.repeat_mode_off;
                if (rm == Playlist.RepeatMode.ONE_TRACK) {
                    id = R.id.repeat_mode_single;
                }
                else if (rm == Playlist.RepeatMode.ALL_TRACKS) {
                    id = R.id.repeat_mode_all;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm sounds and use
     * pendingTrackIndex saved before the request. Any code, including unknown ones passed to the
     * base class, clears the pending request at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, track-info fields and refresh flags so onCreate can restore the
     * dialog and menu state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already done or pending,
     * binds the cache service, and registers the three receivers for local broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent intent = new Intent(
                        "com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            // The cache service is bound whenever it is not connected; unlike the audio binding,
            // no request flag guards a second call.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees by clearing it after unregistering.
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
                    "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls right away; the connection callback redraws them once the service
        // binds.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179492_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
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

        // Clearing seekBar ends the progressUpdater chain at its next run, and clearing
        // trackTitleView makes setTrackTitle look the view up again.
        trackTitleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resets the controls to their idle state when the service is missing or plays another
     * playlist. Otherwise it loads duration, position and title from the service and installs a
     * seek listener; the progress chain is restarted when the service is playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // The list is redrawn so rows drop any playing highlight.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's range is the track duration in the service's units, and
                    // positions from getPosition use the same scale.
                    seekBar.setMax(duration);

                    // The service's title replaces the shown one only when no title view was
                    // cached yet, nothing was shown, or the no_track placeholder is shown, so an
                    // error message set by the receiver is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // The duration is read again for the total label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist; the label
                // follows the thumb either way. Each call installs a new listener in place of the
                // old one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) return;
                        if (audioService == null) return;

                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * itemCount is used as the row index: it becomes each menu item's id, which
     * onContextItemSelected reads back. Entries appear only for a valid index, and the track-info
     * entry only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemCount) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemCount)) {
                AudioItem item = playlist.getItem(itemCount);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, itemCount, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isCellPhone()) {
                    contextMenu.add(1, itemCount, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, itemCount, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, itemCount, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, itemCount, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks against
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the current-time label visible, ending any blink phase that left
     * it hidden; nothing happens until the label has been looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. Mounted
     * external storage and a valid, non-live item are required, and the ringtone type additionally
     * needs a phone; each failure shows a toast naming the sound type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((isCellPhone()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent setRingtoneIntent = new Intent(Audio179492.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio179492.this.startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their view up once and then reuse it; a missing view makes them
     * no-ops.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The manager service reads the playlist from its static current-playlist slot, so that slot
     * is set before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.SAVE", null,
                Audio179492.this, Audio179492_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179492_playlist.json");
        Audio179492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillis is passed through to the manager, which decides whether the saved file is new
     * enough; onCreate and onRestart use one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.LOAD", null,
                this, Audio179492_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179492_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist that carries path, source, modes and class name,
     * and sends the four resource ids so the service fills it. The expanded playlist is saved
     * afterwards and arrives through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179492_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179492/playlist_638277_531164_179492";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179492_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179492_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179492_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179492_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179492_track_types);
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179492_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The refresh animation runs until PLAYLIST_EXPANDED or an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use and swaps the playlist in later, scrolls back to the saved
     * position and handles pending auto-play. Auto-play happens only when the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio179492));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistPosition and defaults to the first row.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean autoPlay = false;

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if ((audioService.isPaused()) && (!samePlaylist)) {
                    // if the player is paused and we're loading a different playlist, auto-play
                    autoPlay = true;
                }

                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if ((audioService.isPaused()) && (!samePlaylist)) {
                    // if the player is paused and we're loading a different playlist, auto-play
                    autoPlay = true;
                }
                if (autoPlay) {
                    playTrack(0);
                }
            }

            // autoPlayPending is cleared only when both a playlist and a service exist, so an
            // earlier call without a service leaves it for the connection callback.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a PLAY intent for
     * that index. Nothing plays when the adapter has no item at that index or the service is
     * unbound, though the cursor has still moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);

            // trackTitleView is cleared after starting so the next title update looks the view up
            // again.
            startService(playIntent);
            trackTitleView = null;
            // An unbound activity binds with the play intent and lets onServiceConnected refresh
            // the UI; a bound one refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Picks the primary control color, either the given one or the toolbar theme's text color, and
     * derives the accent from the theme; without a toolbar theme the accent equals the primary.
     * Play, pause, previous, next and the time and title texts take the primary, and both
     * indicators take the accent.
     */
    private void applyThemeColors(int seekbarColor) {
        if (seekbarColor != -1) {
            primaryColor = seekbarColor;
        } else {
            int themeResId = ThemeUtils.resolveResourceId(this,  R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getTextColor(themeContext);
            }
        }

        accentColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this,  R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            accentColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces each icon's color while keeping its shape.
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True only when a cache service is bound and the file path it maps the URL to exists on disk;
     * null or empty URLs give false.
     */
    private boolean isCachedTrack(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && (new File(audioCacheService.getFilePath(url))).exists();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and the callers
     * pass only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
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
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws on a stored string that is
     * not a constant name. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeStr = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeStr);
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
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeStr = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeStr);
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

    /**
     * True only when both are present and the service's playlist counts as the same playlist; most
     * UI updates are skipped otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before setAsSound runs. When the
     * permission is held, the sound is set immediately and the request cleared; otherwise the
     * system dialog, possibly after a rationale, passes the result to onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          // pendingRequestCode is read when the button is pressed, so it still
                          // holds the code recorded above unless it was cleared meanwhile.
                          ActivityCompat.requestPermissions(Audio179492.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingRequestCode);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                      default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                      }
                  }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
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
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so the answer is
     * true.
     */
    private boolean canWriteSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues the pending request when access was granted. Declining
     * or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permissionRationale = getString(R.string.write_settings_permission_request);

        showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                          Audio179492.this.startActivityForResult(writeSettingsIntent, 50);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                      default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                      }
                  }
                },
                new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                  });
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument, while
     * cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the accent color; SHUFFLE keeps the current icon
     * and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int newColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = accentColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both playlists, shuffling each when turning shuffle on. The service's copy
     * is left as is when hasSameOrder reports it already matches ours, so both keep one order. The
     * mode is stored with a synchronous commit before the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * OFF draws the repeat icon in the accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the primary color; the filter applied after the switch decides the
     * final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int newColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode, with a synchronous commit, before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * True for any non-null URI other than lastBad7Html; while lastBad7Html is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBad7Html(String badHtml) {
        return ((badHtml != null) && (!badHtml.equals(lastBad7Html)));
    }

    /**
     * Called by the lookup listeners, possibly off the main thread; it clears the pending state at
     * once and posts the dialog work to the UI handler. That work removes the progress dialog,
     * fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(3);

                     String shoutcastInfo = "";
                     // Null metadata or the empty() instance leaves only the item title and no
                     // stream section. Otherwise a non-empty song title is added below a blank
                     // line, so "Item" with song "X" becomes "Item", a blank line and "X"; a
                     // status of 0 counts as offline.
                     if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                         String lineend = System.getProperty("line.separator");
                         trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineend + lineend + metadata.getSongTitle()) : item.title;
                         shoutcastInfo =
                                 getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineend +
                                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineend +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineend +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineend +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
                     } else {
                         trackInfoTitle = item.title;
                     }
                     trackInfoShoutcast = shoutcastInfo;
                     // Artist, album and year are always blanked here, so onPrepareDialog hides
                     // those sections.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;

                     // A fresh lookup starts the description at the top; only a restored dialog
                     // keeps a saved offset.
                     trackInfoScrollY = 0;

                     showingTrackInfo = true;
                     showDialog(2);

                     Analytics.trackEvent("Audio",
                             "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                 }
             }
            );
        }
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        pendingTask = null;
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * player state and current track, in this activity's own preferences rather than the file used
     * by getPrefs.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int scrollIndex = 0;
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == ListView.INVALID_POSITION) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, private to the app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing telephony service counts as a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Reacts to local broadcasts from the audio service, but only while the service plays this
     * activity's playlist; every other broadcast is dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ensure that we're playing this playlist.
            if (!isPlayingThisPlaylist()) return;

            // The state extra holds a PlayerState constant name. Preparing resets progress and
            // shows pause, Playing refreshes everything and restarts the progress chain, Paused
            // starts blinking, and Stopped resets the controls. After any state change the list is
            // redrawn.
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing: {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;
                }
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    // On Stopped the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while seekBar is null, which is the case after
                // onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty one is blanked while
                // the service is stopped and the title is not the placeholder, which keeps the
                // title empty after a stop.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title and stay until the next title update.
                String msg = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored modes, merge it with the service and redraw; LOADED also saves it
     * and refreshes the player UI. NOT_LOADED starts an expansion, and only an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the previous local playlist.
                final boolean playlistRestored = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(Audio179492.this.playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio179492_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio179492.this.playlist = playlist;
                    Audio179492.this.playlist.repeatMode = repeatMode;
                    Audio179492.this.playlist.shuffleMode = shuffleMode;

                    // merge runs after the field is set, so its comparisons with the field see the
                    // new playlist.
                    merge(Audio179492.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistRestored && (audioService != null)) {
                        audioService.setPlaylist(Audio179492.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistRestored = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio179492.this.playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio179492_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio179492.this.playlist = playlist;
                    Audio179492.this.playlist.repeatMode = repeatMode;
                    Audio179492.this.playlist.shuffleMode = shuffleMode;

                    merge(Audio179492.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistRestored && (audioService != null)) {
                        audioService.setPlaylist(Audio179492.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // The animation stops on every EXPANDED broadcast, even when the manager has no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app638277.Audio179492.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone results; neither action changes anything.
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
     * Reconciles a newly loaded or expanded playlist with what the service is playing. It keeps
     * the current index pointing at the service's current track and copies the service's player
     * state across. It then always installs newPlaylist in the service and resets the start
     * position. It does nothing when the service is unbound or newPlaylist is null.
     */
    private void merge(Playlist newPlaylist) {
        // Both callers set the field playlist to newPlaylist before calling, so the isEqualTo
        // check below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 4 holds item A while the service plays item B,
                    // so B is searched in the new playlist, first as an item and then by URI. A
                    // stale index of -1 or no current item leaves index -1, and the new cursor
                    // stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                //carry the service's player state over to the new playlist
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With no refresh menu item yet, the request is remembered in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        refreshPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start an
        // animation already ended.
        refreshPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track flags and states with the
     * files on disk and with what the service is playing, returning true when anything changed so
     * the list is redrawn. The activity field must be set before execution, since every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179492 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                // With a service, a track counts as current only when the service plays this
                // playlist and the item matches its current item; the empty item stands in when it
                // plays another one.
                if (activity.audioService != null) {
                    boolean correctPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = correctPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int mediaCount = activity.playlist.size();
                    for (int i = 0; (i < mediaCount && (!isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only while caching is on and the file
                                // exists. A DOWNLOADED item without the flag becomes flagged under
                                // the same test, or else its state is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedTrack(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedTrack(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued tracks are downloaded here only when auto-download is on
                                // and the track is a downloadable non-stream; PLAYING or STREAMING
                                // marks on anything but the current track become STOPPED.
                                if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    if ((!correctPlaylist) || (!currentTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (correctPlaylist && currentTrack) {
                                AudioService audioService = activity.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag reconciliation runs, and unchanged items
                    // skip to the next one through continue.
                    final int mediaCount = activity.playlist.size();
                    for (int i = 0; (i < mediaCount && (!isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedTrack(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedTrack(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = ((playing) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // toggles the current time display on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label's visibility; it is always left visible again
            // by startTitleBlink, which stops the blinker.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
}
