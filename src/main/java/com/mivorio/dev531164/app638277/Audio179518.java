/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound playback
 * service, with a second bound service that keeps downloaded copies. Playlist data comes from
 * resource arrays, built on the spot or handed to a background playlist manager service that
 * loads, expands and saves a JSON file and reports back by local broadcast to
 * PlaylistManagerReceiver, which swaps the shared playlist field and passes it to the playback
 * service. onStart binds both services and registers three receivers; onStop saves, unbinds and
 * unregisters, so the two must stay paired. Playback broadcasts keep the seek bar, play/pause
 * buttons and title in step, while context and options menus add track info, sharing, sound
 * setting and download actions.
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
 * The activity is its own click listener and the adapter's context-menu and item-click listener,
 * so taps on the control bar arrive in onClick and list callbacks arrive in
 * onCreateItemContextMenu and onItemClick, all reading the shared playlist and audioService
 * fields.
 */
public class Audio179518 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service broadcasts need no handling here
        }

    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across an asynchronous
     * permission prompt or settings screen; -1 in both means nothing is pending. onActivityResult
     * replays a request only when both differ from -1, and every dialog and permission outcome
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private Playlist playlist;

    /**
     * Set when the refresh animation is asked for before the options menu has produced
     * refreshMenuItem; onCreateOptionsMenu starts the animation when it finds this true. Saved and
     * restored with instance state.
     */
    private boolean startProgress;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * needs background expansion.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that has to be expanded in the background;
     * it gates the load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bind already
     * asked for, so onStart and playTrack do not bind a second time while one is in flight. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * After binding, either seeds the service with this playlist (when it has none), or adopts the
     * service's own copy (when it holds the same playlist), then runs any pending auto-play
     * request once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks on audioService allow for the binder's reference yielding no
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist fields are reconciled, so it first
            // reflects whatever the service already had loaded.
            updateSeekBar();
            // A paused service on this playlist makes the elapsed-time view blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // With no playlist in the service, this one is handed over with start position 0
                // and auto-resume off, so binding alone does not start sound.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    RecyclerView rv = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track requested by the launch intent starts only when the service is stopped,
                // or paused on another playlist; if it is playing anything or paused here, the
                // request is dropped. autoPlayTrack is reset to -1 either way so the request runs
                // at most once.
                if (autoPlayTrack >= 0) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Both icons are redrawn from the stored modes because the service may have been bound
            // after the first draw.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks audioService != null can still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean retainingInstance;

    /**
     * Once the cache service is bound it is told which file to use and then asked to load the
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179518_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect also drops any pending cache request, so nothing waits on a service
            // that is gone.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Tracks the cache binding for onStart and onStop, which bind and unbind only according to
     * this flag.
     */
    private boolean cacheBound;

    private CacheBinding pendingCacheRequest;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private String statusText;

    private SeekBar seekBar;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so a paused track shows
     * a blinking time; titleVisible holds the visibility applied on the next tick, and
     * stopTimeBlink forces the view back to visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    private static boolean firstResume = true;

    private static MivorioActivity.ActivityHelper adConsent = new MivorioActivity.ActivityHelper();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is kept and reused by showToast, so quick successive messages replace the shown
     * text instead of queueing up.
     */
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Placeholder tints until applyThemeColors runs in onCreate; updateShuffleIcon and
     * updateRepeatIcon tint active modes with accentColor and inactive ones with inactiveColor.
     */
    private int accentColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    private int controlsBackgroundColor;

    /**
     * Used as the argument to TrackLabels.getLabel when share text comes out empty.
     */
    int trackIndex = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; consumed by the service
     * connection or refreshList, whichever first has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * The trackInfo strings are the contents of the track-info dialog (id 2); setTrackInfo fills
     * them, onPrepareDialog copies them into the views, and they are saved and restored so a
     * recreated activity can show the dialog again.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being looked up; non-null means a lookup is under way. It is saved as
     * a Parcelable, and onCreate treats a restored value as a pending lookup.
     */
    AudioItem trackInfoItem;

    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel listener clear it,
     * and onSaveInstanceState reads the scroll position only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track-info dialog, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The running lookup task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream whose uri equals this value skips the network lookup in onPrepareDialog and gets
     * empty info at once; see differsFromLastBad. Saved and restored across recreation.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Cancelled and cleared in onStop, so a sync never outlives the bound cache service it reads.
     */
    private SyncCacheTask cacheSyncTask;

    private boolean autoPlayFirst;

    /**
     * Menu switches read in two places: onCreateItemContextMenu adds an entry only when its switch
     * is on, and onContextItemSelected acts on a group only when the same switch is on.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the animation helpers then fall back to startProgress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback pauses or stops; updateSeekBar starts it. A position of -1 means none
     * is known, and the text then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormatter.format(offset));
                    } else {
                        seekBar.setProgress(offset);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the title with any of album, artist and year in parentheses, then the
     * uri when the item has a URL. Example: title "Song", album "LP", no artist, year "1999" gives
     * "Song (LP, 1999)"; with only an artist it is "Song (Artist)". A missing or empty title makes
     * the text the uri alone, and the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }

                // The uri is appended only on the path with a title; the no-title branch below
                // already uses the uri as the whole text.
                if (item.hasUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String dataSource = item.uri;
                if (dataSource != null && dataSource.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file no older than maxAge
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours), or 0 from onCreate while track
     * info is showing or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.action.LOAD",
                null, this, Audio179518_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179518_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog strings from a stream metadata result. With real metadata the title becomes
     * the item title, a blank line, and the current song; the status block lists online or offline
     * (from status != 0), current and unique listeners, peak, maximum and bitrate, one per line.
     * Without metadata it holds only the item title. Artist, album and year are always cleared, so
     * onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 info) {
        String shoutcast;
        // empty is compared by identity here, so only that exact instance counts as invalid.
        if (info != null && info != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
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
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        // Unlike showTrackInfo, this leaves the progress dialog and the saved scroll position
        // untouched.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Lookup state is cleared at once on the calling thread, then the dialog swap runs on the
     * handler: the progress dialog (id 3) is removed rather than dismissed, so onCreateDialog
     * builds a fresh one for the next lookup, and the info dialog (id 2) is shown from the fields
     * setTrackInfo just wrote.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // Task is complete
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0; // reset so that ScrollView
                    // positions at top
                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEvent("Audio", "Show Track Info",
                            differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the accent; SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to both this playlist and the service's copy. When shuffling, this
     * playlist is shuffled first, and the service's copy is shuffled only when hasSameOrder
     * reports that it differs from ours, so one instance held in both fields is not shuffled
     * twice. The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, and
     * getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService == null ? null : audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The icon is updated even without a playlist or service, so the control always shows the
        // stored mode.
        updateShuffleIcon(mode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other value show the plain repeat drawable tinted inactive; ONE_TRACK swaps in
     * the repeat-one drawable with the accent; ALL_TRACKS shows the plain drawable with the
     * accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the icon and stores it under
     * REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers Back or a tap outside, where no button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the file exists at the path the service gives. SyncCacheTask calls this from its background
     * thread.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * A null uri counts as not differing, so it is treated like the last failed stream and gets no
     * lookup.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when the service holds the same playlist by isSamePlaylist, whether it is playing,
     * paused or stopped; false without a bound service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService == null || playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so
     * setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.action.SAVE", null, this,
                        Audio179518_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179518_playlist.json");
        Audio179518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, this returns without handing anything over.
        // When the service's list is not equal to ours, the index of the track actually playing is
        // found first: the service's current index is kept if it points at the service's current
        // item, otherwise the new list is searched by item, then by uri. Example: service index -1
        // while item X plays, and X sits at 5 in the new list, gives setCurrentIndex(5). An
        // invalid result leaves the new list's index alone.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int i = audioPlaylist.getCurrentIndex();
                    if (i == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The new list inherits the service's player state before it is installed, so the
                // list can show the track as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new one is
            // installed with no index fix-up.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Android M System Settings Permission

    private boolean canWriteSettings() {
        // Write-settings permission is granted per app only from Android M on; below it the check
        // always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then needs storage permission. If missing, either a rationale dialog
     * leads to the request or the request is made directly, with the sound type as request code so
     * onRequestPermissionsResult maps it back to a sound type; pending fields stay set until that
     * result arrives. If granted, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Check for write external storage permission first
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio179518.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                // Ok to return here. Request will return to
                // onRequestPermissionsResult() when complete
                return;
            }

        } else {
            // Permission already granted

            switch (type) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
                // context menu group ids and onRequestPermissionsResult.
                case 1: {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen where the user grants this package write-settings access, with
     * request code 50; onActivityResult checks the grant again and replays
     * setRingtoneWithPermission with the stored pending values. Declining or cancelling clears
     * them here instead.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE gives false. This gates the ringtone menu entry and the ringtone case in setSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means derive the accent from the text color of the toolbar theme; if that
     * theme attribute is missing, the previous accent is kept. Note that -1 is also opaque white,
     * which can never be passed as a real color here. The inactive tint is a secondary color from
     * the same theme based on the accent, or the accent itself without a theme. Play, pause, next,
     * previous and both time and title texts take the accent; shuffle and repeat take the inactive
     * tint until updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Before the menu exists there is no item to expand, so startProgress records the request and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * startProgress is cleared even without a menu item, so a stop also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the field. Without a
     * service holding this playlist, every control is reset to the no-track state and the list
     * redrawn. Otherwise the bar's maximum becomes the duration, the title is overwritten only
     * when it is unset or still says no track (so a broadcast error or now-playing text survives),
     * positions of -1 show "0:00", and the per-second updater starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // no song is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int offset = audioService.getPosition();

                if (offset != -1) {
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.format(offset));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is reattached on each call; a drag seeks the service only when it holds
            // this playlist, but the elapsed-time text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // only seek if service stores state for this
                            // playlist
                            audioService.seekTo(progress);
                        }
                        // always update UI
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist cursor moves even when nothing can play. Playback needs both an adapter item at
     * the index and a bound service: the service gets the playlist and is started with the track
     * index through startService, then either a bind is requested (the connection callback
     * refreshes the controls) or, when already bound, the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem audioItem = a == null ? null : (AudioItem)((PlaylistAdapter)a).getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(playIntent);

            // reset view reference in case service changed
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText records the text even when the view is missing, because updateSeekBar and
     * AudioServiceReceiver compare against it to decide whether a title may be replaced.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A bare playlist carrying the path, source, current modes and class name is put in the
     * manager's static slot, and the intent carries the resource array ids the manager fills it
     * from, with SAVE_AFTER_EXPANDING set. The application context is used for the intent.
     * PlaylistManagerReceiver stops the animation started here on PLAYLIST_EXPANDED or on an ERROR
     * with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // expand playlist in background
        Intent expandIntent = new Intent("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio179518_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179518/playlist_638277_531164_179518";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179518_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179518_track_files);
        expandIntent
                .putExtra(
                        "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio179518_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio179518_track_descriptions);
        expandIntent
                .putExtra(
                        "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio179518_track_types);

        expandIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179518_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the "listIndex" saved by saveListPosition. A pending auto-play runs under the same rule as
     * in the service connection: stopped, or paused on another playlist. autoPlayFirst is cleared
     * only once both playlist and service exist, so a request made earlier waits for them.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView rv = recyclerView;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio179518);
            rv.setAdapter(adapter);
        } else {
            RecyclerView rv = recyclerView;
            PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }

    }

    /**
     * The named preferences file holds the shuffle and repeat modes; list position and player
     * state go to getPreferences, which is this activity's own file.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF when the key is absent, and valueOf throws for a name that
     * matches no constant rather than returning null, so the fallback chain below is reached only
     * when getSettingsPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            String modeName = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, which refreshList
     * scrolls back to; with a playlist, its player state name and current index go in too. Called
     * from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Save state
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The blinker may have left the view invisible, so it is forced visible after stopping.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Only the three RingtoneManager types have a name; setSound, the only caller, passes one of
     * them, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone service present. Each failure shows a long toast and
     * stops. On success the item, the playlist folder and the sound type go to SetRingtoneService,
     * whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message;
            message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message;
                    message =
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // set ringtone/notification sound in background
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily cached view, cleared by nothing in onStop, unlike trackTitleView.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. The request is combined with
     * isPlayingThisPlaylist, so a service playing another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // update Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Both actions are matched and neither branch does anything; registering it lets the
     * broadcasts be received while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No callback
            } else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
                // No callback
            }
        }
    }

    /**
     * Reconciles the cache service's record of every playlist item with the files on disk and,
     * when bound, with the player's state; it runs off the UI thread and onPostExecute redraws the
     * list only if a record changed. The activity field has to be set before execute, since
     * doInBackground reads it without a null check.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio179518 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            // Nothing happens without a playlist and a bound cache service; the result is then
            // false and no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCache = CachePolicy.isCacheEnabled();
                boolean enableStreamCache = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean hasThisPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist loaded in the service, isNowPlaying is tested against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying =
                            hasThisPlaylist ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying =
                                    item.matches(nowPlaying);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // disabled or its file has gone missing.
                                    if (!(enableCache && activity.cacheFileExists(cacheInfo.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes a cached record if caching is on
                                    // and the file exists; otherwise it is reset to NONE. Either
                                    // way the list needs a redraw.
                                    if (enableCache && activity.cacheFileExists(cacheInfo.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState status = cacheInfo.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream.
                                if (enableStreamCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item that is no
                                    // longer the current one is turned into STOPPED.
                                    if (!hasThisPlaylist
                                            || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // The current item's record always takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it as is and skips marking a change.
                            if (hasThisPlaylist && isNowPlaying) {
                                // Set status of active audio item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                cacheUpdated = true;
                            }
                        }
                    }

                } else {
                    // Without a playback service only the file checks run; the continue statements
                    // skip the change flag when a record needed no update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    if (!(enableCache && activity.cacheFileExists(cacheInfo.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.cacheFileExists(cacheInfo.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Keeps the controls in step with the playback service. Every broadcast is ignored while the
     * service holds another playlist, and also while no service is bound, because
     * isPlayingThisPlaylist is then false.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return; // ignore events from audio service from another
                // playlist
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a STATE extra naming a PlayerState constant; valueOf
                // throws on a missing or unknown name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the service's now-playing text, the pause button and a zero
                    // position before the first position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets position and buttons, and blanks the title unless it already
                    // reads no track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updateSeekBar, which also sets the maximum to the new
                    // duration and starts the per-second updater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused starts the blinker, which stopTimeBlink ends on the next Preparing,
                    // Stopped or Playing broadcast.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar field is null, which is the case
                // after onStop until updateSeekBar runs again.
                if (seekBar != null) {
                    int offset = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.format(offset));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text shows no track. A non-empty text from a stopped service becomes
                // blank unless the title already reads no track; e.g. stopped with title "Song A"
                // and new text "Song B" gives a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
                // no action
            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                // A broadcast error without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A custom value of -1 keeps the control bar's current background; the color is passed on to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int custom, int color) {
        if (custom != -1) {
            controlsBackgroundColor = custom;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * The group id says which action an entry is (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back with getItemId. Without a valid index no entry is added; a null item gets a generic
     * header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone service, matching the refusal in setSound.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored so playTrack never gets one from the adapter.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventLabel = getEventName();
        String nameKey = getString(R.string.Audio179518_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio179518");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179518_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adConsent.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Load ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, it resumes at the storage-permission step;
     * if not, the pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // WRITE_SETTINGS permission activity has returned
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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

    // Implementation of OnClickListener.onClick()
    @Override
    public void onClick(View view) {
        // Dispatches the control bar by view id. Play, pause and stop need a bound service and
        // otherwise do nothing. Previous and next go to the service when it holds this playlist;
        // otherwise they only move this playlist's cursor and redraw the list. Shuffle toggles
        // between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again,
        // each with a toast.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at this playlist's current index, or at 0 when there is no
                // playlist.
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventLabel = getEventName();
                String nameKey = getString(R.string.Audio179518_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio179518");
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
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Switch to shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    // Switch to repeat current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    // Switch to repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                    // Switch to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as set up in
     * onCreateItemContextMenu. Groups 1 to 3 first need write-settings access and then storage
     * permission; group 6 starts the track-info lookup. A case that breaks out without acting
     * still reaches the return true at the end, so the event counts as handled; only unknown
     * groups and an index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent shareIntent = null;
                boolean needRefresh = false;
                switch (group) {
                    case 1: {
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String listeningTo = buildListeningText(audioItem);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                TrackLabels.getLabel(this, trackIndex));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Group 11 downloads a track and plays it when done. A play PendingIntent
                    // carries the index, playlist id, manager prefix, title and a nested
                    // PendingIntent that reloads the playlist file, so the playback service can
                    // rebuild the playlist if this activity is gone.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent takes a fresh request code from IdGenerator,
                                // so the system does not match it against an earlier one with the
                                // same intent and hand back the old extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio179518_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio179518_PlaylistManager.createLoadIntent(this,
                                        "Audio179518_playlist.json");
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with AUTOPLAY and
                                // the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // queue the download
                                    Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                String eventLabel = getEventName();
                                String nameKey = getString(R.string.Audio179518_activity_title);

                                Analytics.trackEvent("Audio", "Play", "Audio179518");
                                return true;
                            }
                        }
                        break;
                    }
                    // Group 12 downloads without playing, by direct call when bound or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                // queue the download
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling a download needs the bound cache service; without it the event
                    // falls through unhandled.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // stop download immediately
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(index);
                        String eventLabel = getEventName();
                        String nameKey = getString(R.string.Audio179518_activity_title);

                        Analytics.trackEvent("Audio", "Play", "Audio179518");
                        return true;
                    }
                    // Pause and stop (groups 16 and 17) act only when the chosen row is the
                    // current track of the playlist the service holds.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // context menu index is current track in playlist - pause
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // context menu index is current track in playlist - stop
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    }
                    // Group 18 resets the saved progress of the item to 0; for the current track
                    // of this playlist it also seeks the player to 0. The list is redrawn so the
                    // cleared progress shows.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                // context menu index is current track in playlist - stop download
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .updateProgress(playlist.getUri(index), 0);
                                }
                                needRefresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService
                                        .updateProgress(playlist.getUri(index), 0);
                                needRefresh = true;
                            }

                            if (needRefresh) {
                                // force refresh of list
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Group 19 deletes the cached copy, by direct call when bound or through a
                    // DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                // delete queued
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item must be stored before showDialog(3), because onPrepareDialog reads
                    // trackInfoItem to decide which lookup to start.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the control bar stub is inflated before buttons are wired, the list is set up
     * before any refreshList, saved dialog state is restored before choosing the load age, and the
     * playlist is obtained last. If the manager is already loading or expanding, its broadcast
     * will deliver the playlist; an expandable playlist is loaded from the saved file; anything
     * else is built straight from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179518_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking one here.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item counts as a pending lookup even when the dialog was not yet
            // showing.
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (Audio179518_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a first start both fields take the expandability check; after recreation the
                // saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179518_track_types,
                        R.array.Audio179518_track_files);
            }
            if (Audio179518_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179518_track_types, R.array.Audio179518_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to 24 hours old (86400000 ms) is accepted, but with track info
                // on screen or pending an age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // expand immediately into UI
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179518/playlist_638277_531164_179518";
                Playlist.PlaylistExpander expanded = expander
                        .fromResources(this,
                                R.array.Audio179518_track_files,
                                R.array.Audio179518_track_titles,
                                R.array.Audio179518_track_descriptions,
                                R.array.Audio179518_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // Remember original screen orientation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
     * removes the dialog so the next one is built fresh. Dialog 2 inflates the info layout into
     * trackInfoView, which onPrepareDialog fills each time it is shown; OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            }
            case 2: {
                final LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item, when enabled, is pinned to the action bar with its own icon. The refresh
     * item is kept only when needRefreshAction is set, and a start of the refresh animation
     * deferred by startProgress is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * A running lookup is cancelled and the service reference dropped; the binding itself is
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the list position before re-expanding so refreshList scrolls back to it. The
     * shuffle entries leave handled false, so after applying the mode the item is still offered to
     * the superclass; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                String eventLabel = getEventName();
                String nameKey = getString(R.string.Audio179518_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio179518");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text and the current item's URL,
                // else from this playlist's current item, else from the track label fallback.
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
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
        // The list position is saved on every pause, so refreshList can restore it after any
        // restart.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored strings into the views, hiding each optional section (artist,
     * album, year, server status, description) together with its heading and divider when its text
     * is empty. Dialog 3 starts the lookup for trackInfoItem, which onContextItemSelected or a
     * restored state has set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);
                }

                // Update artist info
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update album info
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update year info
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update Shoutcast metadata
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update description info
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // scrollTo is clamped to the content height, which is only known after
                        // layout, so the saved position is applied in a posted runnable; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Adjust scroll position after layout completes
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem thisItem = trackInfoItem;
            if (thisItem != null) {
                // Live streams use a metadata query on their uri, unless the uri equals
                // lastBadHtml, in which case empty info is shown at once without a query.
                if (thisItem.type.isLiveStream()) {
                    if (differsFromLastBad(thisItem.uri)) {
                        trackInfoItem = thisItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio179518ItemListener(this, thisItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { thisItem.uri });
                    } else {
                        // just show last bad info again
                        showTrackInfo(thisItem, TrackMetadata2.empty());
                    }
                    return;
                }

                // Get track metadata from the audio file
                trackInfoItem = thisItem;

                // Bundled assets are read from the playlist folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3", while a null or empty folder opens "a.mp3". If the asset
                // cannot be opened, the lookup state is cleared and an error runnable is posted.
                if (thisItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179518MetadataListener(this, thisItem));
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFilename = thisItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio179518ErrorRunnable(this, thisItem));
                        }
                        return;
                    }
                }

                // Any other item is looked up by its uri with a remote info task.
                RemoteInfoTask fileInfoTask = new RemoteInfoTask(new Audio179518MetadataListener(this, thisItem));
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { thisItem.uri });
                return;
            }
            // With no item the progress dialog is removed and a toast tells why, which covers a
            // recreated activity whose item was lost.
            if (handler != null) {
                handler.post(new Audio179518ToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Each time the menu is about to show, the submenu entries matching the stored shuffle and
     * repeat modes are checked; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                menuItem =
                        sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setRingtoneWithPermission. A grant sets the sound
     * for the pending track; a denial, or an empty result array from an interrupted request, does
     * nothing. The pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // WRITE_EXTERNAL_STORAGE permission response
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // WRITE_EXTERNAL_STORAGE permission response
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // WRITE_EXTERNAL_STORAGE permission response
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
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
        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, SAVED
        // reloads a file up to 24 hours old, and any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio179518_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate treats it as pending and reopens it after
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once per start cycle; the START action and player type
        // tell it how it is being started.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent =
                    new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Run without waiting for the bind, so the controls show the no-track state until the
        // connection callback refreshes them.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable
                && !Audio179518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only if the connection had completed; bindRequested is
        // reset alongside.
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both view references are dropped because updateSeekBar and setTrackTitle look them up
        // again after the next start.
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
     * Receives the playlist manager's results. On load or expand, the manager's static playlist
     * replaces the field, takes the stored modes and is passed to the service through
     * syncServicePlaylist; NOT_LOADED falls back to expanding from resources; an ERROR stops the
     * refresh animation only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old playlist is worked out before the field is
                // replaced; a service with no playlist counts as yes, so it gets the new one
                // below.
                boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179518_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried, so the controls
                    // and the playlist agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back at once through the manager's static slot.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the seek bar and blinking time are refreshed as in the
                    // service connection callback.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load; the expanded playlist is not saved here because the
                // expand request already asked the manager to save after expanding.
                boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio179518_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager provided no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            } else if ("com.mivorio.dev531164.app638277.Audio179518.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; a missing extra is skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
