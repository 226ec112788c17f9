/*
 * Shows one playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with an AudioCacheService bound alongside for downloads and cached files. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio179571_PlaylistManager. The
 * manager's results arrive as local broadcasts and are reconciled with the copy the audio service
 * holds. onStart binds both services and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters. Player broadcasts drive the seek bar, times, title and buttons, and the
 * shuffle and repeat modes persist in preferences. Row context menus dispatch by group id to track
 * info dialogs, sound setting, sharing, downloads and playback commands.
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
 * The activity is its own listener for the control buttons, row taps and row context menus, so
 * every click path ends in onClick, onItemClick or onCreateItemContextMenu below.
 */
public class Audio179571 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

    /**
     * Builds the text that share actions send for one track. With a title and at least one of
     * album, artist or year, those extras go in parentheses in album, artist, year order. The uri
     * is then appended after a space when the item has one. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". With no title the uri alone is used,
     * and a null track leaves the label empty.
     */
    private String getTrackLabel(AudioItem track)
    {
        String label = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra field is non-empty; a bare
                // title stays as it is.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String labelValue = title + " (";
                    // With an album, the artist and year follow it after commas, e.g. "Song
                    // (Album, Band, 1999)"; without one, the first present field opens the list
                    // without a leading comma.
                    if (hasAlbum)
                    {
                        labelValue += album;
                        if (hasArtist)
                        {
                            labelValue += ", " + artist;
                        }
                        if (hasYear)
                        {
                            labelValue += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            labelValue += artist;
                            if (hasYear)
                            {
                                labelValue += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            labelValue += year;
                        }
                    }

                    title = labelValue + ")";
                }

                // The uri goes after the label, so an item with a url shares as e.g. "Song (Band)
                // <uri>".
                if (track.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }

                label = title;
            }
            else
            {
                // No title, so just use URL
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    label = track.uri;
                }
            }
        }

        // The label always passes through the listening_to format string, even when it is empty,
        // so callers never receive a bare label.
        return getString(R.string.listening_to, label);
    }

    /**
     * Set from the binder in onServiceConnected and left in place after a disconnect or unbind;
     * every use checks it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while a bind started by onStart or playTrack is still
     * waiting for onServiceConnected; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and set back to null
     * in onStop, so a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Starts at -1 and is passed to TrackLabels.getLabel whenever a share text needs a fallback
     * label.
     */
    int currentIndex = -1;

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing how old the
     * file may be in milliseconds. The answer arrives later as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver, and a not-loaded answer
     * falls back to startPlaylistExpand. A max age of 0 is used when fresh data is needed.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.action.LOAD",
                null,
                this,
                Audio179571_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179571_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Turns a finished metadata lookup into the track info dialog. It clears the pending lookup at
     * once, then on the UI thread removes the progress dialog, fills the trackInfo fields and
     * shows DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields. Metadata counts as
     * missing when it is null or is the very TrackMetadata2.empty() object, compared by reference.
     */
    void showTrackInfo(final AudioItem track,
                               final TrackMetadata2 metadata)
    {
        // Clearing these first means onSaveInstanceState stops saving a pending item, so a
        // recreated activity will not start the same lookup again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            // Posting to uiHandler runs the dialog work on the thread that created the activity,
            // whichever thread calls this method.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog rather than dismiss drops the progress dialog entirely, so the
                    // next showDialog for it rebuilds it and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    if (metadata != null &&
                        metadata != TrackMetadata2.empty())
                    {
                        String newLine =
                            System.getProperty("line.separator");

                        // A non-empty song title is placed under the track title after two line
                        // separators, e.g. "Station", blank line, "Current Song"; otherwise only
                        // the track title is shown.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                track.title
                                + newLine
                                + newLine
                                + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero status selects the online string and zero the offline one.
                        // The listener counts, peak, maximum and bitrate follow, one per line,
                        // each formatted into its own string resource.
                        shoutcastText =
                            getString(
                                metadata.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                        shoutcastText += newLine;
                        shoutcastText +=
                            getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        shoutcastText += newLine;
                        shoutcastText +=
                            getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcastText += newLine;
                        shoutcastText +=
                            getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcastText += newLine;
                        shoutcastText +=
                            getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }

                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // sections; this dialog shows only the title, the trackInfoShoutcast block and
                    // the item's description.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // A newly shown dialog starts at the top; a saved scroll offset only matters
                    // when the activity is recreated with the dialog open.
                    resetTrackInfoScroll();

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends only on whether the uri differs from
                    // lastBadHtml.
                    Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        isDifferentFromLastBad(track.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Binding callbacks for AudioService. On connect they reconcile this activity's playlist with
     * the one the service holds, apply any pending auto play, and refresh the controls and mode
     * icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder hands out the service through serviceRef; the result may be null, which
            // is why the steps below check audioService again before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, title and buttons reflect the service
            // state before any playlist handover below.
            updateControls();

            if (audioService != null)
            {
                // A paused track of this playlist restarts the blinking of the current time label,
                // the same as a Paused broadcast does.
                if (isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Check to see if the service has a
                    // newer version of the playlist
                    Playlist bindPlaylist = audioService.getPlaylist();
                    // Three cases. If the service holds a non-empty copy of the same playlist,
                    // that copy is adopted because it carries the live position and state. If it
                    // holds a different non-empty playlist, that one is left alone. If it holds
                    // none or an empty one, it receives this activity's playlist.
                    if (bindPlaylist != null && bindPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(bindPlaylist))
                        {
                            playlist = bindPlaylist;
                            // A start position of 0 with auto resume off makes the next play start
                            // each track from its beginning instead of a stored offset.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter listAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                // The adapter gets the adopted object too, so the rows show the
                                // service's current item.
                                listAdapter.setPlaylist(bindPlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // autoPlayTrack comes from the AutoPlayTrack intent extra. The track starts
                    // only when the service is stopped, or paused on another playlist, and either
                    // way the value is reset to -1 so it fires once. Example: extra 3 while paused
                    // on this same playlist leaves the pause alone and just drops the request.
                    if (autoPlayTrack >= 0)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingExpand = false;
                    }
                    else if (pendingExpand)
                    {
                        // With no auto play request, a pending expand request plays from the first
                        // track.
                        playTrack(0);
                        pendingExpand = false;
                    }
                }
            }

            // The icons are refreshed after binding because both mode getters can fall back on the
            // service's modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference, so callers still
            // see a non-null service.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService, which the row download, remove and restart actions
     * call directly while it is bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // On every connect the service is pointed at its data file and then asked to load this
            // activity's cache file, in that order.
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.requestLoad("Audio179571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // progressTask is cleared together with the bound flag.
            progressTask = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible, giving a blinking clock
     * while paused. It is started for Paused states and stopped by showTimeView, which also forces
     * the label visible, and by onStop.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    blinkState ? View.VISIBLE : View.INVISIBLE);
                // The flag is toggled after use, so consecutive runs alternate VISIBLE and
                // INVISIBLE.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and copies the position into the seek bar and
     * the current time label.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning without rescheduling ends the polling loop; updateControls starts a new
            // one when playback is seen again.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            // Get the current progress
            int progress = audioService.getPosition();
            // A position of -1 means the service has none to report, and the label shows 0:00
            // instead of a formatted value.
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            // Rescheduling only while playing means a pause or stop ends the loop after at most
            // one more tick.
            if (audioService.isPlaying())
            {
                // Reschedule the update
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Row taps arrive here with the adapter position.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio179571_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179571");
    }

    /**
     * Builds the long-press menu for one row. Every item uses the row position as its item id and
     * an action constant as its group id, which onContextItemSelected reads back. The ringtone,
     * notification and alarm entries appear only when their allow flags are set, and the ringtone
     * entry also needs canSetRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Out-of-range positions get no menu items at all.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; without one the header
                    // falls back to a generic title.
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && canSetRingtone())
                {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Keys in the preferences file returned by getAudioPreferences; the values are enum names.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The ringtone, notification and alarm values 1, 2 and 3 also serve as
     * permission request codes, which onRequestPermissionsResult maps back to sound types.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_REMOVE_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_DEFAULT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_REMOVE_FILE = 19;

    /**
     * Values sent to SetRingtoneService as the ringtone type and accepted by getSoundTypeName; any
     * other value makes getSoundTypeName throw.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it sees it.
     */
    private static final int TRANSACTION_PERMISSION_SETTINGS = 50;

    /**
     * Inflated once when DIALOG_TRACK_INFO is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text, saved with the instance state and applied
     * after the dialog lays out.
     */
    int trackInfoScrollY;

    /**
     * The track info dialog's content, kept in fields so it survives recreation through the saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable, and onPrepareDialog for the progress dialog starts a task for it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * volatile so a value written on one thread is seen by the others. Live addresses equal to it
     * skip the metadata lookup, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service instead of being built from
     * resources alone; it turns on the refresh action, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Request to start playback from the first track once the playlist and the service are both
     * ready; onServiceConnected and refreshList consume it.
     */
    private boolean pendingExpand;

    /**
     * Set when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshSpinning records a wish to spin the refresh action before the menu exists, and
     * refreshAvailable decides whether the refresh item stays in the menu; both are saved with the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this activity shows; it may be replaced by the copy held by the service or by
     * one the playlist manager delivers.
     */
    private Playlist playlist;

    /**
     * The permission flow in progress, kept across dialogs and activity results; -1 in both means
     * none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * cacheTask is cancelled in onStop; progressTask is cleared when the cache service
     * disconnects.
     */
    private CacheSyncTask cacheTask;
    private CacheBinding progressTask;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so quick mode toggles replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * A value of -1 leaves the music control background as it is, and an icon tint of -1 makes
     * applyThemeColors take the tint from the toolbar theme.
     */
    @Override
    protected final void applyColors(
            int musicControlsBackgroundColor,
            int iconTintColor)
    {
        if (musicControlsBackgroundColor != -1)
        {
            musicControlsColor = musicControlsBackgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(iconTintColor);
    }

    /**
     * primaryColor tints play, pause, previous, next and the text labels; secondaryColor tints
     * shuffle and repeat while they are off. Both are recomputed by applyThemeColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int musicControlsColor;

    /**
     * Gate the ringtone, notification and alarm entries both when the context menu is built and
     * when one is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the row share entry; shareMenuEnabled decides whether the toolbar share
     * item is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation read at creation time.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the screen, restores saved state and starts or builds the playlist. Services are not
     * bound here; onStart does that, so audioService is normally still null during this method.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(
            this);

        setActivityTitle(R.string.Audio179571_activity_title);

        // The stub is swapped for the music_controls layout; NO_ID keeps whatever id the inflated
        // root declares instead of overriding it.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and also looked up lazily by updatePlayPauseButtons;
        // every click goes to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the list is set up here and used directly
        // by several methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a lookup was pending at save time, which forces a playlist load with
        // no age allowance.
        boolean triggerPlaylistRefresh = false;
        if (icicle != null)
        {
            // State written by onSaveInstanceState is read back with the same keys; missing
            // strings come back null.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                triggerPlaylistRefresh = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again immediately so the title does not flash empty
            // before the service connects.
            statusText = icicle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can keep the refresh action and restart its
            // animation.
            refreshSpinning = icicle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra asks for a track to start once the service is bound; -1 means
            // no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;

        // If the manager is idle, an expandable playlist is requested asynchronously, while a
        // plain one is built here from resource arrays and shown at once. If the manager is
        // already loading or expanding, no new request is sent and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio179571_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio179571_track_types,
                    R.array.Audio179571_track_files);

            if (playlistExpandable)
            {
                refreshAvailable = true;

                // Example: with the track info dialog not shown and no lookup pending, the file
                // may be up to 86400000 ms old (one day); otherwise 0 forces a reload.
                startPlaylistLoad(showingTrackInfo || triggerPlaylistRefresh
                    ? 0L : 86400000L);
            }
            else
            {
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and types. The path names the playlist, the modes come from
                // preferences and className ties it to this activity.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path =
                    "Audio179571/playlist_638277_531164_179571";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(
                        this,
                        R.array.Audio179571_track_files,
                        R.array.Audio179571_track_titles,
                        R.array.Audio179571_track_descriptions,
                        R.array.Audio179571_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // No broadcast will come for this playlist, so the list is attached right away.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (icicle == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio179571_track_types,
                        R.array.Audio179571_track_files);
                refreshAvailable = playlistExpandable;
            }

            // Only an expansion spins the refresh action; a plain load does not.
            if (Audio179571_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display =
            windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reloads the content ad in addition to whatever the base class loads.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout layout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Background pass that reconciles cache service records with the files on disk and with the
     * audio service's play state, then redraws the rows if anything changed. The activity field
     * must be set before execute. The loops stop early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask
         extends AsyncTask
    {
        Audio179571 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist cachePlaylist = activity.playlist;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (cachePlaylist == null || activity.audioCacheService == null)
            {
                return new Boolean(changed);
            }

            boolean enableCache = CachePolicy.isCacheEnabled();
            boolean enableCacheQueueProcessing = CachePolicy.isAutoDownloadEnabled();

            // With an audio service, play state is also mirrored into the records and queued
            // downloads may start; without one only the files are checked.
            if (activity.audioService != null)
            {
                // When the service is on another playlist, AudioItem.empty() is the current track
                // that rows are matched against.
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = isPlayingThisPlaylist
                    ? activity.audioService.getCurrentItem()
                    : AudioItem.empty();

                int cacheCount = activity.playlist.size();
                for (int cacheIndex = 0; cacheIndex < cacheCount && !isCancelled(); cacheIndex++)
                {
                    AudioItem item = activity.playlist.getItem(cacheIndex);
                    if (item != null)
                    {
                        String itemAddress = item.uri;
                        boolean compareTrack = item.matches(currentTrack);
                        if (activity.audioCacheService.isDownloaded(itemAddress))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(itemAddress);
                            // A record flagged as cached loses the flag when caching is disabled,
                            // when it has no file name, or when its file is gone. Example: with
                            // the cache policy off, every cached record seen here is unflagged.
                            if (ci.cached)
                            {
                                // Verify that the downloaded file really exists
                                boolean hasFile = enableCache &&
                                        activity.audioCacheService != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (!hasFile)
                                {
                                    activity.audioCacheService.setItemFlag(itemAddress, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record without the cached flag is flagged if its
                                // file exists, or reset to NONE if not; both count as a change.
                                boolean hasFile = enableCache &&
                                        activity.audioCacheService != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (hasFile)
                                {
                                    activity.audioCacheService.setItemFlag(itemAddress, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = ci.state;

                            // Queued items start downloading only when auto download is on, and
                            // only for downloadable items that are not live streams.
                            if (enableCacheQueueProcessing && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                     cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A record left in PLAYING or STREAMING is set to STOPPED unless
                                // it is the service's current track of this playlist.
                                if (!isPlayingThisPlaylist || !compareTrack)
                                {
                                    activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Always set item playing state from audioService
                        if (isPlayingThisPlaylist && compareTrack)
                        {
                            // The current track's record is then written from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // unchanged when stopped.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without an audio service only the file checks run; queued items and play states
                // are left as they are.
                int cacheCount = activity.playlist.size();
                for (int cacheIndex = 0; cacheIndex < cacheCount && !isCancelled(); cacheIndex++)
                {
                    AudioItem item = activity.playlist.getItem(cacheIndex);
                    if (item != null)
                    {
                        String itemAddress = item.uri;
                        if (activity.audioCacheService.isDownloaded(itemAddress))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(itemAddress);
                            if (ci.cached)
                            {
                                // Verify that the downloaded file really exists
                                boolean hasFile = enableCache &&
                                        activity.audioCacheService != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (!hasFile)
                                {
                                    activity.audioCacheService.setItemFlag(itemAddress, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile = enableCache &&
                                        activity.audioCacheService != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (hasFile)
                                {
                                    activity.audioCacheService.setItemFlag(itemAddress, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemAddress, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object objResult)
        {
            Boolean result = (Boolean)objResult;

            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so later
     * lookups fetch fresh ones.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The text last set as the title, saved with the instance state and compared with the no_track
     * string to decide whether to replace it.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows pause only when the service is playing this playlist; otherwise play is shown.
     * Example: isPlaying is true but the service is on another playlist, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean thisPlaylistPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(
                thisPlaylistPlaying
                    ? View.GONE
                    : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(
                thisPlaylistPlaying
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    void resetTrackInfoScroll()
    {
        // Zero puts the track info text back at its top.
        trackInfoScrollY = 0;
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup()
    {
        // Drops the pending lookup the same way showTrackInfo does, so it is neither saved nor
        // restarted.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; with lastBadHtml null, every
     * non-null address passes.
     */
    private boolean isDifferentFromLastBad(String addr)
    {
        return
            addr != null &&
            !addr.equals(lastBadHtml);
    }

    /**
     * onReceive does nothing with the broadcasts it gets.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone set and error actions of SetRingtoneService; both
     * branches are empty, so these broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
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
     * Handles results from the playlist manager service. Loaded and expanded playlists replace the
     * activity playlist, keep the user's current modes, are synced with the audio service and
     * shown. A missing file starts an expansion, and of the errors only expansion failures have an
     * effect, stopping the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service receives the new one only
                // if it has none or still holds the playlist being replaced.
                boolean shouldRestart = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                    {
                        shouldRestart = true;
                    }
                }

                // The modes are read before the swap and copied onto the new object, so a loaded
                // file cannot override the user's shuffle and repeat choices.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio179571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Aligns the new playlist's current index with the service's playing track and
                    // hands it to the service, unless the service holds a different playlist.
                    syncPlaylists(playlist);

                    refreshList();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The loaded playlist is written back through the manager, carrying the
                    // current modes and index.
                    savePlaylist();

                    // shouldRestart can be true only when audioService is non-null, so the calls
                    // below have a service.
                    if (shouldRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Sync play/pause button, progress bar, etc
                    updateControls();

                    // Same blink rule as onServiceConnected, applied to the newly adopted
                    // playlist.
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded playlist but not saved here, since the expand request
                // asked the manager to save after expanding.
                boolean shouldRestart = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                    {
                        shouldRestart = true;
                    }
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio179571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylists(playlist);

                    refreshList();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    if (shouldRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant.
                String statusString =
                    intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;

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

    /**
     * Handles state, position, title and error broadcasts from the audio service, updating the
     * player controls only while the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore state changes for other playlists
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
            {
                // A null or unknown state name makes valueOf throw.
                String stateName =
                    intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                // Preparing shows the pause button, resets the position to 0:00 and stops any
                // blinking before playback starts.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showTimeView();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null)
                    {
                        seekBar =
                            (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    showTimeView();
                    // A title other than no_track is cleared on stop; an unset title or the
                    // no_track text is left as it is.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // updateControls sets the range, the times and the title and starts the
                    // once-a-second polling.
                    updateControls();
                    updatePlayPauseButtons(true);
                    showTimeView();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, so they pick up which track is playing and
                // how.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in the SEEK_POSITION extra, defaulting to 0, and update both
                // the bar and the label.
                if (seekBar != null)
                {
                    // Get the updated position
                    int position =
                        intent.getIntExtra(
                            "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                    intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A text arriving while stopped becomes
                // empty unless the title is unset or already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title until the next title update.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds each dialog once; it is reused until removeDialog, and onPrepareDialog refreshes it
     * each time it is shown. Cancelling the progress dialog cancels the pending lookup, and
     * closing the info dialog by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task runs; the dialog is removed so the next
                        // lookup builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            case DIALOG_TRACK_INFO:

                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId)
                        {
                            // Cleared so a later recreation does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the title and shows or hides
     * each section. For the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Views are filled only while showingTrackInfo is set; otherwise the previous
                // content stays.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleTextView != null)
                        {
                            // A missing or empty title shows the track_has_no_title string
                            // instead.
                            if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                            {
                                titleTextView.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleTextView.setText(
                                    getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                        View artistLineValue = trackInfoView.findViewById(
                            R.id.artist_line);
                        TextView artistContentTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.artist_text);

                        // Each section has a heading, a divider line and a text view that are
                        // shown together when the value is non-empty and set to GONE together
                        // otherwise, so empty sections take no space.
                        if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLineValue != null)
                            {
                                artistLineValue.setVisibility(View.VISIBLE);
                            }
                            if (artistContentTextView != null)
                            {
                                artistContentTextView.setText(trackInfoArtist);
                                artistContentTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLineValue != null)
                            {
                                artistLineValue.setVisibility(View.GONE);
                            }
                            if (artistContentTextView != null)
                            {
                                artistContentTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                        View albumLineValue = trackInfoView.findViewById(
                            R.id.album_line);
                        TextView albumContentTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.album_text);

                        // The album section follows the same show-or-collapse rule as the artist
                        // section.
                        if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLineValue != null)
                            {
                                albumLineValue.setVisibility(View.VISIBLE);
                            }
                            if (albumContentTextView != null)
                            {
                                albumContentTextView.setText(trackInfoAlbum);
                                albumContentTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLineValue != null)
                            {
                                albumLineValue.setVisibility(View.GONE);
                            }
                            if (albumContentTextView != null)
                            {
                                albumContentTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                        View yearLineValue = trackInfoView.findViewById(
                            R.id.year_line);
                        TextView yearContentTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.year_text);

                        // Same rule for the year.
                        if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLineValue != null)
                            {
                                yearLineValue.setVisibility(View.VISIBLE);
                            }
                            if (yearContentTextView != null)
                            {
                                yearContentTextView.setText(trackInfoYear);
                                yearContentTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLineValue != null)
                            {
                                yearLineValue.setVisibility(View.GONE);
                            }
                            if (yearContentTextView != null)
                            {
                                yearContentTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                        View shoutcastLineValue = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                        TextView shoutcastContentTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.shoutcast_text);

                        // Same rule for the stream statistics text built by showTrackInfo.
                        if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineValue != null)
                            {
                                shoutcastLineValue.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastContentTextView != null)
                            {
                                shoutcastContentTextView.setText(trackInfoShoutcast);
                                shoutcastContentTextView.setVisibility(View.VISIBLE);

                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLineValue != null)
                            {
                                shoutcastLineValue.setVisibility(View.GONE);
                            }
                            if (shoutcastContentTextView != null)
                            {
                                shoutcastContentTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                        View descriptionLineValue = trackInfoView.findViewById(
                            R.id.description_line);
                        TextView descriptionContentTextView =
                            (TextView)trackInfoView.findViewById(
                                R.id.description_text);
                        // The description section also restores the scroll offset, since the
                        // description is the part of the dialog that scrolls.
                        if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineValue != null)
                            {
                                descriptionLineValue.setVisibility(View.VISIBLE);
                            }
                            if (descriptionContentTextView != null)
                            {
                                descriptionContentTextView.setText(trackInfoDescription);
                                descriptionContentTextView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLineValue != null)
                            {
                                descriptionLineValue.setVisibility(View.GONE);
                            }
                            if (descriptionContentTextView != null)
                            {
                                descriptionContentTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Three lookups are possible. Live streams use MetadataTask unless the address is
                // the known bad one, assets use AssetInfoTask on an opened file descriptor, and
                // everything else uses RemoteInfoTask with the uri. Each task is stored in
                // trackInfoTask so the progress dialog can cancel it.
                if (trackInfoItem != null)
                {
                    final AudioItem itemToInspect = trackInfoItem;

                    if (itemToInspect.type.isLiveStream())
                    {
                        String itemAddress = itemToInspect.uri;
                        // A live address equal to lastBadHtml skips the network lookup and is
                        // shown with empty metadata, so the dialog holds only the title and
                        // description.
                        if (isDifferentFromLastBad(itemAddress))
                        {
                            trackInfoItem = itemToInspect;
                            MetadataTask task =
                                new MetadataTask(new Audio179571ItemListener(this, itemToInspect));
                            trackInfoTask = task;
                            // The address is passed as the task's only parameter.
                            task.execute(new String[] { itemAddress });
                            return;
                        }

                        // Don't connect to a known bad address
                        showTrackInfo(itemToInspect, TrackMetadata2.empty());
                        return;
                    }

                    trackInfoItem = itemToInspect;

                    if (itemToInspect.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Audio179571MetadataListener(this, itemToInspect));
                        trackInfoTask = task;

                        try
                        {
                            String itemAddress = itemToInspect.uri;
                            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String folder =
                                playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + itemAddress
                                : itemAddress;

                            // An asset that cannot be opened throws IOException and takes the
                            // catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            // The pending lookup is dropped so it is neither saved nor retried,
                            // and the error is reported on the UI thread.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                            {
                                // File missing or unable to open
                                uiHandler.post(new Audio179571ErrorRunnable(this, itemToInspect));
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(new Audio179571MetadataListener(this, itemToInspect));
                    trackInfoTask = task;
                    task.execute(new String[] { itemToInspect.uri });
                    return;
                }
                else
                {
                    // With no item to inspect a toast runnable is posted and the failure is
                    // counted in analytics.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio179571ToastRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position; it stores the shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPreferences()
    {
        return
            getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first completely visible row, plus the playlist's player state and current track,
     * with a synchronous commit. refreshList scrolls back to the saved row.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example in an empty list, and 0
            // is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        AudioService.PlayerState playerState = playlist.playerState;
                        int currentTrack = playlist.getCurrentIndex();

                        // The state is stored by enum name and the index as an int.
                        ed.putString("playerState", playerState.name());
                        ed.putInt("currentTrack", currentTrack);
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise asks the playlist
     * whether the service holds the same one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            isPlayingThisPlaylist =
                playlist.isSamePlaylist(
                    audioService.getPlaylist());
        }

        return isPlayingThisPlaylist;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. The fallback chain of playlist, then
     * service, then OFF runs only when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode mode =
            prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode mode =
            prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color and ALL_TRACKS the plain icon in the primary color; the default label shares
     * the OFF branch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences, then shows the
     * notification as a toast. A null or empty notification, as the options menu passes, shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }

        if (notification != null &&
            notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE only switches to the
     * primary color and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling reorders the activity playlist and the service playlist; switching back to
     * SEQUENTIAL only records the mode. The service copy is reshuffled only when its order differs
     * from the activity copy, so a shared object is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't reshuffle if the service playlist is the activity playlist
                boolean shouldShuffle =
                    playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }

        if (notification != null &&
            notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(
                refreshMenuItem);
            // Cleared because the request has been carried out.
            refreshSpinning = false;
        }
        else
        {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears any pending spin request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Starts a full expansion of the playlist from resource arrays in the manager service and
     * spins the refresh action. A base playlist built from the path, modes and class name is
     * handed over first. The manager is told the array ids, the file name and to save afterwards,
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179571_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio179571/playlist_638277_531164_179571";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The base playlist is set before startService so it is in place when the manager handles
        // the request.
        Audio179571_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179571_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179571_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179571_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179571_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179571_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static setter and then asks it to save
     * to the JSON file; the setter runs before the request is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
            new Intent("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.action.SAVE", null, this, Audio179571_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179571_playlist.json");
        Audio179571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancellistener)
            .create().show();
    }

    /**
     * Maps the request codes 1, 2 and 3 back to sound types and checks only the first grant
     * result. Example: code 2 granted calls setAudioAsSound with the pending track index and the
     * notification type. The pending request is cleared for every code, including those handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        int type = -1;
        boolean granted = false;
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                type = SOUND_TYPE_RINGTONE;
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;

            case GROUP_NOTIFICATION:
                type = SOUND_TYPE_NOTIFICATION;
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;

            case GROUP_ALARM:
                type = SOUND_TYPE_ALARM;
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // A denied request only clears the pending state.
        if (granted)
        {
            setAudioAsSound(pendingTrackIndex, type);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            // No permissions required before API level 23
            return true;
        }
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; a missing telephony service counts as
     * able to ring.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request, asks for confirmation, then opens the system write-settings screen
     * for this package. onActivityResult continues with requestRingtonePermission when the user
     * returns, and declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(
        final int settingsChangeType,
        final int musicFileIndex)
    {
        pendingRequestCode = settingsChangeType;
        pendingTrackIndex = musicFileIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, TRANSACTION_PERMISSION_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button and any other button clear the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or a direct request follows, using the menu group as the request code so
     * onRequestPermissionsResult can map it back. With it, the sound is set at once and the
     * pending request cleared.
     */
    private void requestRingtonePermission(
        final int settingsChangeType,
        final int musicFileIndex)
    {
        this.pendingRequestCode = settingsChangeType;
        this.pendingTrackIndex = musicFileIndex;

        // Check for write external storage permission
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pending code is used as the request code, so the
                                    // result arrives with the same 1, 2 or 3.
                                    ActivityCompat.requestPermissions(
                                        Audio179571.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The menu group doubles as the request code here too.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    settingsChangeType);
            }
        }
        else
        {
            // Group values other than the three sound groups do nothing here.
            switch (settingsChangeType)
            {
                case GROUP_RINGTONE:
                    setAudioAsSound(musicFileIndex, SOUND_TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setAudioAsSound(musicFileIndex, SOUND_TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    setAudioAsSound(musicFileIndex, SOUND_TYPE_ALARM);
                    break;
            }

            // Cleared because the request finished without waiting on any callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a sound type to its display name; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;

        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and that a ringtone request has telephony. A toast is
     * shown and the method stops at the first failure. Then SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setAudioAsSound(int audioItemIndex, int soundType)
    {
        boolean hasExternalStorage =
            Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (!hasExternalStorage)
        {
            Toast.makeText(
                this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item =
                playlist.isValidIndex(audioItemIndex)
                    ? playlist.getItem(audioItemIndex)
                    : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds pass this
                // check.
                if (!canSetRingtone() && soundType == SOUND_TYPE_RINGTONE)
                {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this,
                    SetRingtoneService.class);
                intent.putExtra(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Stops blinking and forces the current time label visible; it does nothing if either the
     * blinker or the label is missing.
     */
    private void showTimeView()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the user returns from the write-settings screen with permission granted and a request
     * still pending, the flow moves on to the storage permission step; otherwise the pending
     * request is dropped. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case TRANSACTION_PERMISSION_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode,
                            pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist and asks it to play from the playlist's current
        // index, or 0 without a playlist. Nothing happens before the service is bound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra(
                    "com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio179571_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179571");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous is sent to the service. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same rule as previous: the service advances while it plays this playlist, otherwise
            // only the local index advances, with a manual advance reason.
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
            Playlist.ShuffleMode shuffleMode =
                getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode mode =
                getRepeatMode();
            switch (mode)
            {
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed when the activity comes back. An EXPANDED status
     * starts a new expansion, a SAVED status starts a load that accepts a file up to one day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus playlistStatus =
                Audio179571_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return
            adHelper.isEnabled(
                this,
                "none");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179571_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services and unregisters all receivers. Clearing the bound
     * flags and bindRequested lets onStart bind again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio179571_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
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

        // Cached views are dropped so later lookups fetch them again.
        trackTitleView = null;
        seekBar = null;

        if (blinkController != null)
        {
            blinkController.stop();
        }

        stopRefreshAnimation();
    }

    /**
     * Binds the audio service with a START action, binds the cache service and registers the three
     * local receivers, each only if not already done, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound &&
            !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(
                startIntent,
                audioServiceConnection,
                BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts reach only receivers in this process; each receiver filters on its own
        // actions plus the default category.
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
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev531164.app638277.Audio179571.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(
                    playlistReceiver,
                    f);
            }
        }

        // Before the first connection audioService is null, so this shows the idle state;
        // onServiceConnected refreshes the controls again.
        updateControls();
    }

    /**
     * Saves the pending lookup item, the track info texts, the refresh flags and the title. The
     * scroll offset is read from the live dialog and saved only while it is shown; otherwise
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        if (trackInfoItem != null)
        {
            // Only a pending item is saved; onCreate treats its presence as a reason to reload the
            // playlist with no age allowance.
            icicle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        icicle.putString("LastBad7Html", lastBadHtml);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);

        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);

        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        icicle.putBoolean(STATE_NEED_REFRESH_ACTION, refreshAvailable);
        icicle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise. The refresh item is
     * kept only when refreshAvailable, and a deferred spin request starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean showShareButton = this.shareMenuEnabled;
        if (showShareButton)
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

        if (refreshAvailable)
        {
            // The item is kept so the animation helpers can reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode currentMode =
                    getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleResId = currentMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubmenu.findItem(shuffleResId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode currentMode =
                    getRepeatMode();
                // OFF and any mode not matched below check the off entry.
                int repeatResId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSubmenu.findItem(repeatResId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and are then handled. Shuffle items apply the mode but leave
     * handled false, so the base class also receives them. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.share)
        {
            // Share text prefers the service's now-playing text plus the current item's uri, then
            // the playlist's current item through getTrackLabel, then a label from TrackLabels.
            // Example: now-playing "Song" with an item uri gives the listening_to text for "Song",
            // then a space and the uri.
            String notificationText = "";

            if (audioService != null &&
                    audioService.hasTrack())
            {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null &&
                        trackText.length() > 0 &&
                        !trackText.equals(getString(R.string.no_track)))
                {
                    notificationText =
                            getString(
                                    R.string.listening_to, trackText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl())
                {
                    if (notificationText.length() > 0)
                    {
                        notificationText += " ";
                    }
                    notificationText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                notificationText = getTrackLabel(currentItem);
            }

            if (notificationText.length() == 0)
            {
                notificationText =
                    getString(
                        R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, notificationText);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The position is saved first because the expansion later replaces the list, and
            // refreshList scrolls back to the saved row.
            savePosition();

            startPlaylistExpand();

            getEventName();
            getString(R.string.Audio179571_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179571");

            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            // Always shows the no_current_track toast.
            Toast.makeText(
                this,
                R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu and the group id is the action.
     * Items with id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackInfoSelectedItem = playlist.getItem(index);
                    if (trackInfoSelectedItem != null)
                    {
                        trackInfoSelectedItem.type.isLiveStream();
                        // The item is stored first because onPrepareDialog for the progress dialog
                        // reads it to choose and start the lookup.
                        trackInfoItem = trackInfoSelectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case GROUP_RINGTONE:
            {
                // Setting a sound takes two permission steps, write settings first and storage
                // second, each resumed from its own callback.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(GROUP_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_RINGTONE, index);
                    }
                    return true;
                }
            }
            break;

            case GROUP_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(GROUP_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
                    }
                    return true;
                }
            }
            break;

            case GROUP_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(GROUP_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ALARM, index);
                    }
                    return true;
                }
            }
            break;

            case GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    // The intent stays null on either error, so only a toast results.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String notificationText = getTrackLabel(audioItem);

                            if (notificationText.length() == 0)
                            {
                                notificationText =
                                    getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, notificationText);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            case GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            String audioAddress = audioItem.uri;

                            // While the cache service is bound the download starts directly;
                            // otherwise a DOWNLOAD intent starts it with auto play off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioAddress);
                                return true;
                            }

                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.FROM_URI", audioAddress);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                            return true;
                        }
                    }
                }
            }
            break;

            // Starts a download that plays the track when finished. The play intent names the row
            // index, the playlist id, the manager prefix and an optional title, and carries a
            // PendingIntent for loading the saved playlist file.
            case GROUP_DOWNLOAD_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Request codes come from IdGenerator.next(); PendingIntents for equal
                            // intents are kept apart only by differing request codes.
                            int requestCode = IdGenerator.next();

                            Playlist chainPlaylist = playlist;

                            String trackTitle = audioItem.title;

                            // Intent that plays this track once the download completes
                            Intent playIntent =
                                new Intent(
                                    "com.mivorio.dev531164.app638277.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                                index);
                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE",
                                0);

                            if (chainPlaylist != null)
                            {
                                playIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                    chainPlaylist.id);
                            }

                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179571_PlaylistManager.getActionPrefix());

                            // An empty title is left out rather than sent.
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.TITLE",
                                    trackTitle);
                            }

                            Intent loadPlaylistIntent =
                                Audio179571_PlaylistManager.createLoadIntent(
                                    this, "Audio179571_playlist.json");
                            playIntent.putExtra(
                                "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE keeps the extras fixed once the PendingIntent is
                            // created.
                            PendingIntent pi =
                                PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pi != null)
                            {
                                // A bound cache service gets the PendingIntent directly; otherwise
                                // it travels in a DOWNLOAD intent with AUTOPLAY set to true.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getString(R.string.Audio179571_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio179571");

                            return true;
                        }
                    }
                }
            }
            break;

            case GROUP_REMOVE_DOWNLOAD:
            {
                // Needs the bound cache service; otherwise the case breaks out to the final
                // return.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            case GROUP_REMOVE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String audioAddress = audioItem.uri;

                        // Deletes directly while the cache service is bound, otherwise through a
                        // DELETE intent to it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioAddress);
                            return true;
                        }
                        else
                        {
                            Intent clearIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            clearIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.FROM_URI", audioAddress);
                            startService(clearIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            case GROUP_PAUSE:
            {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
            }
            break;

            case GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
            }
            break;

            case GROUP_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The current track is rewound in the service and its saved progress reset.
                    // Any other row only has its saved progress reset, which needs the cache
                    // service.
                    boolean restartCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                    if (restartCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // The saved progress is keyed by the row's uri.
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Plain play and the default action both start the chosen row.
            case GROUP_PLAY:
            case GROUP_DEFAULT:
            {
                playTrack(index);

                getEventName();
                getString(R.string.Audio179571_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179571");

                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Example: a ringtone choice while ringtoneAllowed is false breaks out to here and still
        // reports the item as handled.
        return true;
    }

    /**
     * Attaches an adapter on first use and afterwards only swaps the playlist in, then scrolls to
     * the saved row. Once the service is bound it applies any pending auto play or expand request,
     * with the same conditions as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the context and as both row listeners.
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio179571));
        }
        else
        {
            PlaylistAdapter listAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when savePosition has never run.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null &&
            audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method ends here.
                if (!pendingExpand)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            pendingExpand = false;
        }
    }

    /**
     * Bundle keys for the refresh and expandable flags.
     */
    private static final String STATE_NEED_REFRESH_ACTION =
        "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
        "StartProgressWhenActionReady";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";

    /**
     * Prepares a new playlist for the service. If the service copy differs from the activity
     * playlist but is the same logical playlist, the current index is carried over. The service
     * copy's index is used when it still points at the playing item; otherwise the playing item is
     * looked up in the new list, first as an item and then by uri. A different logical playlist
     * makes the method return at once.
     */
    private void syncPlaylists(Playlist lPlaylist)
    {
        if (audioService != null && lPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();

                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(lPlaylist))
                    {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the service copy's index is -1 but the playing item's uri sits at
                    // row 2 of the new list; indexOf fails, indexOfUri returns 2 and the new
                    // list's current index becomes 2.
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Fall back to the playing track
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = lPlaylist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = lPlaylist.indexOfUri(
                                    playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that was not found stays -1 and leaves the new list's current index
                    // as it was.
                    if (lPlaylist.isValidIndex(index))
                    {
                        lPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied onto the new list whether or not the index
                // step ran.
                lPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service holds no playlist, so it then receives this one.
            audioService.setPlaylist(lPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the player controls in line with the service. With the service on this playlist the
     * bar is enabled, the range, times and title are set, polling starts while playing, and user
     * drags seek the service. Otherwise everything resets to the idle no_track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached or the
                // title is unset or no_track; playTrack drops the cached view to force the
                // replacement.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current as well as the total
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 shows 0:00 as the total.
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Each call made while playing posts another polling run.
                if (audioService.isPlaying())
                {
                    // Reschedule the update
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // A service with no track leaves the bar at zero but enabled.
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser)
                {
                    // Only drags by the user seek, since progress set by code also fires this
                    // listener.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // Set the track position
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
           });

            // Returning here skips the idle reset below.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle state: a disabled bar at zero, the play button, 0:00 times, the no_track title and
        // a steady time label.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        showTimeView();

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                    this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary color becomes the toolbar theme's text color when that attribute
     * resolves, and otherwise keeps its previous value. The secondary color starts as the primary
     * one and is derived from the toolbar theme when present. Both are then applied to the
     * controls.
     */
    private void applyThemeColors(int iconTintColor)
    {
        if (iconTintColor == -1)
        {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                iconTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                primaryColor = iconTintColor;
            }
        }
        else
        {
            primaryColor = iconTintColor;
        }

        secondaryColor = primaryColor;
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
        {
            shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
        {
            repeatMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Marks the row as current. If the adapter has an item there and the service is known, it
     * hands the service this playlist and sends a play intent for the row. If the service is not
     * bound yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Without an adapter no item is found and nothing is sent, though the playlist's current
        // index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(trackIndex)
            : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra(
                "com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                trackIndex);
            startService(playIntent);

            // Enable updates to now playing title
            trackTitleView = null;

            // Binding with the play intent leaves the rest to onServiceConnected, so
            // updateControls is skipped until the connection arrives.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(
                    playIntent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

}
