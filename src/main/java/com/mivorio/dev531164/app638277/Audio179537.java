/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, previous, next and seek requests to a bound AudioService as action
 * intents. The playlist is built directly from resource arrays, unless Playlist.isExpandable
 * reports true. In that case Audio179537_PlaylistManager is asked to load, expand or save it, and
 * it answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the player
 * and cache services and registers three receivers, and onStop unbinds and unregisters them, so
 * the flags serviceBound, cacheBound and bindRequested must stay paired with those calls. Shuffle
 * and repeat modes are kept in a private SharedPreferences file and copied into both the
 * activity's playlist and the service's. Per-track menu entries set ringtones through
 * SetRingtoneService after permission checks, share text, fetch track info behind a progress
 * dialog, or manage cached downloads.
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
import android.content.res.AssetManager;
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
 * Implements View.OnClickListener for the transport buttons and the shuffle and repeat indicators
 * wired in onCreate. It also implements PlaylistAdapter's two listener interfaces, so row taps
 * reach onItemClick and row menus reach onCreateItemContextMenu.
 */
public class Audio179537 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Name of the file that getPrefs opens. In the code shown it holds only the repeat and shuffle
     * modes, stored as enum names. The list index, player state and current track keys below go to
     * getPreferences, the activity's own default file, instead.
     */
    private static final String PREF_FILE_AUDIO = "com.mivorio.dev531164.app638277.AudioActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Changing any of these key strings makes previously stored values unreachable, so
     * getShuffleMode and getRepeatMode return their defaults, SEQUENTIAL and OFF, and refreshList
     * scrolls to row 0.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_PLAYLIST_PLAYER_STATE = "playerState";

    /**
     * Keys under which onSaveInstanceState stores the track info dialog's text fields and scroll
     * offset. onCreate reads them back so the fields survive the activity being recreated.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Ids for the framework's managed dialogs. showDialog and removeDialog with these ids are
     * routed through onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Holds the AudioItem whose info lookup was still pending when state was saved. onCreate takes
     * its presence as a sign that the lookup dialog was open, and then requests the playlist with
     * a maximum age of zero.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * The key's string differs from the constant's name. It carries the refreshing flag, so a
     * refresh animation that was asked for before the menu existed is started again after
     * recreation.
     */
    private static final String BUNDLE_KEY_START_PROGRESS_AT_START = "StartProgressWhenActionReady";

    /**
     * Request codes shared by the runtime storage permission request and the pending-request
     * bookkeeping. onRequestPermissionsResult maps each one to a RingtoneManager sound type.
     * REQUEST_WRITE_SYSTEM_SETTINGS is used only with startActivityForResult and is recognised in
     * onActivityResult.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Intent extras read in onCreate. A non-negative AutoPlayTrack value names the track index to
     * start once both the playlist and the service are ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Sentinel meaning no explicit color, passed to applyThemeColors and checked in applyColors.
     * As an ARGB int, -1 equals 0xFFFFFFFF, opaque white, so that exact color cannot be passed as
     * an explicit choice.
     */
    private static final int NOCOLOR = -1;

    private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_CACHE_FILE = 11;
    private static final int CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUPID_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUPID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUPID_PLAY_IN_SERVICE = 15;
    private static final int CONTEXT_MENU_GROUPID_PAUSE_IN_SERVICE = 16;
    private static final int CONTEXT_MENU_GROUPID_STOP_IN_SERVICE = 17;
    private static final int CONTEXT_MENU_GROUPID_RESTART_IN_SERVICE = 18;
    private static final int CONTEXT_MENU_GROUPID_CACHE_DELETE = 19;

    private int primaryColor;
    /**
     * Both colors start as white with alpha 0xDF (223 of 255, about 87 percent opacity) until
     * applyThemeColors replaces them. The indicator methods tint with these fields, so they must
     * run after applyThemeColors for the theme colors to show.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Feature switches for the context menu entries and the share action. Both
     * onCreateItemContextMenu and onContextItemSelected check them, so a disabled entry is neither
     * offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * One Toast reused by showToast, so repeated mode messages go through a single toast object
     * instead of a new one each time.
     */
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * refreshing records that a refresh animation was asked for while refreshMenuItem was still
     * null, and onCreateOptionsMenu replays it. refreshable decides whether the refresh menu item
     * is kept at all.
     */
    private boolean refreshing;
    private boolean refreshable;
    /**
     * True when Playlist.isExpandable reports that the track resources go through the playlist
     * manager. It selects the manager path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * Index of a track to start automatically, taken from the launching intent; -1 means none.
     * refreshList and the player connection both consume it, whichever first sees the playlist and
     * the service together.
     */
    private int autoPlayTrack = -1;

    private static boolean isFirstLaunch = true;

    /**
     * Asks for track 0 to start once both the playlist and the service are available. It is
     * consumed by the same code as autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private CacheBinding cacheRequest;
    /**
     * Set by cacheConnection and cleared by onStop or a disconnect. onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;

    /**
     * bindRequested stops onStart from binding twice while a bind is in flight, and serviceBound
     * becomes true only when onServiceConnected runs. onStop resets both after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * References taken from the binder's serviceRef. Either can be null before the connection is
     * made, and audioService is nulled in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. onStart registers the three receivers through it and onStop unregisters
     * them, so registration and removal always use the same manager.
     */
    private LocalBroadcastManager broadcastManager;

    private PlayerType preferenceType = PlayerType.STREAM;

    /**
     * State of the track info dialog. showingTrackInfo is true while the dialog is up. The text
     * fields are what onPrepareDialog displays, and onSaveInstanceState saves them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    private TrackCacheSyncTask cacheSyncTask;
    /**
     * pendingItem is the track whose info is being fetched and infoTask is the running lookup.
     * Both are cleared when the result is shown, when the progress dialog is cancelled with a task
     * running, or when the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI compared by isNotLastBadHtml. A live stream whose URI equals it skips the network lookup
     * and shows empty metadata. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index handed to TrackLabels.getLabel for the fallback share text when no text could be built
     * from a track.
     */
    int currentIndex = -1;
    /**
     * Which sound-type request and which track index are waiting on a permission or settings
     * screen; -1 in either means nothing is pending. Each outcome of the permission flow resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Static, so every instance of this activity shares it. shouldShowAds asks it whether ads are
     * enabled.
     */
    private static MivorioActivity.ActivityHelper consentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Flipped on each blinker tick. The value read before the flip decides visibility, so the
     * elapsed time alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the activity,
     * the main thread. Runnables posted to it from lookup callbacks therefore touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Runs once the bound AudioService connects: it stores the service, refreshes the controls and
     * reconciles the two playlists. If the service already holds a non-empty playlist that
     * isSamePlaylist accepts, the service's instance replaces ours so both share one object. If
     * the service holds none, or an empty one, ours is handed to it. In both cases startPosition
     * is reset to 0 and auto-resume is turned off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service that is already paused on our playlist starts the elapsed-time blink here,
            // because no Paused broadcast arrives for a state that already holds.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds a different non-empty playlist, it is left in place and
                    // keeps its own list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Follows the same auto-play rule as refreshList. Whichever of the two first sees
                // both the playlist and the service consumes the request.
                if (autoPlayTrack >= 0) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are repainted from the stored preferences, not from the service, so
            // the saved modes are what the screen shows.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to audio_cache.dat and then asks it to load
            // Audio179537_cache.dat. Both calls run in this order on every connection.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179537_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheRequest are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until timeCurrentView has been looked up, which only setCurrentTime
            // does.
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it reports playing. Each run moves the seek bar and
     * the elapsed label, then posts itself again on the seek bar. When playback stops the chain
     * ends, and refreshPlayerUi starts it again, including when a Playing broadcast arrives.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. ProgressBar clamps
                    // setProgress(-1) to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts only while playing, so a paused or stopped service ends the loop
                    // after this run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. It starts from the title, then adds whichever of
     * artist, album and year are present, in parentheses joined by a comma and a space, then the
     * URI when hasUrl is true. Example: title Song, artist A, no album, year 1999 and no URL give
     * Song (A, 1999). Without a title, the non-empty URI alone is used. The result is passed as
     * the argument of the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;

                boolean detailsAdded = false;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis opens only if at least one detail exists, so a title with no
                // details is used on its own.
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    detailsAdded = true;

                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                }

                if (detailsAdded) {
                    result += ")";
                }

                // The URI is appended only in the titled branch, because an untitled item already
                // uses the URI as its whole text.
                if (audioItem.hasUrl()) {
                    final String uri = audioItem.uri;
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks Audio179537_PlaylistManager to load the saved playlist file, passing maxAgeMillis
     * through as the allowed age. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.action.LOAD",
                null, this, Audio179537_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179537_playlist.json");
        intent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Ends the pending lookup, as showTrackInfo does first.
    void endTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Clears the stored scroll offset, so the next info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Takes a lookup result and shows it. It clears the pending lookup at once, then does all view
     * work in a runnable posted to handler. The title gets the stream's song title as a separate
     * paragraph when one exists. With real metadata, a status block is built: online or offline,
     * listener counts, peak and maximum listeners, and bitrate, joined by line separators. The
     * description comes from the item, and the info dialog is then shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later showDialog
                    // builds it anew through onCreateDialog.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String trackInfoShoutcastText = "";
                    // Compared by reference with TrackMetadata2.empty(), so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title Radio One and song title Tune X give Radio One, two
                        // line separators, then Tune X, so the song title stands as its own
                        // paragraph.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status is shown as online; only 0 is shown as offline.
                        String serverStatus = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listenerCount = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcastText = serverStatus + lineSeparator
                                + listenerCount + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = trackInfoShoutcastText;

                    // Artist, album and year are blanked for every result shown through this
                    // method, so onPrepareDialog hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top, whatever offset the last
                    // dialog had.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // The analytics label records whether the URI differs from lastBadHtml. A null
                    // URI is logged as invalid.
                    String urlStatus = isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", urlStatus);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, repaints the
     * indicator, stores the mode name and shows a toast when text is given. The local list is
     * reshuffled whenever SHUFFLE is chosen, even if it was already shuffled.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = (audioService != null) ? audioService
                : null;
        Playlist servicePlaylist = (service != null) ? service
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // When the service holds the very same Playlist object, the local shuffle above has
            // already reordered it, hasSameOrder then holds, and it is not shuffled a second time.
            // A separate list is reshuffled only if its order differs from ours, or if we have no
            // list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean forceShuffle;
                if (playlist != null) {
                    forceShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    forceShuffle = true;
                }

                if (forceShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor otherwise. The
     * SEQUENTIAL and default cases also set the shuffle drawable again.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int drawableId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon for every other mode. The
     * tint is active for ONE_TRACK and ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int drawableId;
            switch (repeatMode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                    final int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode and sets it on the local playlist's
     * field, then repaints and stores it. Unlike setShuffleMode, it does not touch the service's
     * playlist object directly.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service holds our playlist, so a service playing a different playlist leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingOurPlaylist = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean isNotLastBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Second stage of the set-as-sound flow, after write-settings access. It records the request,
     * and if storage write permission is missing it asks for it, first showing a rationale dialog
     * when the framework says one is due. When the permission is already granted it calls
     * setAsSound at once and clears the pending pair. A system request's answer returns through
     * onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        // pendingSoundType holds the track index here, not a RingtoneManager type;
        // onRequestPermissionsResult passes it to setAsSound as the track.
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // On the rationale path the system request waits until the user presses OK, and the
            // request code is read from pendingRequestCode at that moment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio179537.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(messageText, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code selects the RingtoneManager type. An
            // unknown code does nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_FOR_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Ignores null or empty text. Otherwise it reuses the single toast field, creating it with
     * empty text on first use.
     */
    private void showToast(String messageText) {
        if (messageText == null || messageText.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * First stage when Settings.System.canWrite is false. After the user confirms, it opens the
     * system screen that grants this package write-settings access. The result returns to
     * onActivityResult, which continues with requestRingtonePermission using the pending pair
     * stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        String messageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI tells the system screen which package's setting to show,
                        // and it is given as a literal package name.
                        Uri packageUri = Uri.parse("package:com.mivorio.dev531164.app638277");
                        intent.setData(packageUri);
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(messageText, dialogListener, cancelListener);
    }

    /**
     * Looks the view up on first use and keeps it. It does nothing if the layout has no time_total
     * view.
     */
    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Works out the control colors. With NOCOLOR, the active color is the toolbar theme's text
     * color, when that attribute resolves; otherwise the given color is used. Play, pause,
     * previous, next, the title and both time labels get activeColor. The shuffle and repeat
     * indicators get inactiveColor until their update methods tint them again.
     */
    private void applyThemeColors(final int selectedColor) {
        if (selectedColor == NOCOLOR) {
            final int toolbarAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve, activeColor keeps its previous
            // value, which starts as the 0xDFFFFFFF default.
            if (toolbarAttrId != 0) {
                final Context theme = ThemeUtils.getThemedContext(this, toolbarAttrId);
                activeColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            activeColor = selectedColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // derived from it, so both match when the toolbar attribute is missing.
        inactiveColor = activeColor;

        final int toolbarAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttrId != 0) {
            final Context theme = ThemeUtils.getThemedContext(this, toolbarAttrId);
            inactiveColor = ThemeUtils.getSecondaryColor(theme, activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Final stage of the set-as-sound flow. It checks, in order, that external storage is mounted,
     * that a playlist exists, that the index is valid, that the item is not a live stream, and,
     * for ringtones only, that the device has a phone. When all checks pass it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own long toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        final String storageState = Environment.getExternalStorageState();
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
        AudioItem audioItem;
        if (externalStorageAvailable) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE
                        // needs telephony.
                        if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            String extra;

                            extra = "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM";
                            intent.putExtra(extra, audioItem);

                            extra = "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER";
                            intent.putExtra(extra, playlist.folder);

                            extra = "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE";
                            intent.putExtra(extra, soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, so callers must pass one of them.
                        final String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is the only place timeCurrentView is looked up, and the blinker and showTrackTitleView
     * depend on that.
     */
    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Starts a track by index. It marks the track current in the local playlist, hands that
     * playlist to the service, and starts the service with the play action and a TRACK_INDEX
     * extra. Nothing is sent if the adapter has no item at that index or the service is not
     * connected yet. If the activity is not bound, it binds with the same intent; otherwise it
     * refreshes the controls at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView is used without a null check; onCreate assigns it before refreshList can
        // call this method.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            String extra = "com.mivorio.dev531164.app638277.extra.TRACK_INDEX";
            intent.putExtra(extra, index);
            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // fill it with the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so saved state and later
     * comparisons with no_track still see it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int typeValue) {
        int resId;
        switch (typeValue) {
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
                throw new IllegalArgumentException("Invalid type: " + typeValue);
        }
        return getString(resId);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Returns audio_event, built by lowercasing Audio and adding a suffix.
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio179537_PlaylistManager. It first
     * publishes, via setCurrentPlaylist, a playlist built from the path, the source and the stored
     * modes. It then sends EXPAND with the ids of the files, titles, descriptions and types
     * arrays, and asks for the result to be saved to the playlist file. The PLAYLIST_EXPANDED
     * broadcast replaces the local playlist and stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179537_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path literal is used when onCreate builds a non-expandable playlist; keep the
        // two identical.
        String playlistName = "Audio179537/playlist_638277_531164_179537";
        expander.path = playlistName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist result = expander.build();
        Audio179537_PlaylistManager.setCurrentPlaylist(result);

        String tag;

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID";
        intent.putExtra(tag, R.array.Audio179537_track_files);

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID";
        intent.putExtra(tag, R.array.Audio179537_track_titles);

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        intent.putExtra(tag, R.array.Audio179537_track_descriptions);

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        intent.putExtra(tag, R.array.Audio179537_track_types);

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
        intent.putExtra(tag, "Audio179537_playlist.json");

        tag = "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        intent.putExtra(tag, true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the PlaylistAdapter on the first call and
     * swapping its playlist afterwards, then scrolls to the row savePosition stored. It then
     * consumes a pending auto-play request if the service is already connected; otherwise
     * playerConnection consumes it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int resId = R.layout.audio_list_row_audio179537;
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, resId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity's default preferences, not getPrefs, because that is where
        // savePosition writes the index. The default, 0, is the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(PREF_KEY_PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            boolean playlistMatches;

            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play is honoured only while the service is stopped, or while it is paused
                // on a different playlist. It never interrupts playback that is already running.
                // The request is consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    int index = autoPlayTrack;
                    playTrack(index);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    int index = 0;
                    playTrack(index);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Opens PREF_FILE_AUDIO in private mode; in the code shown it is used only for the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = getSharedPreferences(PREF_FILE_AUDIO, MODE_PRIVATE);
        return result;
    }

    /**
     * Reads the stored mode name, with OFF as the default. valueOf throws IllegalArgumentException
     * if the stored name matches no constant, for example after a constant is renamed. The
     * fallbacks to the playlist, the service and OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            result = null;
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default. The stored name must match a
     * ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            result = null;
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
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
     * default preferences. With a playlist, it also stores the player state name and the current
     * index. It is called from onPause and before a refresh, so refreshList can scroll back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_PLAYLIST_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYLIST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name it does not check the player state. It is true whenever the service holds a
     * playlist that isSamePlaylist accepts, whether playing, paused or stopped.
     */
    private boolean isPlayingOurPlaylist() {
        final boolean result = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Before API 23 (M) there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets refreshing,
     * so onCreateOptionsMenu calls back here once the item exists. The flag is false while the
     * animation is actually running.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears the replay flag, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Brings the control strip back in line with the service. When the service holds our playlist,
     * it enables the seek bar and sets its range to the track duration. It fills both time labels,
     * fills the title if it is unset or shows no_track, starts progressUpdater when playing, and
     * installs the seek listener. Otherwise it disables and zeroes the controls, shows no_track
     * and redraws the rows.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first update comes one second later; progressUpdater then keeps
                        // posting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener;

                // A new listener is installed on each refresh. Only user drags seek, and only
                // while the service still holds our playlist. The elapsed label follows the drag
                // whenever the service exists.
                listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    final int time = progress;
                                    audioService.seekTo(time);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service on a different playlist, or no service, gets the idle presentation
                // even if that other playlist is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                // showTrackTitleView stops the blinker and makes the elapsed time visible, so a
                // paused blink never stays half hidden.
                showTrackTitleView();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist, not in the intent; only the
     * file name travels as an extra.
     */
    private void savePlaylist() {
        String extra;
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.action.SAVE",
                null, this, Audio179537_PlaylistManager.class);

        extra = "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME";
        intent.putExtra(extra, "Audio179537_playlist.json");

        Audio179537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds a list equal to the old local one, no index is
                // carried over. Otherwise the new list is synced only if isSamePlaylist accepts it
                // against the service's list; a different list returns without touching the
                // service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's current index is 2 and holds the item the
                    // service is playing, so 2 is reused for the new list. If index 2 held another
                    // item, the playing item is looked up in the new list instead, by item and
                    // then by URI, and if found at 4, index 4 is selected.
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    if (targetIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            targetIndex = newPlaylist.indexOf(serviceItem);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, so savePosition
                // later stores the state the service reports.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after a successful sync. The early
            // return above is the only path that leaves the service's list alone.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Row tap. Negative indexes are ignored; any other index goes to playTrack, which in turn
     * ignores an index the adapter has no item for.
     */
    @Override
    public final void onItemClick( int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        Audio179537.logPlayEvent();
        getString(R.string.Audio179537_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179537");
    }

    /**
     * Stops the elapsed-time blink and forces the label visible. It is skipped until
     * timeCurrentView has been looked up.
     */
    private void showTrackTitleView() {
        if (blinkHelper != null) {
            if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Base-class hook. A real background color paints the controls strip and is kept in
     * primaryColor. The text color always goes to applyThemeColors, where NOCOLOR falls back to
     * the theme.
     */
    @Override
    protected final void applyColors(final int color, final int textcolor) {
        if (color != NOCOLOR) {
            primaryColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(primaryColor);
            }
        }
        applyThemeColors(textcolor);
    }

    /**
     * Builds the per-track menu and uses the track index as every item's id. With no playlist or
     * an invalid index, no entries are added. Track info is offered only when the item exists and
     * ringtone only on devices with a phone; the other entries follow their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist!=null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            String title;
            if(item != null) {
                title = item.title;
                menu.setHeaderTitle(title);

                menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, index,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_GROUPID_RINGTONE, index,
                        0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, index,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_ALARM, index,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, index,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179537_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return  consentChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base-class ads first, then the content placement into contentAdLayout; onCreate
     * also loads that placement directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Return from the write-settings screen. If access was granted and a request is still pending,
     * the flow continues with the storage permission step; if access was not granted, the pending
     * pair is dropped. Other request codes only reach the base class, which is called last in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip buttons. Play, pause and stop go to the service as action intents.
     * Previous and next go to the service only when it holds our playlist; otherwise they just
     * move the local current index and redraw the rows. The shuffle and repeat indicators cycle
     * the stored mode.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist over first, so pressing play switches the service to
                    // this screen's list at its current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    String action = audioService.getPlayAction();
                    intent = new Intent(action, null, this, audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);

                    // PLAYER_TYPE is sent as the literal 0, here and in the bind intent built in
                    // onStart.
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio179537.logPlayEvent();
                    getString(R.string.Audio179537_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179537");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                if (isPlayingOurPlaylist()) {
                    String action = audioService.getPreviousAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on our list, previous and next only move the local
                    // current track; nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {

                    String action = audioService.getNextAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastText);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastText);
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        final String toastTextSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, toastTextSingle);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String toastTextAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, toastTextAll);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        final String toastTextOff = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, toastTextOff);
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Item id -1 means the item carries no track index and goes to the base class. Otherwise the
     * group picks the action and the id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Ringtone, notification and alarm share one flow. Without write-settings access the
            // user is first sent to the settings screen, and onActivityResult resumes with the
            // storage permission step; with access, the storage step runs now.
            case CONTEXT_MENU_GROUPID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_STORAGE_FOR_ALARM, index);
                    else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, index);
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_SHARE:
                if (shareEnabled) {
                    intent = null;

                    // Share builds the item's text with buildNowPlayingText. If that is empty, the
                    // label for currentIndex is used instead, and the text goes out as a
                    // plain-text ACTION_SEND intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_TRACK_INFO:
                if (playlist != null) {
                    // This case only records the item and shows the progress dialog;
                    // onPrepareDialog for that dialog starts the actual lookup from pendingItem.
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play. It builds a play intent for AudioService carrying the track
            // index, the playlist id, the manager prefix, an optional title and a pending intent
            // that reloads the playlist file. That intent is wrapped in an immutable PendingIntent
            // and passed to the cache service as the autoplay action. Live streams and items that
            // are not downloadable are ignored.
            case CONTEXT_MENU_GROUPID_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        final boolean streaming = audioItem.type.isLiveStream();
                        if (!streaming) {
                            // Extras are not part of PendingIntent matching, so without a fresh
                            // request code from IdGenerator a second download would get back the
                            // first one's PendingIntent, with its old extras.
                            int requestCode = IdGenerator.next();

                            intent = new Intent(
                                    "com.mivorio.dev531164.app638277.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            String extra;

                            extra = "com.mivorio.dev531164.app638277.extra.TRACK_INDEX";
                            intent.putExtra(extra, index);

                            extra = "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE";
                            intent.putExtra(extra, 0);

                            if (playlist != null) {
                                String playlistId = playlist.id;
                                extra = "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID";
                                intent.putExtra(extra, playlistId);
                            }

                            extra = "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX";
                            intent.putExtra(extra, Audio179537_PlaylistManager.getActionPrefix());

                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                extra = "com.mivorio.dev531164.app638277.extra.TITLE";
                                intent.putExtra(extra, title);
                            }

                            Intent plistIntent = Audio179537_PlaylistManager.createLoadIntent(
                                    this, "Audio179537_playlist.json");

                            extra = "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT";
                            intent.putExtra(extra, PendingIntent.getService(this, IdGenerator.next(), plistIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the call is made directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the URI, the autoplay flag and the autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Context appContext = getApplicationContext();
                                    intent = new Intent(
                                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                            null,
                                            appContext,
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            Audio179537.logPlayEvent();
                            getString(R.string.Audio179537_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio179537");
                        }
                    }
                }
                break;

            // Plain download without autoplay, either through the bound service or, when unbound,
            // through a DOWNLOAD intent with AUTOPLAY set to false.
            case CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        final boolean streaming = audioItem.type.isLiveStream();
                        if (!streaming) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                final Context appContext = getApplicationContext();
                                intent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null,
                                        appContext,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Cancel needs the bound service. Without it, nothing is cancelled and the case ends
            // at the common return true.
            case CONTEXT_MENU_GROUPID_CACHE_CANCEL:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            // Delete works both bound and unbound, in the same way as the download cases.
            case CONTEXT_MENU_GROUPID_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            final Context appContext = getApplicationContext();
                            intent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null,
                                    appContext,
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Both play groups act the same: playTrack, then the play analytics event.
            case CONTEXT_MENU_GROUPID_PLAY:
            case CONTEXT_MENU_GROUPID_PLAY_IN_SERVICE:
                playTrack(index);
                Audio179537.logPlayEvent();
                getString(R.string.Audio179537_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179537");
                return true;

            // Pause and stop apply only when the service holds our playlist and the chosen row is
            // its current track. Other rows are ignored, and the selection still counts as
            // handled.
            case CONTEXT_MENU_GROUPID_PAUSE_IN_SERVICE:
                if (audioService != null) {
                    boolean isPlaylistPlayable = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist != null) {
                        boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                        if (playlistMatches) {
                            isPlaylistPlayable = playlist.isCurrentIndex(index);
                        }
                    }
                    if (isPlaylistPlayable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        String serviceAction = audioService.getPauseAction();
                        intent = new Intent(serviceAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUPID_STOP_IN_SERVICE:
                if (audioService != null) {
                    boolean isPlaylistPlayable = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist != null) {
                        boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                        if (playlistMatches) {
                            isPlaylistPlayable = playlist.isCurrentIndex(index);
                        }
                    }

                    if (isPlaylistPlayable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        String serviceAction = audioService.getStopAction();
                        intent = new Intent(serviceAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Restart. For the current track of our playing list it seeks to 0 and resets the
            // cached progress. For any other row it only resets the cached progress, which needs
            // the cache service. The rows are redrawn when either of these happened.
            case CONTEXT_MENU_GROUPID_RESTART_IN_SERVICE:
                if (audioService != null && playlist != null) {
                    boolean servicePlaylistPlayable = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistMatches) {
                        servicePlaylistPlayable = playlist.isCurrentIndex(index);
                    }
                    if (servicePlaylistPlayable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        servicePlaylistPlayable = true;
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.updateProgress(uri, 0);
                        }
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(index);
                        cacheService.updateProgress(uri, 0);
                        servicePlaylistPlayable = true;
                    }

                    if (servicePlaylistPlayable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Cases that leave the switch without returning report the item as handled.
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores the dialog and
     * refresh state, then reads the auto-play extra. It gets a playlist in one of three ways: wait
     * for a load or expansion already running, request a load for an expandable playlist, or build
     * it directly from the resource arrays. It ends by loading the content ad, recording the
     * display rotation and applying the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179537_activity_title);

        View v;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            v = stub.inflate();
            if (v == null) {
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

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes in adapter content do not change its own size, so it
        // need not measure itself again for each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needRestoreTrackInfoDialog = false;
        // Restores the state written by onSaveInstanceState. A saved pendingItem means the lookup
        // dialog was open when the old instance went away.
        if (savedInstanceState != null) {
            String tag;

            tag = BUNDLE_KEY_SHOWING_TRACK_INFO;
            showingTrackInfo = savedInstanceState.getBoolean(tag);

            tag = BUNDLE_KEY_LAST_BAD_7_HTML;
            lastBadHtml = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_GETTING_TRACK_INFO;
            pendingItem = (AudioItem)savedInstanceState.getParcelable(tag);
            if (pendingItem != null) {
                needRestoreTrackInfoDialog = true;
            }

            tag = BUNDLE_KEY_TRACK_INFO_TITLE;
            trackInfoTitle = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_ALBUM;
            trackInfoAlbum = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_ARTIST;
            trackInfoArtist = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_YEAR;
            trackInfoYear = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_SHOUTCAST;
            trackInfoShoutcast = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_DESCRIPTION;
            trackInfoDescription = savedInstanceState.getString(tag);

            tag = BUNDLE_KEY_TRACK_INFO_SCROLLY;
            trackInfoScrollY = savedInstanceState.getInt(tag, 0);

            tag = BUNDLE_KEY_STATUS_TEXT;
            statusText = savedInstanceState.getString(tag);
            // A restored title is pushed to the view at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            tag = BUNDLE_KEY_START_PROGRESS_AT_START;
            refreshing = savedInstanceState.getBoolean(tag);

            tag = BUNDLE_KEY_NEED_REFRESH_ACTION;
            refreshable = savedInstanceState.getBoolean(tag);

            tag = BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE;
            playlistExpandable = savedInstanceState.getBoolean(tag);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and the running
        // one will answer with a broadcast. On a fresh start the expandable flag is computed here;
        // after recreation it comes from the bundle.
        final boolean loading = Audio179537_PlaylistManager.isLoadingOrExpanding(this);
        if (loading) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179537_track_types,
                        R.array.Audio179537_track_files);

                refreshable = playlistExpandable;
            }

            if (Audio179537_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio179537_track_types, R.array.Audio179537_track_files);

            if (playlistExpandable) {
                refreshable = true;
                // Normally a saved playlist up to one day old is accepted: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. When an info dialog is being restored, the maximum age is 0.
                long maxAgeMillis = (!showingTrackInfo && !needRestoreTrackInfoDialog) ?
                        (24 * 60 * 60 * 1000) : 0;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String playlistName = "Audio179537/playlist_638277_531164_179537";
                expander.path = playlistName;

                expander = expander.fromResources(this,
                        R.array.Audio179537_track_files,
                        R.array.Audio179537_track_titles,
                        R.array.Audio179537_track_descriptions,
                        R.array.Audio179537_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView, AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        final int noColor = NOCOLOR;
        // Theme colors are applied last, after the stub has been inflated, so the controls exist
        // to be tinted.
        applyThemeColors(noColor);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a fresh view, kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog stops the running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String messageText;
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_ID_GETTING_TRACK_INFO:
                dialog  = new ProgressDialog(this);
                messageText = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(messageText);
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running yet, cancelling only closes the dialog and
                        // pendingItem stays set.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu and either pins share as an always-visible action or removes it. It
     * keeps or removes refresh, replays a refresh animation requested before the menu existed, and
     * combines the base class's createOptionsMenu result into the return value with a logical AND.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshable) {
            // refreshMenuItem is the item startRefreshAnimation and stopRefreshAnimation act on;
            // it stays null when refresh is removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result &= super.createOptionsMenu(inflater, menu);

        return result;
    }

    /**
     * Cancels a running info lookup, allowing interruption, clears the pending item and drops the
     * service reference before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles this activity's own items and passes the others to the base class. An item that
     * neither handles returns false.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        boolean isHandled = false;

        Playlist.ShuffleMode shuffleMode;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                isHandled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share prefers the service's current track: its now-playing text, unless that equals
            // no_track, plus the item's URL when hasUrl is true. Without one it uses the local
            // current item through buildNowPlayingText, and as a last resort the label for
            // currentIndex.
            case R.id.share:
                isHandled = true;
                String shareText = "";
                // The service's track is used whenever the service has one, even if it belongs to
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            final String uri = audioItem.uri;
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.refresh:
                isHandled = true;

                // The list position is saved before expanding, so refreshList scrolls back to it
                // when PLAYLIST_EXPANDED rebuilds the list.
                savePosition();
                expandPlaylist();
                Audio179537.logPlayEvent();
                getString(R.string.Audio179537_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179537");

                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.stop:
                isHandled = true;

                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise isHandled stays
                // false and the item goes to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            default:
                break;
        }

        if (!isHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it when the activity
     * returns or is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title, falling back to
     * track_has_no_title. It shows or hides the artist, album, year, stream and description rows,
     * each with its heading and divider, depending on whether that text is non-empty. For the
     * progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set and the view from
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleTextView.setText(title);
                    }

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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height, so
                            // scrolling earlier could stop short.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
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


            case DIALOG_ID_GETTING_TRACK_INFO:
                // Chooses the lookup by item kind. A live stream queries stream metadata by URI,
                // unless the URI equals lastBadHtml, in which case empty metadata is shown at
                // once. An asset file is read through an AssetFileDescriptor, and any other file
                // uses a remote lookup by URI. Each task reports back through a listener built
                // with this activity and the item.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        final boolean validResponse = isNotLastBadHtml(pendingItem.uri);
                        if (validResponse) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;

                            Audio179537ResultListener listener = new Audio179537ResultListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;

                            final String uri = item.uri;
                            task.execute(new String[] {uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata2.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;

                        pendingItem = item;
                        Audio179537MetadataCallback listener = new Audio179537MetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;

                                // Asset paths are resolved under the playlist folder when one is
                                // set. Example: folder sounds and uri a.mp3 open sounds/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : null;
                                boolean hasFolder = (folder != null) && !("".equals(folder));
                                if (hasFolder) {
                                    String separator = "/";
                                    uri = folder + separator + uri;
                                }

                                AssetManager am = getAssets();
                                // openFd fails for assets stored compressed in the package, and
                                // that failure ends up in the IOException branch.
                                AssetFileDescriptor afd = am.openFd(uri);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ioe) {
                                // On failure the lookup is abandoned and the info is shown from
                                // the item alone, through a runnable posted to handler.
                                ioe.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio179537ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;

                            final String uri = item.uri;
                            task.execute(new String[] {uri});
                        }
                    }
                } else {
                    // With no pending item nothing is looked up: a toast task is posted and the
                    // error is logged to analytics.
                    if (handler != null) {
                        handler.post(new Audio179537ToastTask(this));
                    }
                    String errorLabel = "Error (AudioItem null)";
                    Analytics.trackEvent("Audio", "Show Track Info", errorLabel);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Before each display of the menu, checks the submenu items that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Completes the storage permission request. On a grant, setAsSound runs for the stored track
     * index with the type that matches the request code; a denial does nothing. The pending pair
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed. It is expanded again if
     * the manager's last status is EXPANDED, reloaded with a one-day age limit if SAVED, and left
     * alone for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Audio179537_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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

    /**
     * Sets a flag marking that non-configuration state is being retained; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back: the pending lookup item, lastBadHtml, the dialog fields,
     * the info dialog's scroll offset while it is showing, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            String tag;

            tag = BUNDLE_KEY_GETTING_TRACK_INFO;
            outState.putParcelable(tag, pendingItem);
        }

        String tag;

        tag = BUNDLE_KEY_LAST_BAD_7_HTML;
        outState.putString(tag, lastBadHtml);

        tag = BUNDLE_KEY_SHOWING_TRACK_INFO;
        outState.putBoolean(tag, showingTrackInfo);

        // The scroll offset is read live from the view and written only while the dialog is up;
        // otherwise onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                tag = BUNDLE_KEY_TRACK_INFO_SCROLLY;
                outState.putInt(tag, trackInfoScrollY);
            }
        }

        tag = BUNDLE_KEY_TRACK_INFO_TITLE;
        outState.putString(tag, trackInfoTitle);

        tag = BUNDLE_KEY_TRACK_INFO_ALBUM;
        outState.putString(tag, trackInfoAlbum);

        tag = BUNDLE_KEY_TRACK_INFO_ARTIST;
        outState.putString(tag, trackInfoArtist);

        tag = BUNDLE_KEY_TRACK_INFO_YEAR;
        outState.putString(tag, trackInfoYear);

        tag = BUNDLE_KEY_TRACK_INFO_SHOUTCAST;
        outState.putString(tag, trackInfoShoutcast);

        tag = BUNDLE_KEY_TRACK_INFO_DESCRIPTION;
        outState.putString(tag, trackInfoDescription);

        tag = BUNDLE_KEY_START_PROGRESS_AT_START;
        outState.putBoolean(tag, refreshing);

        tag = BUNDLE_KEY_NEED_REFRESH_ACTION;
        outState.putBoolean(tag, refreshable);

        tag = BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE;
        outState.putBoolean(tag, playlistExpandable);

        tag = BUNDLE_KEY_STATUS_TEXT;
        outState.putString(tag, statusText);
    }

    /**
     * Binds the player service with a START action intent unless a bind is done or already
     * requested, binds the cache service, registers the three local receivers that are absent, and
     * refreshes the controls. onStop holds the matching teardown for each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferenceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final String action = "com.mivorio.dev531164.app638277.audio.action.START";
            final Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

            Context context = Audio179537.this;
            ServiceConnection connection = playerConnection;
            // BIND_AUTO_CREATE creates the service if needed, but binding does not call
            // onStartCommand, so the START action is not delivered through this bind.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The null checks stop a second onStart from registering a duplicate receiver before
        // onStop has cleared the fields.
        if (stateReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still null, this shows the no-track state; onServiceConnected
        // refreshes again once the service arrives.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
     * the cache sync task, unbinds both services and unregisters the receivers. It also drops the
     * cached views, stops the blink and collapses the refresh animation. Broadcasts sent while
     * stopped are missed, and refreshPlayerUi in onStart brings the controls back in line.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio179537_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on their next use, so no stale references are kept.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the service is playing. It returns whether anything changed, so the list can be
     * redrawn. It reads the outer activity through its activity field, which has to be set before
     * execute.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio179537 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground( final Object... params) {
            boolean updated = false;

            // Nothing is examined unless both a playlist and the cache service are present.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = playlistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.matches(currentItem);

                            // Only entries the cache reports as downloaded are examined here;
                            // other entries keep their state.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry keeps its flag only if its file is found. The
                                // file is checked only when cacheEnabled is set; otherwise fileExists
                                // stays false and the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        AudioCacheService cacheService = activity.cacheService;
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        AudioCacheService cacheService = activity.cacheService;
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }

                                    // A downloaded entry is re-pinned if its file is found. If
                                    // not, it is reset to NONE, and the same cacheEnabled rule
                                    // applies.
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading when
                                // the item allows it. A playing or streaming entry that is not the
                                // service's current item of our playlist is marked STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistMatches || !match) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (playlistMatches && match) {
                                AudioCacheService cacheService = null;
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheService != null) {
                                    cacheService.setItemStatus(uri, status);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk checks run and play states are left as they
                    // are.
                    final int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        AudioCacheService cacheService = activity.cacheService;
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        AudioCacheService cacheService = activity.cacheService;
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null){
                final AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Runs on the main thread and redraws the rows only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute( Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Applies the service's broadcasts to the controls, but only while the service holds our
     * playlist; broadcasts for any other list return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final boolean isPlayingOurPlaylist = isPlayingOurPlaylist();
            if (!isPlayingOurPlaylist) {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");

                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // valueOf throws if STATE is missing or names no PlayerState, so the service has
                // to send a valid name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing resets progress and shows pause before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            String name = audioService.getNowPlayingText();
                            setTrackTitle(name);
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitleView();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showTrackTitleView();

                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing triggers a full refresh, which also restarts progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTrackTitleView();
                        break;

                    case Paused:
                        // Paused leaves the position as it is and starts the blink; a later
                        // Playing or Preparing state stops the blink through showTrackTitleView.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change, so row contents that depend on
                // the player state are updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any new text blanks a
                // title that is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra(
                        "com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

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
     * Receives the playlist manager's answers. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes, sync it with the service, and refill the list and the
     * indicators. LOADED also saves the list and refreshes the player controls. NOT_LOADED falls
     * back to expanding from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old local playlist: if the service had no
                // list or held the old one, it is pointed at the new list below.
                boolean playlistIsSelected =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio179537_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();

                    if (playlistIsSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion from resources, which also starts the
                // refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsSelected =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio179537_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (playlistIsSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app638277.Audio179537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if STATUS names no PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
}
