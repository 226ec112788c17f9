/*
 * Runs the playlist screen of an audio player. It lists tracks in a RecyclerView, drives playback
 * through a bound AudioService and keeps offline copies in step through a bound AudioCacheService.
 * The playlist comes from Audio179575_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts; the finished Playlist passes between the two through
 * the manager's static current-playlist slot, and the activity then shares it with the audio
 * service. Playback state flows back as local broadcasts that update the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes are kept in shared preferences and
 * mirrored into both the local and the service's playlist, while per-track context menu actions
 * cover system sounds, sharing, downloads and a track info dialog filled by background lookups.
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
 * Acts as its own click listener for the transport controls and mode indicators, and as the
 * playlist adapter's item-click and context-menu listener.
 */
public class Audio179575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Holds the text last passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a new title may overwrite it, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel to build fallback share text when no
     * track text could be assembled.
     */
    int playingIndex = -1;
    /**
     * Holds a set-as-sound request that is waiting on a permission answer. The type is 1
     * (ringtone), 2 (notification) or 3 (alarm), matching both the context menu group and the
     * runtime permission request code. The index is a playlist position. Both return to -1 once
     * the request is carried out, declined or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors runs at the end of onCreate and replaces it with the
     * theme-derived or caller-supplied colour.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private int controlsColor;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindingStarted
     * marks a bind request still in flight, so onStart does not issue a second bindService before
     * the first connection arrives. onStop clears both, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Feature switches for the per-track context menu. The ringtone, notification and alarm
     * entries are added, and acted on, only while their flag is true, and shareEnabled controls
     * the share entry the same way. shareMenuEnabled decides whether the options menu keeps its
     * share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated content of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * State of the track info dialog: whether it is showing, its scroll offset, and the section
     * texts that setTrackInfo fills and onPrepareDialog displays. All of it goes into the saved
     * instance state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Set when the refresh indicator was requested before the options menu existed.
     * onCreateOptionsMenu then starts it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * between loading through the manager and building the playlist in place, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the audio service are available. It
     * is cleared after each such check.
     */
    private boolean autoPlayOnConnect;
    private MenuItem refreshItem;

    /**
     * View references looked up lazily by the setters below. onStop drops seekBar and titleView so
     * they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the blinker applies to the current-time label on its next tick. It flips on every
     * tick, so the label alternates while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup results
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private boolean retainedInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is acted on
     * at most once, either when the service connects or when the playlist view is refreshed, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection for the audio service. On connect it first syncs the playback widgets and
     * restores the paused blink, then reconciles playlists, and handles any pending auto-play last
     * because playTrack needs audioService set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The later null checks on audioService cover a service reference that comes back
            // empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restores the blinking time label for a pause that happened before binding, matching
            // what the Paused state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds no tracks, it receives this activity's playlist. If it holds
            // the same playlist, the activity adopts the service's instance, so both fields point
            // at one Playlist object with one current index and order, and the adapter is switched
            // to it.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Auto-play from the intent starts a track only when the service is stopped, or is
                // paused on a different playlist. Anything that is playing is not interrupted, and
                // a paused track of this same playlist stays paused. The request is consumed
                // either way, together with the play-on-connect flag.
                if (autoPlayTrack >= 0) {
                    boolean matchesActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheBinding pendingLoad;
    private AudioCacheService cacheService;
    /**
     * Connection for the cache service. On each connection the service is pointed at
     * audio_cache.dat first, and only then is this screen's own cache file requested; the two
     * calls keep that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * pendingItem is the item whose info the progress dialog (id 3) is waiting for, and
     * trackInfoTask is the lookup fetching it. Both are cleared when the result is shown, the
     * dialog is cancelled or the activity is destroyed. pendingItem is also saved as a parcelable,
     * so a lookup is resumed after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by hasNewBadHtml to choose between a fresh metadata lookup and
     * showing empty metadata. It is saved in the instance state as LastBad7Html.
     */
    volatile String lastBadHtml;

    // Toggles the current time label while playback is paused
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
     * Seek bar poller. Each run copies the service position to the seek bar and the time label,
     * then reposts itself after one second while the service reports playing. Polling therefore
     * ends by itself on the first run after playback stops. A position of -1 is shown as 0:00, and
     * updatePlaybackUi starts the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Supplies the activity class names listed in the activity_000_classes string array to the
        // base activity.
        return getResources().getStringArray(com.mivorio.dev531164.app638277.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179575_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Builds share text for one item. With a title, any of artist, album and year go in
     * parentheses, comma-separated in that order: title Song, artist Band and year 1999 give "Song
     * (Band, 1999)", while a title alone stays bare. A linkable item then gets its uri appended
     * after a space. Without a title the uri alone is used.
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
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The collected text is always passed through the listening_to format string, also for a
        // null item, where the argument is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager service to load the saved Audio179575_playlist.json, passing
     * maxPlaylistAgeMilliSec as the MAX_AGE_MILLISECS extra. The outcome arrives as the LOADED or
     * NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAgeMilliSec) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.action.LOAD", null,
                this, Audio179575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179575_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliSec);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. With real metadata, the title becomes the item title,
     * a blank line and the current song title, or just the item title when the song title is
     * empty. The statistics text becomes five lines: online or offline by a nonzero status,
     * current and unique listeners, peak, maximum and bitrate. Without metadata the statistics
     * text stays empty. Artist, album and year are cleared in both cases, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 trackMetadata) {
        String shoutcastInfo = "";
        // TrackMetadata2.empty() is compared by reference, so it must stay a single shared instance
        // for this test to work.
        if (trackMetadata != null && trackMetadata != TrackMetadata2.empty()) {
            String nl = System.getProperty("line.separator");
            String name = trackMetadata.getSongTitle();
            trackTitle = name.length() > 0 ? item.title + nl + nl + name : item.title;

            String status = getString((trackMetadata.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    trackMetadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    trackMetadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            shoutcastInfo = status + nl + currentListeners + nl + peakListeners + nl +
                    maxListeners + nl + bitrate;
        } else {
            trackTitle = item.title;
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup result. It clears the pending lookup at once, then posts the dialog swap
     * to the main-thread handler. The posted step removes the progress dialog (id 3), stores the
     * fields, resets the scroll offset and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 trackMetadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on hasNewBadHtml for the item's uri.
                    String value = hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", value);
                }
            });
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant and never returns
     * null. The fallback chain (local playlist, then service, then SEQUENTIAL) is therefore
     * reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(mode);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Sequential mode resets the shuffle icon and tints it with the toolbar colour. Shuffle keeps
     * the current icon and tints it with the accent. Any other mode resets icon and tint itself
     * and returns before the shared tint step.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling each
     * only for SHUFFLE. The mode is then shown on the indicator and stored with a synchronous
     * commit. A toast appears when message is non-empty; the menu callers pass null to skip it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or
                // hasSameOrder(playlist) is false; otherwise it is left as it is.
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE and defaulting to OFF, with the same
     * valueOf behaviour and fallback chain.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(mode);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * OFF shows the plain repeat icon in the toolbar colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both finishing with the accent tint applied after the switch.
     * Other values reset icon and tint and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int rippleColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatMode.setColorFilter(rippleColor);
                    color = accentColor;
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, which may be the same
     * object. It then updates the indicator, stores the name with a synchronous commit and shows
     * the optional toast.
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

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument, while the
     * cancel listener covers dismissal with Back. Callers must therefore reset their pending state
     * both in the non-positive branch and in onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown, and play hidden, only when the service is playing this activity's
     * playlist; playback of another playlist still shows play here. Buttons are looked up lazily
     * and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk.
     */
    private boolean cachedFileExists(String localFilename) {
        return cacheService != null && localFilename != null && localFilename.length() > 0
                && new File(cacheService.getFilePath(localFilename)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String item) {
        return item != null && !item.equals(lastBadHtml);
    }

    /**
     * Entry point for setting a track as a system sound. The type and index are parked first
     * because the permission flow finishes asynchronously. Without WRITE_EXTERNAL_STORAGE it
     * either explains through a confirm dialog or asks directly, using the type as the request
     * code so onRequestPermissionsResult can tell the sounds apart.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked type, read at click time, as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio179575.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        } else {
            // With the permission already held, 1, 2 and 3 map to the RingtoneManager ringtone,
            // notification and alarm types, and the parked request is cleared. Any other value
            // sets nothing and is cleared as well.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its playback
     * position. Callers have already set the playlist field to newPlaylist, so isEqualTo compares
     * the service's playlist with the new one. When they differ and isSamePlaylist also fails, the
     * service keeps its own playlist and nothing is handed over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.prepare();
            if (!activePlaylist.isEqualTo(playlist)) {
                if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The new current index follows the track the service is on. The service
                // playlist's current index is used if its item is still the now-playing item;
                // otherwise the now-playing item is searched for by item, then by uri. For
                // example, a service at index 3 on item X, with X still playing, gives index 3.
                int newIndex = -1;
                int activeIndex = activePlaylist.getCurrentIndex();
                if (activeIndex != -1) {
                    AudioItem activeItem = activePlaylist.getItem(activeIndex);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (AudioItem.areSame(activeItem, nowPlayingItem)) {
                        newIndex = activeIndex;
                    }
                }

                if (newIndex == -1) {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        newIndex = newPlaylist.indexOf(nowPlayingItem);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        }
                    }
                }

                // Only an index accepted by isValidIndex is applied; when no match was found it is
                // still -1.
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }

            // The service's player state is copied into the new playlist before setPlaylist
            // replaces the old one.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reuses a single Toast, updating its text before each show, so quick successive messages go
     * through one toast object.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio179575.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * From Android 6.0 (API 23), writing system sound settings needs the special write-settings
     * grant, checked with Settings.System.canWrite. Earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and offers to open the system screen where write-settings access can be
     * granted for this package. That screen is started with request code 50, and onActivityResult
     * resumes the parked request when it returns. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and telephony when the target is the ringtone. Each failure shows a long toast.
     * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(Audio179575.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio179575.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio179575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(Audio179575.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Chooses the accent and toolbar colours and tints the controls. A color of -1, which as an
     * ARGB int is also opaque white, means the accent is taken from the toolbar theme's text
     * colour; if the toolbar_theme attribute is not set, the accent keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The toolbar colour starts as the accent and, when a toolbar theme exists, becomes
        // getSecondaryColor of it. Transport buttons, title and time labels take the accent, while
        // the shuffle and repeat indicators take the toolbar colour.
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next= (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Updates statusText even when the title view cannot be found, so the saved state and the
     * no_track comparisons stay accurate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts one track. The local current index moves first, then the item is looked up through
     * the adapter; with no adapter item or no service yet, nothing plays. Otherwise the local
     * playlist is handed to the service and a play intent carrying TRACK_INDEX is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next updatePlaybackUi rewrite the title from the
                // service. If the service is not bound yet, it is bound with the same intent, and
                // the UI update waits for onServiceConnected.
                titleView = null;
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current-time label, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the playback area from the service. The controls are live only while the service
     * holds this playlist. The seek bar gets the track duration as its maximum, the position and
     * both time labels are set (-1 shows 0:00), and the poller starts when playing. In every other
     * case the area is reset to no_track with blinking stopped, and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, or statusText is unset
                    // or still reads no_track, so text set by a broadcast, such as an error
                    // message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every rebuild. It seeks only for user drags and only
                // while the service holds this playlist, but it updates the time label for any
                // user drag while the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }

                        if (audioService != null) {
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
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with the local one; false
     * while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinker and makes the time label visible. It does nothing until currentTimeView
     * has been looked up.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the transport and mode buttons. Play hands the local playlist to the service and
     * starts its current index; pause and stop forward the action. Previous and next go to the
     * service when it holds this playlist; otherwise they only move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a local playlist the index falls back to 0.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio179575_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179575");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio179575.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio179575.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio179575.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio179575.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            // Shuffle simply toggles between SEQUENTIAL and SHUFFLE.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Each entry's group id selects the action and its item id carries the list position, which
     * onContextItemSelected reads back. The groups are 6 track info, 1 ringtone (which also needs
     * telephony), 2 notification, 3 alarm and 4 share, each added only when its flag is set. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio179575_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179575");
    }

    /**
     * Dispatches by group id, using the item id as the playlist position. An item id of -1, or an
     * unknown group, goes to the superclass. Known groups count as handled even when their feature
     * flag or a null playlist made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access, the request detours through the system
                        // settings screen and comes back via onActivityResult. With access, the
                        // storage permission step follows.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                if (nowPlaying.length() == 0) {
                                    // When the item's text came out empty, the TrackLabels label
                                    // for playingIndex is used instead.
                                    String section = TrackLabels.getLabel(this, playingIndex);
                                    nowPlaying = getString(R.string.listening_to, section);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio179575.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio179575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item for the progress dialog. Preparing dialog 3 then starts the
                // matching lookup task.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio179575_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179575");
                    handled = true;
                    break;
                // Download-then-play for a downloadable, non-live track. The play request is
                // wrapped in an immutable PendingIntent carrying the index, playlist id, manager
                // action prefix and optional title. It also carries a nested PendingIntent that
                // reloads this playlist. Each PendingIntent takes its own request code from
                // IdGenerator.
                case 11:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            if (streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                int trackIndex = index;
                                String trackTitle = streamItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                String prefix = Audio179575_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", trackTitle);
                                }

                                // The nested load intent targets the same playlist file that
                                // loadPlaylist and savePlaylist use.
                                Intent loadIntent = Audio179575_PlaylistManager.createLoadIntent(this, "Audio179575_playlist.json");
                                PendingIntent pendingActivityLoadIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                        pendingActivityLoadIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // A bound cache service receives the request directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                    // PendingIntent starts the cache service.
                                    if (cacheService != null) {
                                        cacheService.download(streamItem.uri, false, true, pendingIntent);
                                    } else {
                                        String filename = streamItem.uri;
                                        Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", filename);
                                        intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getString(R.string.Audio179575_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio179575");
                                } else {
                                    Toast.makeText(Audio179575.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download only: AUTOPLAY is false when the cache service has to be started by
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                String filename = cacheItem.uri;
                                if (cacheService != null) {
                                    cacheService.downloadFile(filename);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", filename);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Removes the cached copy, either through the bound service or with a DELETE
                // intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem uncacheItem = playlist.getItem(index);
                        if (uncacheItem != null) {
                            String filename = uncacheItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(filename);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", filename);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            String filename = cacheItem.uri;
                            cacheService.cancelDownload(filename);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only on the track that is current in the service's copy of
                // this playlist, with the start position reset and auto-resume off.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio179575.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio179575.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // Resets a track's saved position to 0. For the current track of the active
                // playlist, the service also seeks to 0. For any other track, the reset needs the
                // bound cache service. The list is redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When enabled, share is kept as an always-visible action with its icon; otherwise it is
     * removed. The refresh item stays only when needRefreshAction is set. A refresh requested
     * before the menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int res = R.drawable.ic_share_black_24dp;
                    share.setIcon(res);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's createOptionsMenu completes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked. Repeat modes other than ONE_TRACK and ALL_TRACKS map to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Stop forwards to the service, and goto_current_track only shows a
     * toast. The repeat entries count as handled only with a playlist. Ids that stay unhandled go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio179575.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // Share text prefers the service: its now-playing text unless that equals
                // no_track, followed by the current item's uri when it has one.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
            }

            // With nothing from the service or the local current item, the TrackLabels label for
            // playingIndex fills the text.
            if (nowPlaying.length() == 0) {
                String section = TrackLabels.getLabel(this, playingIndex);
                nowPlaying = getString(R.string.listening_to, section);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh stores the scroll position first, so the rebuilt list can return to it after
            // PLAYLIST_EXPANDED.
            saveListPosition();
            expandPlaylist();

            eventName();
            getString(R.string.Audio179575_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179575");

            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. The
     * expander result is placed in the manager's static slot before the EXPAND intent is started.
     * The intent carries the resource ids of files, titles, descriptions and types, the file name,
     * and a request to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179575_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179575/playlist_638277_531164_179575";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179575_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179575_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179575_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179575_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179575_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179575_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // stops it.
        startRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places the local playlist in the manager's static slot, then asks the manager to save it to
     * Audio179575_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.action.SAVE", null,
                this, Audio179575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179575_playlist.json");
        Audio179575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, or 0 when no row
     * is fully visible. refreshPlaylistView scrolls back to it as listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)  {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // With a playlist, its player state name and current index are stored
                        // alongside the row.
                        String state = playlist.playerState.name();
                        ed.putString("playerState", state);
                        int currentIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service
     * holds this playlist. STATE_CHANGED drives buttons, blink and labels per state and then
     * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState constant name; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused is the one state that starts the blinker; the other states stop it
                    // through startBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // A stopped player blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped and the title is not no_track, so a stopped player keeps an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the audio service is doing. The activity field must be set
     * before execute, because doInBackground reads the playlist and both services through it.
     * Cancellation is checked before each track. The result says whether any record changed, and
     * onPostExecute redraws the list only then, and only when the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                boolean allowCaching = CachePolicy.isCacheEnabled();
                boolean allowAutoPurge = CachePolicy.isAutoDownloadEnabled();
                // With the audio service present, each downloaded track is first checked against
                // disk. A cached flag is dropped when caching is off or the file is gone. A
                // DOWNLOADED but unflagged record is flagged when its file is present, and reset
                // to NONE otherwise.
                if (activity.audioService != null) {
                    AudioService audioService = activity.audioService;
                    // Computed once before the loop, so every track is compared against the same
                    // playing item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is active, an empty item is used, so matches never
                    // matches and no track here is marked as playing.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            // Queued tracks are then downloaded when
                            // CachePolicy.isAutoDownloadEnabled() is true. PLAYING or STREAMING
                            // records of tracks that are not playing become STOPPED. Finally, the
                            // playing track gets STREAMING, PLAYING or PAUSED from the service.
                            // For example, while the service streams track X of this playlist, X's
                            // record is set to STREAMING and updated is set, even if it already
                            // had that status.
                            boolean isPlayingFile = audioItem.matches(playingItem);
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowAutoPurge && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingFile)) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isCurrentPlaylist && isPlayingFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk check runs. The continue statements
                    // skip records that already agree with disk, so they do not count as updates.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. On LOADED or EXPANDED, the delivered
     * playlist replaces the local one but keeps the current shuffle and repeat modes. It is
     * reconciled with the service through applyPlaylist, shown, and handed to the service when the
     * service had no playlist or the same one. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the previous local one.
                boolean matchesActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the assignment because getShuffleMode and
                // getRepeatMode can fall back to the local playlist.
                final Playlist.RepeatMode activeRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode activeShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio179575_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the LOADED path saves the playlist again and refreshes the playback
                    // area and the paused blink.
                    savePlaylist();
                    if (matchesActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode activeRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode activeShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio179575_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (matchesActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the indicator does not stay up.
                stopRefreshAction();
            } else if ("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only a failed expansion
                // needs action here, which is stopping the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list. On first use it creates the adapter, passing the activity
     * for the first three arguments together with the row layout; later calls swap the playlist
     * into the existing adapter. It then scrolls to the saved listIndex.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179575);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Once the service is bound, pending auto-play runs under the same rule as
            // onServiceConnected: only when the service is stopped, or paused on another playlist.
            // Play-on-connect is cleared afterwards either way.
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean matchesActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean matchesActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesActivePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position goes to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets up the screen: inflates the controls stub, wires the buttons, prepares the list,
     * restores dialog and title state, reads the auto-play extra, then chooses how to obtain a
     * playlist. It ends by routing volume keys to the music stream, loading the content ad,
     * recording the display rotation and deriving theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179575_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id from the music_controls layout instead of replacing it.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean setHavePlaylist = false;
        // Restores the track info state. setHavePlaylist becomes true when the info dialog was
        // showing or a lookup was in progress, which later makes loadPlaylist receive a max age of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            setHavePlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem makes the next preparation of dialog 3 start the lookup
            // again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                setHavePlaylist = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; -1 means nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;
        // When isLoadingOrExpanding reports the manager busy, no new request is sent and the
        // playlist arrives through PlaylistManagerReceiver.
        boolean loadedPersistedPlaylist = Audio179575_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadedPersistedPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179575_track_types,
                    R.array.Audio179575_track_files);

            if (playlistExpandable) {
                // plainlyPaused selects a max age of 0 for the load; otherwise 86400000 ms is
                // used, which is 24 hours (24 × 60 × 60 × 1000).
                final boolean plainlyPaused = showingTrackInfo || setHavePlaylist;
                needRefreshAction = true;
                final long maxPlaylistAgeMilliSec = plainlyPaused ?
                        0L : 86400000L;
                loadPlaylist(maxPlaylistAgeMilliSec);
            } else {
                // A non-expandable playlist needs no service round trip. It is built here from the
                // four resource arrays with the stored modes and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179575/playlist_638277_531164_179575";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                            R.array.Audio179575_track_files,
                            R.array.Audio179575_track_titles,
                            R.array.Audio179575_track_descriptions,
                            R.array.Audio179575_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the saved state, so they are recomputed only
            // on a first launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179575_track_types,
                        R.array.Audio179575_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the indicator for an expansion that is still running.
            if (Audio179575_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Handles the result of the write-settings screen (request 50). If access was granted, a
     * complete parked request goes on to the storage permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setAsSoundWithPermission; a grant sets
     * the parked index as that sound. The parked request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Dialog 3 is an indeterminate progress dialog. Cancelling it while a lookup runs
            // cancels the task, clears the pending item and removes the dialog, so the next
            // request builds a fresh one.
            case 3:
                String message = getString(R.string.getting_track_info);
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is refilled from the stored fields each time it is shown. A missing title shows
     * track_has_no_title. Each of the artist, album, year, statistics and description sections,
     * with its heading and divider, is shown only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            String text = trackArtist;
                            textView.setText(text);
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
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            String text = trackAlbum;
                            textView.setText(text);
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
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            String text = trackYear;
                            textView.setText(text);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            String text = trackShoutcast;
                            textView.setText(text);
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
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            String text = trackDescription;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored in a posted runnable, after the dialog
                            // has laid out its text, and only when there is a description.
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
            // Dialog 3 starts a lookup for pendingItem each time it is prepared. A null item posts
            // a toast and logs an analytics error instead.
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream gets a MetadataTask on its uri when hasNewBadHtml says so;
                        // otherwise empty metadata is shown at once without a lookup.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new Audio179575ItemListener(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {
                                    audioItem.uri
                            });
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179575MetadataListener(this, audioItem));
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is folder/uri, or the bare uri when the folder is
                                // null or empty; for example, folder music and uri a.mp3 give
                                // music/a.mp3. getAssets().openFd throws for missing assets and
                                // for assets stored compressed, which lands in the catch.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // On an open failure the lookup is cleared before the error
                                    // runnable is posted, so the progress dialog cannot wait on a
                                    // task that never started.
                                    handler.post(new Audio179575ErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are looked up
                            // remotely by uri.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio179575MetadataListener(this, audioItem));
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{
                                    audioItem.uri
                            });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio179575ToastRunnable(this));
                    }
                    String v = "Error (AudioItem null)";
                    Analytics.trackEvent("Audio", "Show Track Info", v);
                }
                break;
        }
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio service once per start, with bindingStarted guarding against a second
     * request while one is pending, and binds the cache service. It then registers the three local
     * receivers if they are not registered yet and refreshes the playback area. onStop undoes
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent audioIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop clears the
        // field after unregistering, so every start registers exactly one instance.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters the receivers, drops cached views
     * so they are found again on the next start, stops the blink and collapses the refresh
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio179575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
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

        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        stopRefreshAction();
    }

    /**
     * Receives colours from the base activity. A first colour other than -1 paints the music
     * controls background. The second colour goes to applyThemeColors as its accent, where -1
     * means the accent is derived from the theme.
     */
    @Override
    protected final void applyColors(int audioAccentColor, int audioToolbarColor) {
        if (audioAccentColor != -1) {
            controlsColor = audioAccentColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(audioToolbarColor);
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date. It is
     * re-expanded when its status is EXPANDED and reloaded with the 24-hour limit when it is
     * SAVED; other statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio179575_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read from the live view only
     * while the dialog shows; otherwise no offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
    protected void onPause() {
        super.onPause();
        // Saving the list position on every pause lets refreshPlaylistView scroll back to it after
        // the activity returns or is recreated.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
