/*
 * Drives an audio playlist screen. It builds the playlist from resource arrays, or loads and
 * expands it through Audio179578_PlaylistManager, shows it in a RecyclerView, and controls
 * playback by sending play, pause, stop, next and previous intents to a bound AudioService. A
 * second bound service, AudioCacheService, handles downloads, cached copies and rewinds.
 * CacheSyncTask holds the logic that reconciles each item's cache state with the files on disk and
 * the player's state. Results come back as local broadcasts: PlaylistManagerReceiver swaps in
 * loaded or expanded playlists, and AudioServiceReceiver updates the seek bar, times, title and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the screen's playlist and the service's playlist.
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
 * Listens for clicks on the player controls and implements the adapter's two listener interfaces,
 * so the list's long-press menu and row taps come back here. The overridden hooks below supply the
 * title, ads, colors and menus to the MivorioActivity base class.
 */
public class Audio179578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and fillTrackInfoDialog applies it with a posted
     * scrollTo. It is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private static final String EXTENSION = ".json";
    /**
     * File name given to the playlist manager for loading, expanding and saving; the concatenation
     * yields Audio179578_playlist.json.
     */
    private static final String PLAYLIST_FILENAME = "Audio179578_playlist" + EXTENSION;
    private static final String PLAYLIST_KEY_PREFIX = "Audio179578/playlist_";
    /**
     * Path given to every PlaylistExpander this screen builds, both from resources in onCreate and
     * as the shell in expandPlaylist; the concatenation yields
     * Audio179578/playlist_638277_531164_179578.
     */
    private static final String PLAYLIST_KEY_ID = PLAYLIST_KEY_PREFIX + "638277_" + "531164" + "_" + "179578";

    /**
     * Key that holds a RepeatMode enum name in the getPrefs file; setRepeatMode writes it and
     * getRepeatMode reads it back on every call.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares it; shouldShowAds asks it whether ads are
     * enabled, passing "none".
     */
    private static MivorioActivity.ActivityHelper adController = new MivorioActivity.ActivityHelper();

    // Bundle keys
    private final static String TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing and its scroll view exists. onCreate
     * reads it with a default of 0, so a bundle without the key reopens the dialog at the top.
     */
    private final static String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";

    // Shared Preferences Keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Set Ringtone Request Codes
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. The three storage codes above double as
     * the pending sound action, so this one must differ from them for onActivityResult to
     * recognize its own result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. The progress dialog is shown first and onPrepareDialog starts
     * the metadata lookup for it; showTrackInfo then removes it and shows the info dialog in its
     * place.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
     * them; a null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist this screen shows. onCreate builds it when the tracks need no expanding. It can
     * be replaced by the service's own instance in onServiceConnected, or by the manager's
     * instance when a load or expand broadcast arrives. Until one of these happens it stays null,
     * and the handlers check for that.
     */
    private Playlist playlist;
    /**
     * Index passed to TrackLabels.getLabel when a share description comes out empty; it starts at
     * -1.
     */
    int playingIndex = -1;
    /**
     * The running cache reconciliation task, if any; onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;

    /**
     * Cleared when the cache service disconnects, together with the connection it belongs to.
     */
    private CacheBinding pendingRequest;


    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBindPending is set just before
     * bindService, so onStart does not bind again while a bind is under way. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection and cleared in onStop or on disconnect; onStart binds only while it
     * is false.
     */
    private boolean cacheServiceBound;
    /**
     * The sound action (one of the storage request codes) and the track waiting on a storage
     * permission or a write-settings grant. -1 in both means nothing is pending, and every grant,
     * refusal or cancel resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, and -1 means none.
     * onServiceConnected and refreshList each consume it once they have both a playlist and a
     * service, setting it back to -1, so one creation of the activity auto-plays a requested track
     * at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;


    private Toast toast = null;
    /**
     * Starting values for the player colors. applyThemeColors replaces them; when it gets -1 and
     * finds no toolbar theme, the primary color keeps this value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Switches for the long-press menu. onCreateItemContextMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the same switch again before acting. Only sharing
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Whether the track resources must be expanded through the playlist manager. It decides
     * whether onCreate loads or builds directly, whether onRestart reloads, and whether onStop
     * saves. It survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and survives recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it through showRefreshing.
     */
    private boolean startProgressWhenReady;

    /**
     * True from the moment showTrackInfo decides to show the dialog until its OK button or a
     * cancel clears it; fillTrackInfoDialog and onSaveInstanceState act only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. A non-null value saved in the bundle marks a
     * lookup in progress; onCreate then uses a maximum playlist age of 0, and onPrepareDialog
     * starts the lookup for it.
     */
    AudioItem trackInfoItem;
    /**
     * Texts for the track info dialog's sections. They are saved and restored under the bundle
     * keys above and shown by fillTrackInfoDialog, which hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The metadata lookup in progress. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Compared with an item's uri in isNewBadHtml and saved under LastBad7Html; volatile, so a
     * write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog for the track info dialog, then filled by
     * fillTrackInfoDialog and read for its scroll position in onSaveInstanceState.
     */
    private View trackInfoView;


    private ImageButton playButton;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; if the view is missing the field
     * stays null and the next call tries again.
     */
    private ImageButton pauseButton;

    /**
     * Cached title view. playTrack and onStop set it to null so the next setTrackTitle finds it
     * again, and updateSeekBar treats null as a reason to refresh the title.
     */
    private TextView trackTitleView;
    private int controlsBackgroundColor;

    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the bound AudioService. On connect it reconciles the screen's playlist with the
     * service's one and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. get() can return null, which is why
            // the rest of this method checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title from the service right away, before any
            // playlist reconciliation.
            updateSeekBar();

            // If the service is paused on this screen's playlist, the current-time view starts
            // blinking again so the paused state shows after reconnecting.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted when it is the same playlist, or left
                // alone when it is a different one. Only when the service has no playlist, or an
                // empty one, does this screen hand over its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // We are viewing the same playlist that is playing now, so show its current position.
                        playlist = servicePlaylist;
                        // startPosition and the auto-resume flag are cleared on every handoff.
                        // This keeps the service from restarting at a different track or rewinding
                        // the current one because the playlist was reassigned.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance, so its rows read the
                        // current index from the service's copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so this screen's playlist becomes its
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play runs only if the service is stopped, or paused on another playlist.
                // For example, with autoPlayTrack 2 and a stopped service, track 2 plays; if the
                // service is playing anything, or paused on this playlist, nothing starts. The
                // request is cleared in every case.
                if (autoPlayTrack >= 0)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, whatever state the service's
            // playlist is in.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so code
            // that checks audioService for null can still reach the disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService used for downloads, deletes, rewinds and cached-file
     * checks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179578_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The pending request belonged to the lost connection, so it is dropped together with
            // it.
            pendingRequest = null;
        }
    };

    /**
     * Alternates the current-time view between visible and invisible to mark a paused player;
     * stopBlinking stops it and makes the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service is playing. Each run
     * schedules the next only if the service still reports playing, so the loop ends on its own,
     * and updateSeekBar starts it again. It also ends when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();

            // getPosition returns -1 when there is no position. In that case the bar gets -1,
            // which ProgressBar clamps to its minimum, and the text shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * True only when the cache service is bound, the path is non-empty and the path resolved by
     * the cache service exists on disk. For example, an empty path returns false without touching
     * the file system.
     */
    private boolean cacheFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Builds share text from an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the uri when hasUrl is true. The
     * result is always the listening_to resource formatted with that text, so it is returned even
     * when the description part is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);


                trackDescription = title;

                // The parentheses appear only when at least one of artist, album or year is
                // present, and commas go only between the parts that are present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackDescription += " (";

                    if (hasArtist)
                    {
                        trackDescription += artist;

                        if (hasAlbum)
                        {
                            trackDescription += ", ";
                            trackDescription += album;
                        }

                        if (hasYear)
                        {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackDescription += album;

                        if (hasYear)
                        {
                            trackDescription += ", ";
                            trackDescription += year;
                        }

                    }
                    else if (hasYear)
                    {
                        trackDescription += year;
                    }

                    // Closing paren
                    trackDescription += ")";
                }

                // Within the titled branch, the uri is added only when the item reports hasUrl.
                if (audioItem.hasUrl())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;

                if (url != null && url.length() > 0)
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
     * MAX_AGE_MILLISECS limit. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.LOAD", null,
                this, Audio179578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup()
    {
        // Both fields are cleared together. onSaveInstanceState saves trackInfoItem only when it
        // is non-null, so once the lookup has ended a recreation does not start it again.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll()
    {
        // Zero puts the dialog's scroll view at the top the next time fillTrackInfoDialog runs.
        trackInfoScrollY = 0;
    }

    /**
     * Shows the info dialog for an item with any metadata found. The lookup state is cleared at
     * once, and the dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
    {
        // Clearing the task before posting means a cancel of the progress dialog in the meantime
        // finds trackInfoTask null and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new instance and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The check against the shared empty instance compares identity. A lookup that
                    // found nothing, including the live-stream path in onPrepareDialog that passes
                    // empty() directly, gets only the item title.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {

                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // For example, the title "Radio" with the song title "Tune" becomes
                            // "Radio", a blank line, then "Tune", using the platform line
                            // separator.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from its own string resource.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                                + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so fillTrackInfoDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog calls
                    // fillTrackInfoDialog, which does nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label is chosen by whether the uri differs from lastBadHtml.
                    String infoStatus = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", infoStatus);
                }
            });
        }
    }

    /**
     * Draws the shuffle button for a mode: the shuffle icon in the secondary color for SEQUENTIAL,
     * the primary tint for SHUFFLE, and the secondary tint for any other value. It does nothing
     * when the view is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE keeps whatever icon the button already shows and only changes its tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode, and shows the toast when the message is non-empty. The
     * options-menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessageIsOn)
    {

        if (playlist != null)
        {
            // Choosing SHUFFLE reshuffles the local playlist each time, even if it was already
            // shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when this screen has no playlist, or
                // when the two orders differ. When the service already holds this same shuffled
                // order, for example after adopting it, it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // commit writes the file before returning; getShuffleMode reads this key back on
                // every call, so the stored value drives later clicks and menu checks.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessageIsOn != null && toastMessageIsOn.length() > 0)
            showToast(toastMessageIsOn);
    }

    /**
     * Draws the repeat button for a mode: the repeat icon with the secondary color for OFF, the
     * repeat-one icon with the primary color for ONE_TRACK, the repeat icon with the primary color
     * for ALL_TRACKS, and the secondary color for any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, then to this screen's playlist, redraws the indicator,
     * stores the mode, and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener, so callers clear their pending state in both
     * places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the two buttons. Pause shows only when the service is playing this
     * screen's playlist; for example, while it plays another playlist the play button is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if( pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if( showPause )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts a set-as-sound action for a track, making sure the storage permission is granted
     * first. The request code and track are stored so onRequestPermissionsResult can finish the
     * action with the same request code after the system prompt.
     */
    private void requestSetAsSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // With the permission missing, the method asks for it, after an explanation dialog when
        // the system says one is needed; setAsSound then runs later, in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested once they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio179578.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // pendingRequestCode and pendingTrackIndex hold the values
                                        // needed to proceed.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending values, so a
                                        // later permission result does not act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // pendingRequestCode and pendingTrackIndex hold the values
                // needed to proceed.
            }
        }
        else
        {
            // Permission has already been granted, proceed.
            switch (requestCode)
            {
                // Each storage request code maps to its RingtoneManager sound type; any other code
                // does nothing apart from clearing the pending values.
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Get rid of these values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected. When the service holds a different playlist, the method returns without handing
     * anything over.
     */
    private void syncServicePlaylist(Playlist syncPlaylist)
    {
        if (audioService != null && syncPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before comparing playlists. The comparisons below keep no state, so it has
                // nothing to prepare.
                Playlist.prepare();

                // When the service's playlist equals this screen's one, the index search is
                // skipped; only the player state is copied and the playlist handed over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The early return also skips the setPlaylist call below, so a service playing
                    // a different playlist keeps it.
                    if (!servicePlaylist.isSamePlaylist(syncPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only while the item at that index is the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new playlist, first as an item and then by its uri.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        // The service index no longer points at the playing track, so look it up in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            serviceIndex = syncPlaylist.indexOf(current);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = syncPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // For example, if the current item now sits at index 6 of the new playlist, 6
                    // becomes its current index. A result of -1, or any index out of range, leaves
                    // the new playlist's current index as it was.
                    if (syncPlaylist.isValidIndex(serviceIndex))
                    {
                        syncPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new playlist takes over the service's player state, so screens that read
                // playerState see the same state as before the swap.
                syncPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists and a playlist is given. A service without a
            // playlist gets the new one directly.
            audioService.setPlaylist(syncPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows a short toast, reusing one Toast instance so a new message replaces the text of the
     * previous one. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then opens the system screen that lets this package write settings. The
     * result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the stored
     * sound action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this package, so the settings screen opens on
                                // this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                // pendingRequestCode and pendingTrackIndex hold the values
                                // needed to proceed.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up lazily and sets its text; it does nothing when the layout has no
     * total-time view.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Colors the player controls. -1 means use the text color of the toolbar theme as the primary
     * color. The secondary color is derived from the primary one when a toolbar theme exists, and
     * equals it otherwise.
     */
    private void applyThemeColors(int playerColor)
    {
        // When no toolbar theme resolves, primaryColor keeps whatever value it already had.
        if (playerColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // Take the primary color from the toolbar theme and use it as the player's
                // primary color.
                playerColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = playerColor;
            }
        }
        else
        {
            primaryColor = playerColor;
        }

        // The secondary color starts as a copy of the primary one, so without a toolbar theme the
        // indicators and controls share one color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // The primary color goes on the transport buttons, the title and both time views; only the
        // shuffle and repeat indicators get the secondary color, and updateShuffleIndicator and
        // updateRepeatIndicator recolor them later according to the mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the preconditions for making a track a system sound, then hands the work to
     * SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
     * shows a long toast: no mounted external storage, no playlist, an invalid index or null item,
     * a live stream, or a ringtone request on a device without a phone radio.
     */
    private void setAsSound(int trackIndex, int type)
    {
        final String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem audioItem;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {

                    // Live streams are refused before anything starts; getSoundTypeName names the
                    // sound type in the message.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isCellPhone gates only the ringtone type; notification and alarm sounds
                    // still go ahead on devices without a phone radio.
                    if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is sent along with the item, so the service can find where the
                    // track lives.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays a track in this screen's playlist through the service. Without an adapter item, or
     * without a connected service, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex)
    {
        // Set the current index in the playlist. It may already be there, but it
        // shouldn't hurt to set it again.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, not the playlist, so a row that is not currently
        // backed by the adapter plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null)
        {
            // As with every handoff in this class, startPosition and auto-resume are cleared along
            // with setPlaylist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio179578.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces setTrackTitle and updateSeekBar to look the title view up again after this
            // play request.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is also used to bind.
            // updateSeekBar then runs from onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title survives
     * recreation through the bundle.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int titleId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleId);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist and to save it
     * afterwards. A PLAYLIST_EXPANDED or ERROR broadcast later ends the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179578_PlaylistManager.class);

        // The manager is given a shell playlist carrying this screen's path, the AUTOMATIC source,
        // the stored modes and the class name before the service starts. The tracks themselves
        // come from the four resource arrays named in the extras.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio179578.this);
        playlistBuilder.path = PLAYLIST_KEY_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio179578_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179578_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179578_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179578_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179578_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress spinner
        showRefreshing();
    }

    /**
     * Binds the list to the current playlist, scrolls it back to the saved position, then runs any
     * pending auto-play once both a playlist and a service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this screen as both listeners and the row
        // layout; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ContextMenuListener) this,
                    (PlaylistAdapter.ItemClickListener) this, playlist,
                    R.layout.audio_list_row_audio179578));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses a file private to this activity, separate from the getPrefs file
        // that holds the shuffle and repeat modes.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null)
        {
            int listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Same rule as in onServiceConnected: the requested track plays only if the service is
            // stopped, or paused on another playlist, and the request is then cleared.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending means an early return, which leaves autoPlayPending untouched.
                if (!autoPlayPending)
                {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the per-activity file used
     * for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * Sets the bar to 0 and the current time to 0:00, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws
     * IllegalArgumentException for a name that matches no mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String savedMode = settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }

        // These fallbacks apply only when no preferences object is available; otherwise the stored
        // name, or the OFF default, always yields a mode.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. The fallbacks to the
     * playlist or the service apply only when no preferences object exists, and an unknown stored
     * name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String savedMode = settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the per-activity preferences, together with the
     * playlist's player state and current index. It is called from onPause and before a refresh,
     * so refreshList can scroll back.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION, for example with an empty list, is stored as 0.
        int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleItem == RecyclerView.NO_POSITION)
        {
            visibleItem = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", visibleItem);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen, as
     * judged by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * From Android M on, writing system settings needs the user's grant, which
     * Settings.System.canWrite reports; older versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isCellPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show the spinner. If the menu does not exist yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        startProgressWhenReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always drops a remembered request.
     */
    private void hideRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this screen's playlist, the controls are enabled and seeking is wired up; otherwise
     * the controls are reset to their no_track, zero-time state and the list is redrawn.
     */
    private void updateSeekBar()
    {
        // The bar is looked up every time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && (isPlayingThisPlaylist()))
        {
            seekBar.setEnabled(true);

            final int position;

            // Without a track the bar is still enabled but sits at 0, and the times and title are
            // left as they are.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no title has been set, or the title shows no_track.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows 0:00 as the total time.
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress loop; it stops by itself when playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every call. Only changes made by the user are
            // handled, and they seek the service only while it plays this playlist, although the
            // time text follows the bar in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {

                    if (!fromUser || audioService == null)
                    {
                        return;
                    }

                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // The bar is disabled, the title shows no_track, blinking stops, and the list is
            // redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file. The playlist is
     * handed over through the manager's static setter before the service starts, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.action.SAVE",
                null, Audio179578.this, Audio179578_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio179578_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it stops the blinker
     * and leaves the view visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 for the container color keeps the controls' background as it is; the toolbar color goes
     * to applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int containerBackgroundColor, int toolbarThemeColor)
    {
        if (containerBackgroundColor != -1)
        {
            controlsBackgroundColor = containerBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(toolbarThemeColor);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * is the row position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows whose position is not valid in the playlist get an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                // We have a track, so set this to show at the top of the context menu
                menu.setHeaderTitle(audioItem.title);

                // Track information is the first item, since it applies to all types
                menu.add(
                        6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the sound options that are enabled
            if (ringtoneEnabled && isCellPhone())
            {
                // The ringtone entry also requires a phone radio, matching the check in
                // setAsSound.
                menu.add(
                        1,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(
                        2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(
                        3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Row taps play that row's track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        // Analytics
        getEventName();
        getString(R.string.Audio179578_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179578");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179578_activity_title);
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }



    /**
     * Loads the base class's ads, then a content ad into contentAdLayout.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Handles the return from the write-settings screen. A grant resumes the stored sound action
     * through requestSetAsSound, which may still ask for the storage permission; a refusal clears
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // The result code is not consulted; canWriteSettings reports the actual grant.
                if (canWriteSettings())
                {
                    // If the user granted access, proceed now.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // If the user did not grant access, just forget
                    // about the pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control clicks. Play, pause and stop go to the service as intents;
     * previous and next go to the service only while it plays this playlist, and otherwise just
     * move this playlist's cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int viewId = v.getId();

        // Play hands this screen's playlist to the service and resumes at its current index, or at
        // index 0 when there is no playlist.
        if (viewId == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio179578.this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);


            startService(playIntent);

            // Analytics
            getEventName();
            getString(R.string.Audio179578_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179578");
        }
        else if (viewId == R.id.pause)
        {
            if (audioService == null)
                return;

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    Audio179578.this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (viewId == R.id.stop)
        {
            if (audioService == null)
                return;

            // Regardless of state, just stop
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio179578.this, audioService.getClass());
            startService(stopIntent);
        }
        else if (viewId == R.id.prev)
        {
            // While another playlist plays, or no service is connected, previous only moves the
            // local cursor, and the list is redrawn to show it.
            if (isPlayingThisPlaylist() )
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio179578.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio179578.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Audio179578.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio179578.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle flips between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();

            if( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentMode = getRepeatMode();

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            switch( currentMode )
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Runs the long-press action named by the item's group id on the row given by its item id.
     * Menu items without a position, and unknown groups, go to the base class; every known group
     * returns true, even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        boolean played = false;

        switch (groupId)
        {
            // Groups 1 to 3 need the write-settings grant first; requestWriteSettings stores the
            // action and resumes it in onActivityResult, and requestSetAsSound then checks the
            // storage permission.
            case 1:
            {
                // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSetAsSound(REQUEST_WRITE_STORAGE_RINGTONE, position);
                    else
                        requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, position);
                }
                break;
            }
            case 2:
            {
                // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSetAsSound(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                    else
                        requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                }
                break;
            }
            case 3:
            {
                // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSetAsSound(REQUEST_WRITE_STORAGE_ALARM, position);
                    else
                        requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, position);
                }
                break;
            }
            // Share builds the same listening_to text as describeItem and sends it as plain text.
            case 4:
            {
                // Share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String trackDescription = describeItem(audioItem);
                            // An empty description falls back to the label for playingIndex.
                            if (trackDescription.length() == 0)
                            {
                                // Use the playing index label instead
                                trackDescription = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, playingIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(Audio179578.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio179578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // trackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Download-then-play: the cache service gets a PendingIntent that starts AudioService
            // playing this row once the download completes, with the playlist id, the manager's
            // action prefix, the title, and a nested PendingIntent that reloads the playlist file.
            case 11:
            {
                // Download the track, then play it once it is available
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator; a
                        // PendingIntent with the same request code and an equal intent would be
                        // reused instead of created.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179578_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio179578_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE keeps the cache service from changing the intent's extras
                        // when it fires it.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY set starts it, carrying the same
                        // PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        played = true;
                    }
                }
                break;
            }
            // Download only: the same path without a play intent, and AUTOPLAY false when the
            // service has to be started.
            case 12:
            {
                // Download the track without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row and count as a play for analytics.
            case 14:
            case 15:
            {
                playTrack(position);
                played = true;
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
            {
                // Pause
                boolean current = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (current)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio179578.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17:
            {
                // Stop
                boolean current = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (current)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio179578.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Rewind seeks the service to 0 when the row is the current track of the playing
            // playlist; in every case where the cache service is bound, that item's stored
            // progress is also set to 0. The list is redrawn if either happened.
            case 18:
            {
                // Rewind
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case 19:
            {
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play actions, groups 11, 14 and 15, send the Play analytics event.
        if (played)
        {
            // Analytics
            getEventName();
            getString(R.string.Audio179578_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179578");
        }

        return true;

    }

    /**
     * Sets up the screen in order: it inflates the controls, attaches the click listeners and the
     * list, restores the saved state, reads any auto-play request, and then either starts a
     * playlist load or builds the playlist at once. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179578_activity_title);

        // The controls must be inflated from the stub before the findViewById calls below can find
        // the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id rather than giving it a new one, so its child
            // ids are found with findViewById below.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The list is given a fixed size and a vertical LinearLayoutManager, which
        // saveListPosition and refreshList use to read and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Marks that a metadata lookup was in progress when the state was saved.
        boolean waitingForTrackInfo = false;         // Was waiting for track info when the state was saved

        // Managed dialogs are re-created when the activity is re-created, so the track info texts
        // and the pending item are restored here. onPrepareDialog can then refill the info dialog,
        // or restart the lookup for the progress dialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_KEY);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is the index to play once the service and the playlist are ready; -1 when
        // absent.
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not loading or expanding, this screen starts the work itself;
        // otherwise the result is expected as a broadcast to the receivers registered in onStart.
        if (!Audio179578_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179578_track_types,
                    R.array.Audio179578_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A maximum age of 0 is passed when a track info dialog was open or awaited;
                // otherwise 86400000 milliseconds, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliSecs = (showingTrackInfo
                        || waitingForTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays with the stored modes, and shown right away.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio179578.this);
                playlistBuilder.path = PLAYLIST_KEY_ID;
                playlistBuilder = playlistBuilder.fromResources(Audio179578.this,
                        R.array.Audio179578_track_files,
                        R.array.Audio179578_track_titles,
                        R.array.Audio179578_track_descriptions,
                        R.array.Audio179578_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179578_track_types,
                        R.array.Audio179578_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the spinner; the menu replays it if it does not
            // exist yet.
            if (Audio179578_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The display's rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's colors.
        applyThemeColors(-1);
    }

    /**
     * Fills the track info dialog from the trackInfo fields. Each section's heading, line and text
     * are shown only when its text is non-empty. It runs only while showingTrackInfo is set and
     * the dialog view exists.
     */
    private void fillTrackInfoDialog()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            // Title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title shows the track_has_no_title text instead of hiding the
                // row.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // Artist
            View separator = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Artist, album, year, shoutcast and description each follow the same rule: visible
            // with the text when it is non-empty, otherwise all three views are gone.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Album
            separator = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Year
            separator = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Shoutcast
            separator = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Description
            separator = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is restored only when a description is shown, and it is
                    // posted so it runs after the view has been laid out and has a height to
                    // scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                // Group heading
                if (separator != null) separator.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK button and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView, so fillTrackInfoDialog and
                // onSaveInstanceState work on the view that belongs to this dialog instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // When no task is running, cancelling leaves trackInfoItem as it is; the
                        // dialog's own cancel still closes it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar with its icon, or
     * removed; the refresh item is kept only when needRefreshAction is set, and a remembered
     * spinner request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set to null whenever the refresh item is removed, so showRefreshing
        // and hideRefreshing then only remember or clear the request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu produces the result that is returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any lookup in progress and releases the item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy()
    {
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
     * Handles the options menu. Shuffle choices, and repeat choices made without a playlist,
     * report unhandled, so the base class's onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Going to the current track always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio179578.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshList can scroll back once
                // the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                // Analytics
                getEventName();
                getString(R.string.Audio179578_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179578");

                // Analytics page view
                Analytics.trackEvent("Audio", "Refresh", null);

                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }
            case R.id.stop:
            {
                if (audioService == null)
                    break;

                // Regardless of state, just stop
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio179578.this, audioService.getClass());
                startService(stopIntent);

                break;
            }
            case R.id.share:
            {
                String trackDescription = "";
                // Share prefers the service's now-playing text plus the current item's uri; with
                // no track it describes this playlist's current item; an empty result falls back
                // to the label for playingIndex.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (trackDescription.length() > 0)
                        {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        trackDescription = describeItem(playlist.getCurrentItem());
                    }
                }

                // If either method returned an empty description, use the
                // playing index label instead
                if (trackDescription.length() == 0)
                {
                    String description = TrackLabels.getLabel(this,
                            playingIndex);

                    trackDescription = getString(R.string.listening_to, description);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                break;
            }
            default:
            {
                handled = false;
                break;
            }

        }

        return handled ? true : super.onOptionsItemSelected(item);

    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refills the info dialog, or starts the metadata lookup for the progress dialog's
     * trackInfoItem, every time either dialog is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                fillTrackInfoDialog();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // For live streams a MetadataTask fetches the stream's metadata only when the
                    // uri differs from lastBadHtml; otherwise the dialog opens at once with empty
                    // metadata.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            MetadataTask shoutcastInfoTask = new MetadataTask(new Audio179578ItemListener(this, audioItem));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        return;
                    }

                    // For non-live items an AssetInfoTask reads asset files, and a RemoteInfoTask
                    // handles every other uri. Each task gets a listener built from this activity
                    // and the item.
                    trackInfoItem = audioItem;
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio179578MetadataListener(this, audioItem));
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String url = audioItem.uri;
                            // Asset files live in the playlist's folder, if it has one.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // error runnable for the item is posted to handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio179578ErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio179578MetadataListener(this, audioItem));
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no item to look up, a toast runnable is posted and the error is recorded in
                // analytics.
                if (handler != null)
                {
                    handler.post(new Audio179578ToastRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. A grant runs setAsSound for the stored
     * pendingTrackIndex with the type that matches the request code; the pending values are
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Only the first result is checked, since each request asks for a single
                    // permission.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    /**
     * When the screen comes back, an expandable playlist is refreshed: an EXPANDED status expands
     * again, and a SAVED status reloads the file if it is older than a day. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio179578_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the spinner and refresh flags, and the title text for onCreate
     * to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a lookup is in progress; onCreate treats its
        // presence as a lookup to restart.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_KEY, showingTrackInfo);
        // The scroll position is read from the live view, so it reflects the user's scrolling
        // rather than the value last applied.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible,
     * then syncs the player controls. onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a change made while the screen was
        // stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Kick off the service if it hasn't already been started.
        if (!serviceBound && !serviceBindPending)
        {
            // The START intent both creates the service if needed and binds to it;
            // onServiceConnected clears nothing and sets serviceBound, and onStop resets the
            // pending flag.
            serviceBindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev531164.app638277.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound)
        {
            // Binding the cache service has no pending flag, so only cacheServiceBound prevents a
            // second bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so repeated starts do not
        // register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it shows the no_track state until
        // onServiceConnected calls it again.
        updateSeekBar();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds both services, unregisters the receivers, and clears the cached
     * views and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is busy, so a save cannot start in the middle of
        // an expansion or of another save.
        if (playlistExpandable && !Audio179578_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both bind flags are cleared only when the service had connected; the receivers and the
        // cached views below are released whether or not it had.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so updateSeekBar and setTrackTitle look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
            blinker.stop();
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the player's state,
     * in the background. It reports whether anything changed, so the list is redrawn only then. It
     * reads all its data through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio179578 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean updateList = false;

            // The work needs both a playlist and a bound cache service; without the cache service
            // the task returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

                // With no service connected, only the downloaded flags and states are checked
                // against the files.
                if (activity.audioService == null)
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A pinned item whose file still exists, with caching enabled, is
                                // left untouched; if the file is gone, or caching is disabled, its
                                // flag is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean cachedFile = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cachedFile)
                                    {
                                        continue;
                                    }
                                    // The pinned file is gone, so clear the flag
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Unpinned items are examined only in the DOWNLOADED state: an
                                    // existing file pins the item, and a missing one resets it to
                                    // NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean cachedFile = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cachedFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every downloaded item that was not skipped had a change, so the
                                // list is marked for redrawing.
                                updateList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Current track is playing ...
                    final boolean sameService = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and the sameService checks below keep the play-state
                    // updates off every row.
                    final AudioItem currentAudioItem = sameService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // Decides whether this row is the track the service is playing.
                            boolean current = item.matches(currentAudioItem);

                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // The file checks match the branch without a service, except that
                                // a pinned item with its file present is not skipped, so the queue
                                // and play-state checks still run for it.
                                if (cacheItem.cached)
                                {
                                    boolean cachedFile = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cachedFile)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFile = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (cachedFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are downloaded when auto-download is enabled,
                                // unless the item cannot be downloaded or is a live stream. The
                                // state checked is the one read before the updates above.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED.
                                    if (!sameService || !current)
                                    {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track of this playlist gets STREAMING or PLAYING while
                            // it plays, depending on isStreaming, and PAUSED while paused; a
                            // stopped player leaves its state alone.
                            if (sameService && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // True means at least one record changed.
            return new Boolean(updateList);
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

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

    /**
     * Reacts to the playlist manager's results: it swaps in a loaded or expanded playlist, falls
     * back to expanding when nothing was loaded, and ends the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: the new playlist goes
                // to the service only if the service had none, or held the same playlist.
                int commenceWithPlaylist = 0;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    commenceWithPlaylist = 1;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static getter; when that is
                // null, the broadcast changes nothing.
                Playlist savedPlaylist = Audio179578_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The stored modes are applied before the playlist reaches the service, so the
                    // service never runs the loaded playlist with stale modes.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Reset the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back right away, carrying the modes just
                    // applied.
                    savePlaylist();

                    // syncServicePlaylist may already have handed the playlist over; this repeats
                    // the handoff only when the service had none or the same one.
                    if (commenceWithPlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restarts the blink when the service is paused on the playlist just loaded.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion follows the same steps as loading, except that there is no save here,
                // because the expand request asked the manager to save afterwards. The spinner is
                // hidden even when no playlist came back.
                int commenceWithPlaylist = 0;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    commenceWithPlaylist = 1;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio179578_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Reset the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (commenceWithPlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Called after the swap, whether or not a playlist arrived.
                hideRefreshing();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.Audio179578.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // only ERROR_EXPANDING has an effect, and it hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshing();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Turns the player service's broadcasts into updates of the controls. Broadcasts that arrive
     * while the service is not playing this screen's playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");

                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // The state extra names a PlayerState constant; Stopped, Preparing, Paused and
                // Playing each set the buttons, blinker and progress, and the list is redrawn
                // afterwards for every state.
                switch (AudioService.PlayerState.valueOf(stateValue))
                {
                    case Stopped:
                    {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing:
                    {

                        // Preparing shows the pause button and the track's now-playing text before
                        // playback starts, and resets the progress to 0:00.
                        if (audioService != null)
                        {
                            // current track
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    case Playing:
                    {
                        // Playing calls updateSeekBar, which sets the duration and starts the
                        // once-a-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    default:
                    {

                        break;
                    }
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and moves both the bar and the current-time
                // text.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. With the player stopped, any other text is replaced
                // by an empty title unless the title already reads no_track; for example, text "X"
                // arriving after a stop while the title is "Song" leaves the title blank.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if ( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) )
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }


                setTrackTitle(text);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }

            }
        }

    }

}
