/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView and
 * controls playback by sending action intents to a bound AudioService. The service's local
 * broadcasts come back through AudioServiceReceiver to update the title, seek bar, buttons and
 * list. Loading, expanding and saving playlists go through Audio179523_PlaylistManager, which
 * hands finished playlists back through a static holder and PlaylistManagerReceiver, while a bound
 * AudioCacheService handles downloads and cached copies. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the activity's playlist and the service's; services are
 * bound and receivers registered in onStart and released in onStop.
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
 * Activity version of the audio player.
 */
public class Audio179523 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Request codes
    private static final int REQUEST_WRITE_RINGTONE = 1;
    /**
     * With REQUEST_WRITE_RINGTONE, these codes do three jobs: they are the permission request
     * codes passed to requestPermissions, the selector that requestSetTrackAsSound maps to a
     * RingtoneManager type, and the value held in pendingRequestCode while a permission or
     * settings screen is open. onRequestPermissionsResult switches on the same values.
     */
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen. onActivityResult matches it and
     * then replays the stored sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Menu Group Ids
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Each context-menu entry carries one of these as its group id and the playlist index as its
     * item id. onContextItemSelected therefore recovers both the action and the track from the
     * MenuItem alone.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHING_DOWNLOAD_GROUP_ID = 11;
    private static final int CACHING_DOWNLOAD_NO_PLAY_GROUP_ID = 12;
    private static final int CACHING_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int START_TRACK_GROUP_ID = 14;
    private static final int PLAY_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int MARK_NOT_PLAYED_GROUP_ID = 18;
    private static final int CACHING_REMOVE_GROUP_ID = 19;

    /**
     * Ids for the managed dialogs: INFO_PROGRESS_DIALOG shows while a lookup runs and INFO_DIALOG
     * shows its result. Each is built by onCreateDialog once and passed through onPrepareDialog on
     * every showDialog, until removeDialog discards the cached instance.
     */
    private static final int INFO_DIALOG = 2;
    private static final int INFO_PROGRESS_DIALOG = 3;

    /**
     * Keys inside the getAppPrefs file. Each stores an enum constant's name, which getShuffleMode
     * and getRepeatMode read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. That is small enough to compute
     * in int before widening to long. loadPlaylist passes it as the maximum age of the saved
     * playlist file.
     */
    private final static long MILLISECS_PER_DAY = (1000 * 60 * 60 * 24);

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper. shouldShowAds asks it whether
     * the "none" key is enabled.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It survives
     * recreation under "StatusText", and code compares it with the no_track string to decide
     * whether newer text from the service should replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It stays set after onStop unbinds and is
     * cleared only in onDestroy, so every use checks it for null.
     */
    private AudioService player;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects. onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog reapplies it; it is reset to 0 whenever a new result is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the last lookup result shown by INFO_DIALOG. They are saved to and
     * restored from the instance state so the dialog can be rebuilt after recreation, and a null
     * or empty string hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set before INFO_PROGRESS_DIALOG is shown, saved
     * as "GettingTrackInfo", and cleared when the lookup ends, fails or is cancelled;
     * onPrepareDialog reads it to choose the lookup task.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewBadHtml and saved across recreation as "LastBad7Html". Declared
     * volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand rather
     * than one built directly. It decides whether onCreate loads or builds, whether onRestart
     * reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available.
     * refreshTrackList and onServiceConnected clear it after acting on it.
     */
    private boolean playFirstOnLoad;

    /**
     * Set when the activity instance is retained across a configuration change.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the menu
     * drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before refreshItem existed, so onCreateOptionsMenu can
     * start it later. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set from playlistExpandable in
     * onCreate and saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while INFO_DIALOG is meant to be on screen; the dialog's OK button and its cancel both
     * clear it. After recreation, a restored true value makes onCreate load the playlist with no
     * age allowance.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected it may be the very instance the
     * service holds, and then a change made through either one shows up in both.
     */
    private Playlist playlist;
    private CacheBinding loadTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index used for the fallback share label.
     */
    int selectedIndex = -1;
    /**
     * -1 means no sound request is pending. requestSetTrackAsSound and
     * requestWriteSettingsPermission fill both fields, and each dialog, permission and settings
     * outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, created by showToast on first use.
     */
    private Toast toast = null;
    /**
     * Icon and text tints, both replaced by applyThemeColors. The mode icons use activeColor when
     * a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Only the connection callbacks and onStop change serviceBound. bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The sound and share entries of the item context menu are added, and acted on, only while
     * these flags are true. shareAllowed governs the item menu and optionsShareAllowed the toolbar
     * share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the main thread's looper, where Android
     * constructs activities. It moves lookup results onto that thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used once, by
     * whichever of refreshTrackList and onServiceConnected first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, used by both onStart and playTrack. On connect it reconciles
     * the service's playlist with the activity's and runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the player
            ServiceBinder binder = (ServiceBinder) service;
            player = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // updatePlayerUi runs before the reconciliation below, so it compares against the
            // activity's playlist as it stood before any adoption.
            updatePlayerUi();
            if (player != null && isPlayingCurrentPlaylist() && player.getState() == AudioService.PlayerState.Paused)
                stopBlink();

            // Three cases. A service with no playlist is given this one, with start position 0 and
            // auto-resume off. A service already holding the same playlist supplies its instance,
            // which replaces the activity's and the adapter's, so both show the service's current
            // index and state. A service holding a different playlist is left alone.
            if (playlist != null && player != null) {
                Playlist servicePlaylist = player.getPlaylist();

                // If there is no playlist in the service, assign the current playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    player.startPosition = 0;
                    player.setAutoResume(false);
                }
                // If the service plays the same playlist then use the service's instance
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    player.startPosition = 0;
                    player.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Auto play starts only if the service is stopped, or is paused on another
                // playlist, because && binds tighter than ||. Example: paused on this same
                // playlist gives false || (true && false), so the paused track is not restarted.
                // The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    if (player.isStopped() || player.isPaused() && !samePlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the service's process goes away unexpectedly, not on
            // unbindService, so onStop resets serviceBound itself.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its data file and asks it to load this activity's
     * cache file. On disconnect, clears the bound flag and loadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179523_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Controls the blinking of the "current time" label.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        // Each tick shows or hides the current-time label according to blinkVisible and then flips
        // the flag, so successive ticks alternate. Ticks do nothing until the label has been
        // looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress time.
     */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar one second later only while the service reports playing,
        // so pausing or stopping ends the chain after at most one more tick. A position of -1
        // shows "0:00". It does nothing when player or progressBar is null.
        @Override
        public final void run() {
            if (player == null) {
                return;
            }

            if (progressBar != null) {
                int position = player.getPosition();

                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (player.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Gathers selected, non-empty details from an {@link AudioItem} into a single now-playing string.
     * The details are formatted as "Title (Artist, Album, Year) URL".
     *
     * @param item The {@link AudioItem} to format
     * @return The "listening to" text for the item
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked example: title "Song", artist "Band", no album and year "1999" give "Song
                // (Band, 1999)". With only an album "LP" the result is "Song (LP)". A URL, when
                // present, is appended after a space.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                // Without a title the text is the bare uri, or empty when there is none. Either
                // way the listening_to format string wraps it before it is returned.
                String uri = item.uri;

                // Get the URL if present
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Launches the playlist manager to load the playlist.
     *
     * @param maxAgeMillis Maximum age of the playlist in milliseconds before it is considered stale.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager with a LOAD action naming this activity's playlist file and
        // the age limit, and returns at once. The outcome arrives later as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.action.LOAD", null,
                this, Audio179523_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179523_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills in the track info fields from an item and its stream metadata.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 mediaInfo) {
        // Fills the fields that onPrepareDialog displays. Artist, album and year are always set to
        // empty here, so those rows are hidden for every lookup result. With metadata, the title
        // gains the stream's song title after two line separators, and a five-line block lists
        // status, listeners, peak, maximum and bitrate; a status of 0 reads offline and anything
        // else online.
        String shoutcast;
        // This compares against the shared empty instance by reference. A separate empty-looking
        // TrackMetadata2 would still produce the listener block.
        if (mediaInfo != null && mediaInfo != TrackMetadata2.empty()) {
            String NEWLINE = System.getProperty("line.separator");
            if (mediaInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + NEWLINE + NEWLINE + mediaInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString(mediaInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                    getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + NEWLINE +
                    getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + NEWLINE +
                    getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + NEWLINE +
                    getString(R.string.metadata_bitrate, mediaInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the pending lookup at once, then posts the dialog work to handler, so removeDialog and
     * showDialog run on the main thread whatever thread calls this. The progress dialog is removed
     * before INFO_DIALOG is shown, and the scroll offset is reset so a new result starts at the
     * top.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(INFO_PROGRESS_DIALOG);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Ends the pending lookup, as showTrackInfoDialog does first.
    void endTrackInfoLookup() {
        // Unlike showTrackInfoDialog this posts nothing, so INFO_PROGRESS_DIALOG stays on screen
        // until something else removes it.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Only the stored offset changes; an open dialog keeps its position until onPrepareDialog runs
     * again.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Only the SHUFFLE case keeps the current drawable and just tints it active. The other cases
     * set the shuffle drawable and tint it inactive. A missing view is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist first, then to the service's playlist, then
     * updates the icon and the stored preference. Turning shuffle on reshuffles the lists; turning
     * it off changes only their mode field, not their current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = null;
        if (player != null)
            currentPlaylist = player.getPlaylist();

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // The service's list is reshuffled only when hasSameOrder reports that it differs from
            // the activity's freshly shuffled list. When the activity has no playlist, the
            // service's list is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null)
                    needsShuffle = !currentPlaylist.hasSameOrder(playlist);
                if (needsShuffle)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the preference synchronously before returning, so getShuffleMode
                // sees the new value at once.
                editor.commit();
            }
        }

        // Toasts only for a non-empty message; the options-menu paths pass null and stay silent.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable
     * tinted active, and ALL_TRACKS the plain drawable tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter, then sets the activity playlist's field,
     * the icon and the stored preference. The toast follows the same non-empty rule as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (player != null)
            player.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, so callers switch on the button code: BUTTON_POSITIVE
     * proceeds and anything else abandons. The cancel listener covers dismissal by back or by
     * touching outside, which fires no button.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's;
     * otherwise the play button shows. Example: while the service plays another playlist, this
     * screen still offers play. Both views are looked up on first use and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the cache service has the given cached file on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        // Resolves the cache file name to a path through the cache service and checks that the
        // file exists on disk. Returns false when the service is unbound or the name is null or
        // empty.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Requests that the track at the given index be set as the ringtone, notification or alarm sound.
     *
     * @param requestCode REQUEST_WRITE_RINGTONE, REQUEST_WRITE_NOTIFICATION or REQUEST_WRITE_ALARM.
     */
    private void requestSetTrackAsSound(final int requestCode, final int trackIndex) {
        // The pending fields are filled first because a rationale dialog or a permission prompt
        // may come in between, and onRequestPermissionsResult reads pendingTrackIndex rather than
        // these arguments. With storage permission already granted the sound is set at once and
        // the pending state cleared; otherwise a rationale dialog or the system prompt is shown,
        // using requestCode as the permission request code.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int what) {
                                switch (what) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the same value as requestCode,
                                        // stored when this method began.
                                        ActivityCompat.requestPermissions(Audio179523.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We already have permission to write to the sd card
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type. An unknown code sets nothing
                // but still clears the pending state.
                case REQUEST_WRITE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Brings the service's playlist state over to a newly loaded playlist and hands it to the service.
     */
    private void syncPlaylistFromPlayer(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in the playlist field, so isEqualTo compares the
        // service's list with the new one. If the service holds a playlist that is not the same
        // playlist, the method returns without touching the service. Otherwise the service's
        // current track is located in the new list, the service's state is copied in, and the new
        // list is handed to the service with start position 0; a service with no playlist simply
        // receives it.
        if (player != null && newPlaylist != null) {
            Playlist currentPlaylist = player.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually on. Otherwise the item is searched with indexOf, then
                    // with indexOfUri. Example: if index 3 no longer matches the current item and
                    // the new list holds that item at 5, indexOf gives 5. An index still -1 or out
                    // of range leaves the new list's index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.startPosition = 0;
        }
    }

    /**
     * Keeps one Toast and updates its text, so each call shows the newest message in the same
     * object. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then on OK opens the system screen where this package can be allowed to
     * modify system settings. onActivityResult reads the answer and, if permission was granted,
     * replays the stored request through requestSetTrackAsSound. Cancel or the negative button
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Looks up the total-time view on first use and caches it, and does nothing while the view is
     * absent. setCurrentTimeText follows the same pattern.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * -1 means no primary color was given. The active color then becomes the text color of the
     * themed toolbar context, and stays as it was if the toolbar theme attribute resolves to 0.
     * The inactive color starts equal to the active one and becomes the theme's secondary color
     * when a toolbar theme exists. Transport buttons and labels take the active tint and the
     * shuffle and repeat icons the inactive one, until updateModeIcons re-tints those icons.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(themedContext);
                activeColor = primaryColor;
            }
        }
        else
            activeColor = primaryColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView viewImage = (ImageView) this.findViewById(R.id.play);
        if (viewImage != null)
            viewImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        viewImage = (ImageView) this.findViewById(R.id.pause);
        if (viewImage != null)
            viewImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        viewImage = (ImageView) this.findViewById(R.id.prev);
        if (viewImage != null)
            viewImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        viewImage = (ImageView) this.findViewById(R.id.next);
        if (viewImage != null)
            viewImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        viewImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (viewImage != null)
            viewImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        viewImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (viewImage != null)
            viewImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Requests that a selected track be used as the current ringtone, notification sound,
     * or alarm sound depending on the <b>type</b> parameter.
     *
     * @param index The index of the item in the playlist to use.
     * @param type  RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setTrackAsSound(int index, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, an item that
        // is not a live stream, and for ringtones a phone type other than none. Each failure shows
        // a long toast naming the problem. Only when all pass is SetRingtoneService started with
        // the item, the playlist folder and the type; its reply comes as a local broadcast to
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem audioItem;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            else
                audioItem = null;

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // If this has no telephone then this is probably a Wifi-only android device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index The track index in the adapter.
     */
    private void playTrack(final int index) {
        // The playlist's current index moves even if nothing else happens. The item is fetched
        // through the adapter, so index is treated as a list position there. Playing requires a
        // connected service: the playlist is handed over with start position 0 and auto-resume
        // off, then a play intent carrying the index is started. If the connection is not up yet,
        // a bind is requested and the UI refresh is left to onServiceConnected.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.startPosition = 0;
            player.setAutoResume(false);
            Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is updated even when no view exists, so the saved state and the no_track
     * comparisons always reflect the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Retrieves a sound type label for various RingtoneManager sound types.
     *
     * @param type Type of ringtone - RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *             or RingtoneManager.TYPE_ALARM.
     * @return The text for the specified sound type
     * @throws IllegalArgumentException If type is not a valid type.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have labels, and anything else throws
        // IllegalArgumentException. setTrackAsSound, the only caller, receives one of those three
        // from requestSetTrackAsSound or onRequestPermissionsResult.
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
     * Always returns "audio_event": the activity type in lower case plus a fixed suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Launches the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds a playlist carrying this activity's path, source, modes and class name, and
        // places it in the manager's static holder before starting the EXPAND request. The request
        // carries the four resource arrays that describe the tracks and asks the manager to save
        // afterwards. The result comes back as PLAYLIST_EXPANDED, which reads the holder and stops
        // the spinner started here.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179523_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179523/playlist_638277_531164_179523";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio179523_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179523_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179523_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179523_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179523_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179523_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list and starts any pending auto play.
     */
    private void refreshTrackList() {
        // The adapter is created once; later calls only give it the new playlist. The
        // first-visible row stored under "listIndex" is restored on every call.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179523));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // A pending auto play, or else playFirstOnLoad, runs under the same rule as
        // onServiceConnected: play only when the service is stopped or is paused on another
        // playlist. The one-shot state is then cleared. Without a service nothing is consumed, and
        // onServiceConnected acts later.
        if (playlist != null && player != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || player.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstOnLoad)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || player.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences uses. The
     * shuffle and repeat modes live here, while list position and player state go to the
     * per-activity file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resets the player progress display.
     */
    private void resetProgress() {
        // Finds the seek bar if it has not been cached yet, then zeroes the bar and the
        // current-time label.
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Retrieves the repeat status for the player from the shared preferences.
     *
     * @return A {@link Playlist.RepeatMode} indicating the repeat status
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF when nothing was saved. A stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (player != null)
                mode = player.getRepeatMode();
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (player != null)
                mode = player.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's player state and current index, in the per-activity preferences.
     * refreshTrackList reads "listIndex" back; this runs on every pause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Stops the "current time" label blinking.
     */
    private void stopBlink() {
        if (blinkHandler != null)
            blinkHandler.stop();
    }

    /**
     * Checks if the service is playing the current playlist.
     *
     * @return true if the service is playing the current playlist, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // The gate used across the class: false without a service or a playlist, otherwise
        // isSamePlaylist on the service's playlist. AudioServiceReceiver drops every broadcast
        // while it is false.
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier releases grant this permission at
        // install time, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
        // treated as having it.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Starts the refresh spinner animation.
     */
    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists. Otherwise it only records
        // the request in refreshSpinning, and onCreateOptionsMenu calls back here once refreshItem
        // is set.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Shows the stored shuffle and repeat modes on their icons.
     */
    private void updateModeIcons() {
        // The icons follow the stored preferences, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the refresh spinner animation.
     */
    private void stopRefreshSpinner() {
        // refreshSpinning is always cleared, so a later menu rebuild does not restart the spinner.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service plays this playlist: the bar's maximum
     * is the duration; the title is taken from the service only if none is shown or it reads
     * no_track; position and total are shown, with "0:00" for -1; the one-second updater starts if
     * playing; and a seek listener is installed. Otherwise the controls reset to a disabled "no
     * track" state, the time label starts blinking and the list is redrawn.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (player != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (player.hasTrack()) {
                    progressBar.setMax(player.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(player.getNowPlayingText());

                    int position = player.getPosition();
                    String strPosition;

                    if (position != -1) {
                        progressBar.setProgress(position);
                        strPosition = TimeFormatter.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTimeText(strPosition);

                    int duration = player.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (player.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek the service. Progress set by code arrives with fromUser
                // false, so the updater's own setProgress calls never seek. A drag while another
                // playlist plays only updates the label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && player != null) {
                            if (isPlayingCurrentPlaylist())
                                player.seekTo(progress);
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
                updatePlayPauseButtons(player.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Launches the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // Places the current playlist in the manager's static holder and starts a SAVE request for
        // the playlist file. The PLAYLIST_SAVED reply is received and ignored.
        Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.action.SAVE", null,
                this, Audio179523_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179523_playlist.json");

        Audio179523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the "current time" label blinking.
     */
    private void startBlink() {
        // Needs currentTimeView already cached; before the first setCurrentTimeText this does
        // nothing. The label is made visible at once.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the pending intent that plays a track once its download has finished.
     */
    private PendingIntent createPlayPendingIntent(Playlist playlist, int index, String title, int requestCode) {
        // The play intent targets AudioService directly with player type 0, the track index, the
        // playlist id when there is one, the manager's action prefix and any non-empty title. It
        // nests a second PendingIntent that reloads the playlist file, with a fresh IdGenerator
        // request code. PendingIntents whose intents differ only in extras are told apart by
        // request code, so distinct codes keep one track's intent from matching another's. Both
        // are immutable.
        Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                Audio179523_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
        Intent loadIntent = Audio179523_PlaylistManager.createLoadIntent(this, "Audio179523_playlist.json");
        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected final void applyColors(int toolbar, int primary) {
        // A toolbar color of -1 leaves the controls' background alone. The primary color is always
        // forwarded to applyThemeColors, where -1 means derive it from the theme.
        if (toolbar != -1) {
            toolbarColor = toolbar;
            LinearLayout podcastControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (podcastControlsView != null) {
                podcastControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primary);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the playlist index, which onContextItemSelected reads back.
        // Track info is offered only when the item exists, and the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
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
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio179523_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179523");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179523_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision rests on the shared static helper.
        return helper.isEnabled(this, "none");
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

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the write-settings screen, a granted permission replays the stored request through
        // requestSetTrackAsSound, which may still ask for storage permission; a refusal clears the
        // pending state. Every result is also passed to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != - 1)
                    requestSetTrackAsSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the activity's playlist to the service and plays from its current index,
                // or from 0 when there is no playlist. Unlike playTrack it neither turns
                // auto-resume off nor binds, so nothing happens before the service is connected.
                case R.id.play:
                    if (player != null) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                        Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventPrefix();
                        getString(R.string.Audio179523_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio179523");
                    }
                    break;
                case R.id.pause:
                    if (player != null) {
                        Intent pauseIntent = new Intent(player.getPauseAction(), null, this, player.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (player != null) {
                        Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, the step is delegated to the service.
                    // Otherwise only the activity's cursor moves and the list is redrawn, so the
                    // list reflects the new current index without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(player.getNextAction(), null, this, player.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built, and the group id selects
        // the action. Cases that return true skip the analytics at the end. Only play and a
        // started download-and-play break out of the switch and record a "Play" event.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual lookup.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                    return true;

                case RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        // Each sound action first makes sure system settings may be written, then
                        // goes through the storage-permission path. Both steps keep the index in
                        // the pending fields.
                        if (canWriteSettings()) {
                            requestSetTrackAsSound(REQUEST_WRITE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    return true;

                case NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetTrackAsSound(REQUEST_WRITE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, index);
                        }
                    }
                    return true;

                case ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetTrackAsSound(REQUEST_WRITE_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM, index);
                        }
                    }
                    return true;

                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(index);
                            if (itemToShare != null) {
                                // Formats the chosen item with buildNowPlayingText. An empty
                                // result falls back to the TrackLabels label for selectedIndex.
                                String nowPlaying = buildNowPlayingText(itemToShare);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (i != null)
                            startActivity(i);
                    }
                    return true;

                case CACHING_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                            // A fresh id becomes the play PendingIntent's request code, so each
                            // started download keeps its own reply. A bound cache service is
                            // called directly; otherwise a DOWNLOAD intent with the same reply
                            // starts it.
                            int replyId = IdGenerator.next();

                            PendingIntent replyIntent = createPlayPendingIntent(playlist, index, itemToCache.title, replyId);

                            if (replyIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null)
                                cacheService.download(itemToCache.uri, false, true, replyIntent);
                            else {
                                // If the cache service isn't bound just send a request to start it
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", itemToCache.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", replyIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                    }
                    return true;

                case CACHING_DOWNLOAD_NO_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                            // Download only: no reply intent is built, and AUTOPLAY is false when
                            // the request goes by intent.
                            if (cacheService != null)
                                cacheService.downloadFile(itemToCache.uri);
                            else {
                                // If the cache service isn't bound just send a request to start it
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", itemToCache.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                case CACHING_CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs a bound cache service; while it is unbound nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        if (itemToCache != null)
                            cacheService.cancelDownload(itemToCache.uri);
                    }
                    return true;

                case START_TRACK_GROUP_ID:
                case PLAY_TRACK_GROUP_ID:
                    playTrack(index);
                    break;

                case PAUSE_TRACK_GROUP_ID:
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing.
                    if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        player.startPosition = 0;
                        player.setAutoResume(false);
                        Intent pauseIntent = new Intent(player.getPauseAction(), null, this, player.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case STOP_TRACK_GROUP_ID:
                    if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        player.startPosition = 0;
                        player.setAutoResume(false);
                        Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                        startService(stopIntent);
                    }
                    return true;

                case MARK_NOT_PLAYED_GROUP_ID:
                {
                    // For the service's current item, playback also jumps to 0. In both branches
                    // the cache service's stored progress for the uri is set to 0 when it is
                    // bound, and the list is redrawn. Without a bound cache service, a non-current
                    // item is left unchanged.
                    if (player != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            player.startPosition = 0;
                            player.setAutoResume(false);
                            player.seekTo(0);
                            if (cacheService != null)
                                cacheService.updateProgress(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Removing a cached copy goes straight to the cache service when it is bound,
                // otherwise through a DELETE intent that starts it.
                case CACHING_REMOVE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(cacheItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            getEventPrefix();
            getString(R.string.Audio179523_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179523");

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the dialog and title state, then obtains the
        // playlist in one of three ways: wait for a manager run already in progress, ask the
        // manager to load the saved file, or build it directly from the resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179523_activity_title);
        // Set up the media controller
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub into the same view tree, so the buttons looked
        // up below exist only after this step.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons come from the stub's layout resource
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // This local playButton shadows the field and is reused for the prev, next, shuffle and
        // repeat buttons; the field keeps the play button.
        ImageButton playButton = (ImageButton) findViewById(R.id.prev);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        playButton = (ImageButton) findViewById(R.id.next);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        playButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        playButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A non-null
        // "GettingTrackInfo" item means a lookup was running when the activity went away, and the
        // flag it sets makes the playlist load below ignore the age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle player intents
        Intent playIntent = this.getIntent();
        if (playIntent != null) {
            // "AutoPlayTrack" names the track to play once both the playlist and the service are
            // ready; -1 means none.
            autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // While the manager is already loading or expanding, no new request is made. A first
        // launch still works out whether the playlist is expandable, and an expansion in progress
        // restarts the spinner. The result arrives through PlaylistManagerReceiver, which onStart
        // registers.
        if (Audio179523_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179523_track_types, R.array.Audio179523_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179523_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179523_track_types, R.array.Audio179523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when a track-info dialog is showing or pending, otherwise one
                // day (86,400,000 ms).
                loadPlaylist((showingTrackInfo || showTrackInfo) ? 0 : MILLISECS_PER_DAY);
            }
            else
            {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no round trip through the manager.
                builder.path = "Audio179523/playlist_638277_531164_179523";
                builder = builder.fromResources(this, R.array.Audio179523_track_files, R.array.Audio179523_track_titles,
                        R.array.Audio179523_track_descriptions, R.array.Audio179523_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
        // -1 lets applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case INFO_PROGRESS_DIALOG:
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a new one. With no task running, cancelling leaves
                // the fields untouched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface innerDialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            case INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. The OK button and cancel both only
                // clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when
        // optionsShareAllowed is false. The refresh item is kept only when needRefreshAction is
        // set, and a spinner requested earlier starts now that the item exists.
        if (optionsShareAllowed) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference and the blink timer. The
        // unbinding has already happened in onStop, which precedes onDestroy.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        player = null;
        stopBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        boolean found = false;

        // found marks items handled here; unhandled items go to the superclass. The repeat entries
        // count as handled only when a playlist exists.
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // If the player has a track use it
                if (player != null && player.hasTrack()) {
                    // Prefers the service's now-playing text unless it is the no_track string,
                    // then appends the current item's uri when hasUrl is true. Without a track in
                    // the service, the playlist's current item is formatted by
                    // buildNowPlayingText, and the TrackLabels label for selectedIndex is the last
                    // fallback.
                    String title = player.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else {
                    // There is no active track in the player, check the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                found = true;
                break;

            case R.id.stop:
                if (player != null) {
                    Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(stopIntent);
                }
                found = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so refreshTrackList can restore it after the
                // expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio179523_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179523");
                Analytics.trackEvent("Audio", "Refresh", null);
                found = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;
        }
        if (!found) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the playback state are saved on every pause.
        savePlaylistPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Each section (artist, album, year, stream status, description) has a heading, a divider
        // line and a text view. All three are shown when the text is non-empty and hidden
        // otherwise, and an empty title shows the track_has_no_title string.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; before layout there is no height to scroll through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case INFO_PROGRESS_DIALOG:
                // Chooses the lookup by kind of item. Live streams use MetadataTask, unless the
                // uri equals lastBadHtml, in which case empty metadata is shown at once. Assets
                // use AssetInfoTask on a file descriptor opened from the app's assets, and
                // everything else uses RemoteInfoTask on the uri. Each task reports through a
                // listener that holds this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask streamTask = new MetadataTask(new Audio179523ItemListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfoDialog(item, TrackMetadata2.empty());
                        break;
                    }
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio179523MetadataListener(this, item));
                        infoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(INFO_PROGRESS_DIALOG);
                                        if (!isNewBadHtml(item.uri)) {
                                            Toast.makeText(Audio179523.this, R.string.error_cant_retrieve_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask fetchTask = new RemoteInfoTask(new Audio179523MetadataListener(this, item));
                    infoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                }
                else {
                    // Without a pending item, a toast runnable is posted and the failure is
                    // recorded in analytics.
                    if (handler != null) {
                        handler.post(new Audio179523ToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared. Repeat falls back to the off entry for any mode other than ALL_TRACKS
        // or ONE_TRACK.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a granted first result sets the sound, using the pendingTrackIndex saved before the
        // request. The pending fields are cleared afterwards whatever the outcome, including for
        // codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a
        // new expansion, SAVED reloads the saved file with the one-day limit, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio179523_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(MILLISECS_PER_DAY);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog's scroll offset is read from the live view only while the info dialog is
        // showing. Otherwise no offset is written, and onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending. The bind
        // intent carries the START action and player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so each start/stop cycle registers each receiver once. They
        // use LocalBroadcastManager, so only broadcasts sent within this app arrive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls from the service's current state. If the connection is not up
        // yet, onServiceConnected refreshes them again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio179523_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Android does not call onServiceDisconnected for an explicit unbind, so the flags are
            // reset here. bindRequested is cleared so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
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
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // collapsed.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the set-ringtone service's success and error broadcasts; both are accepted and
     * nothing is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // servicePlaylistMatches is computed before the field is replaced, so it tests the old
            // playlist: it is true when the service has no playlist or plays the old one. The
            // stored modes override whatever the loaded playlist carried. After syncing and
            // showing the list, the playlist is saved back, and it is handed to the service when
            // it matched.
            if ("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Set a flag if the service is playing the current playlist
                boolean servicePlaylistMatches =
                        player != null &&
                                (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio179523_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromPlayer(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }

                    updatePlayerUi();
                    // Make sure the player is in a reasonable state after the playlist
                    // is loaded
                    if (player != null && isPlayingCurrentPlaylist() &&
                            player.getState() == AudioService.PlayerState.Paused) {
                        stopBlink();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set a flag if the service is playing the current playlist
                boolean servicePlaylistMatches =
                        player != null &&
                                (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Follows the loaded path without a save, since the expand request already asked
                // the manager to save. The spinner stops even when no playlist came back.
                Playlist newPlaylist = Audio179523_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromPlayer(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (servicePlaylistMatches) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev531164.app638277.Audio179523.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is mapped with valueOf. Only ERROR_EXPANDING needs action,
                // which stops the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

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
     * Mirrors the service's local broadcasts onto the controls, ignoring all of them while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events that are not for our playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Stopped resets the bar and buttons, blinks the time and blanks the title unless
                // it already reads no_track. Preparing shows the new title and the pause button,
                // with the bar at 0. Playing runs a full updatePlayerUi, and Paused shows play and
                // stops blinking. The list is redrawn after every state change.
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Preparing:
                        if (player != null)
                            setTrackTitleText(player.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // blanked unless the title already reads no_track, matching the Stopped handling.
                // Example: stopped, with the title "Song" and new text "Song 2", the title becomes
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (player != null && player.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED covers this
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's current track. It returns whether anything changed, so onPostExecute can
     * redraw the list. isCancelled is checked before each item, so onStop's cancel ends the walk
     * between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio179523 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                CacheItem cacheItem;

                if (activity.player != null) {
                    boolean playerPlaylistMatches = activity.playlist.isSamePlaylist(activity.player.getPlaylist());

                    AudioItem playerItem;
                    if (playerPlaylistMatches)
                        playerItem = activity.player.getCurrentItem();
                    else
                        playerItem = AudioItem.empty();

                    int listSize = activity.playlist.size();

                    for (int t = 0; t < listSize && !isCancelled(); ++t) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) continue;

                        String itemId = item.uri;

                        boolean isPlaying = item.matches(playerItem);

                        if (activity.cacheService.isDownloaded(itemId)) {
                            cacheItem = activity.cacheService.getCacheItem(itemId);

                            // A record flagged as cached loses the flag when caching is off or its
                            // file is gone. An unflagged DOWNLOADED record gains the flag when its
                            // file is present, and is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                // If the file has gone missing, clear the flag
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(itemId, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(itemId, true);
                                else
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                listChanged = true;
                            }

                            // With auto download on, QUEUED items that are downloadable and not
                            // live streams are started. PLAYING or STREAMING records for anything
                            // other than the service's current item on a matching playlist are set
                            // to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;

                            // Auto download is on, start any queued items
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            // Items still PLAYING or STREAMING are probably
                            // really STOPPED
                            else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!playerPlaylistMatches || !isPlaying) {
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player state; a stopped player leaves its record alone.
                        if (playerPlaylistMatches && isPlaying) {
                            boolean updatedItem = true;
                            if (activity.player.isPlaying()) {
                                if (activity.player.isStreaming())
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.player.isPaused()) {
                                activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                            }
                            else
                                updatedItem = false;

                            if (updatedItem)
                                listChanged = true;
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag check runs. A record that needs no
                    // change is skipped with continue, so it does not set listChanged.
                    int listSize = activity.playlist.size();

                    for (int t = 0; t < listSize && !isCancelled(); ++t) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) continue;

                        String itemId = item.uri;

                        if (activity.cacheService.isDownloaded(itemId)) {
                            cacheItem = activity.cacheService.getCacheItem(itemId);

                            if (cacheItem.cached) {
                                // If the file has gone missing, clear the flag
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(itemId, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(itemId, true);
                                else
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            // The list is redrawn only if something changed and the task was not cancelled.
            Boolean changed = (Boolean)results;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
