/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the Audio179527_PlaylistManager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so every service call is guarded by a null
 * or bound check. Shuffle and repeat choices are stored in shared preferences and pushed to both
 * the activity's playlist and the service's. Row context menus start track-info lookups that end
 * in a managed dialog, or start a permission flow that hands a track to SetRingtoneService.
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
 * Serves as the click listener for the control buttons and as both the row-click and context-menu
 * listener of PlaylistAdapter, because refreshList passes this activity to the adapter for each of
 * those roles.
 */
public class Audio179527 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids: DIALOG_GET_TRACK_INFO is a progress dialog whose onPrepareDialog starts
     * a lookup task, and DIALOG_TRACK_INFO is the result dialog that onPrepareDialog fills from
     * the info fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to retry the pending sound assignment.
     */
    private static final int ACTIVITY_REQUEST_PERMISSION_SETTINGS = 50;

    private static boolean playerTypeChecked = true;

    /**
     * Static helper shared by every instance; shouldShowAds asks it whether ads are enabled for
     * this activity.
     */
    private static MivorioActivity.ActivityHelper accessCheck = new MivorioActivity.ActivityHelper();

    /**
     * Background color of the controls bar, set by applyColors whenever it receives a color other
     * than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitleText, kept apart from the view so it survives while
     * trackTitleView is null and can be saved in onSaveInstanceState; other methods compare it to
     * the no_track string to tell the placeholder from a real title.
     */
    private String statusText;

    // AudioService
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it, onStop unregisters and clears it, and the null check in onStart stops a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in onServiceConnected of the cache connection and cleared on disconnect or in onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; null until the cache connection is up, so each caller falls back to
     * sending an intent or skips the cache step.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears this task when it is set, so its background loop sees isCancelled
     * and stops early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    // Track Info dialog data
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, written by fillTrackInfo or restored from the saved
     * bundle; a null or empty value hides that section's heading, divider and text in
     * onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being looked up; non-null marks a lookup in progress, and it is saved as
     * a parcelable so a recreated activity knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo or endTrackInfoLookup once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewUrl; volatile, so a value written on another thread is
     * seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist has to be built by the playlist manager service rather than straight
     * from resources; it gates the reload in onRestart and the save in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshList starts track 0; each path that acts on it
     * clears it again.
     */
    private boolean needsRefresh;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null before the menu exists or when the refresh item was
     * removed, in which case a requested animation is only recorded in refreshAnimating.
     */
    private MenuItem refreshItem;
    /**
     * Means the refresh animation is wanted but could not start yet because the menu item was
     * missing; onCreateOptionsMenu starts it once the item exists, and it is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown; OK or cancel on the dialog clears it, and
     * onCreate passes max age 0 to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no other text is available.
     */
    int currentTrackIndex = -1;
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) and row position of a sound assignment
     * waiting for a permission; -1 means none pending, and every permission outcome resets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value stored through PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; these starting values hold only until applyThemeColors, which
     * onCreate calls, replaces them with theme colors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true once the audio service is connected and bindPending is true from the
     * bindService call onward; together they keep onStart and playTrack from binding twice, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Options menu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Blink phase of the current-time view, flipped on each tick of titleBlinker.
     */
    private boolean titleVisible = false;

    /**
     * Posts its runnables to the looper of the thread that built the activity; showTrackInfo and
     * the lookup fallbacks use it so dialog work happens there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    // Takes the service from the binder's reference; later steps check
                    // audioService for null before using it.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    // Updates seek bar, times, title and buttons now that the service state can be
                    // read.
                    refreshPlaybackUi();

                    // If already paused, blink the current time
                    if ((audioService != null)
                            && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }

                    // Reconciles the activity's playlist with the one the service already holds,
                    // which can be left from an earlier session.
                    if ((playlist != null)
                            && (audioService != null)) {
                        Playlist loadedPlaylist = audioService.getPlaylist();
                        if ((loadedPlaylist != null)
                                && (loadedPlaylist.size() != 0)) {
                            // When the service holds the same playlist, the activity adopts the
                            // service's instance so the adapter shows the service's current index
                            // and state.
                            if (playlist.isSamePlaylist(loadedPlaylist)) {
                                playlist = loadedPlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(loadedPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }

                        // Example: autoPlayTrack 3 with the service stopped plays track 3; with
                        // the service paused on another list it also plays 3; while playing, or
                        // paused on this same list, nothing starts. In every case the index is
                        // cleared.
                        if (autoPlayTrack >= 0) {
                            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;

                            needsRefresh = false;
                        } else if (needsRefresh) {
                            playTrack(0);

                            needsRefresh = false;
                        }
                    }

                    // Redraws the shuffle and repeat icons from the stored modes once the playlist
                    // fields above are settled.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared; audioService keeps its reference until onDestroy
                    // sets it to null.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    // Keeps the bound cache service for direct download, delete and progress calls
                    // from the menus and for CacheSyncTask.
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    // Picks the cache's data file, then asks it to load the file named for this
                    // activity.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.requestLoad("Audio179527_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    // Drops the cache binding handle together with the flag once the cache service
                    // goes away.
                    cacheHandle = null;
                }
            };

    // Toggles the current time view on and off
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates seek bar and current time from the service, then re-posts itself after 1000 ms only
     * while the service is playing, so the loop ends on its own at the first tick after playback
     * stops.
     */
    private Runnable progressUpdater =
            new Runnable() {

                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            // A position of -1 means the service has none; the bar gets -1 and the
                            // time reads "0:00".
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the share line for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; if the item has a URL, a space and the uri follow. With no title the
     * text is the uri alone, and the result is always passed through the listening_to format
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the present parts are listed, separated by ", ", in the order album,
                // artist, year; with none present no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    // Output whatever metadata pieces we have
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                text = trackTitle;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return(getString(R.string.listening_to, text));
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAge goes with it as
     * the age limit in milliseconds, and the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.action.LOAD",
                        null, this,
                        Audio179527_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179527_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. With metadata the title
     * gets two line breaks and the song title appended when one is set, and infoShoutcast lists
     * online or offline status, current and unique listeners, peak, maximum and bitrate, one per
     * line; otherwise only the item title is used and infoShoutcast is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        // The identity test against TrackMetadata2.empty() treats that returned instance the same
        // as null, as having no data.
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            String newline = System.getProperty("line.separator");
            // Add description, if available
            if (metadata.getSongTitle().length() > 0) {
                infoTitle = item.title
                        + newline + newline
                        + metadata.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            shoutcast =
                    getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))
                            + newline
                            + getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for freshly fetched info; only a restored bundle can fill them.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description comes from the item itself, not from the metadata.
        infoDescription = item.description;
    }

    /**
     * Result path of a lookup: clears the task and the pending item at once, then posts the dialog
     * work to the handler so it runs on the handler's thread after the current work.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Make sure we remove the progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    // New info starts at the top of the description instead of the offset saved
                    // for the previous track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label records whether the item's uri differs from lastBadHtml at the
                    // time the dialog is shown.
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            isNewUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Used by the track-info helpers so that the next showing of the dialog starts at the top of
     * the description.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other value set the plain shuffle drawable tinted with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int colorInt;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorInt = secondaryColor;
                break;

            case SHUFFLE:
                colorInt = primaryColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, redraws the icon,
     * stores the mode under PLAYLIST_MODE, and shows message only when it is non-empty (menu items
     * pass null).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist player;
        // Let player update itself as well
        if (audioService != null) {
            player = audioService.getPlaylist();
        } else {
            player = null;
        }
        if (player != null) {
            player.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's list;
            // when both fields point to one instance it was just shuffled above, hasSameOrder
            // holds, and a second shuffle is avoided.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !player.hasSameOrder(playlist) : true)) {
                player.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save setting for new players (tracks)
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode reads it in any later call.
                editor.commit();
            }
        }

        if ((message != null)
                && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain repeat icon in the primary color; any other value gets
     * the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int colorInt;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorInt = secondaryColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorInt = primaryColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                colorInt = primaryColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the icon, stores
     * the mode under REPEAT_MODE, and shows message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save setting for new players (tracks)
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null)
                && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument; a cancel
     * by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing state counts only when the service is on this activity's playlist; exactly one of
     * play and pause is visible, and both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Sets a track as ringtone (code 1), notification (2) or alarm (3) once storage write
     * permission is held. The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows the rationale first; only the positive button goes on to the system
                // request, while negative, other buttons or cancel drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Reset pending info
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound code, so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio179527.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    default:
                                        // Reset pending info
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset pending info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Do it now
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset pending info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands the new playlist to the service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() is called first; the isEqualTo/isSamePlaylist checks below keep
                // no state. If the service already holds this activity's
                // current playlist, the current-index lookup is skipped and only the player state
                // is copied.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Check the current track index, if available
                    int index = playingPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look up the current item to get the current track index (if any)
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
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or holds this same list; the start position
            // is reset so playback of the new list starts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created lazily and then reused.
     */
    void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user before opening the system screen that grants write-settings access for this
     * package; the answer comes back in onActivityResult under
     * ACTIVITY_REQUEST_PERMISSION_SETTINGS, where the pending fields recorded here are reused.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset pending info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_PERMISSION_SETTINGS);
                                return;

                            default:
                                // Reset pending info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset pending info
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Finds the total-time view on first use and keeps it; nothing is shown while the view is
     * absent.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * -1 means use the theme's default text color; if the theme attribute resolves to 0,
     * primaryColor keeps its previous value. secondaryColor starts equal to primary and is
     * replaced by the theme's secondary color when the attribute exists.
     */
    private void applyThemeColors(int colorInt) {
        if (colorInt == -1) {
            // Revert to default color defined for theme
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                colorInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
                this.primaryColor = colorInt;
            }
        } else {
            this.primaryColor = colorInt;
        }
        this.secondaryColor = primaryColor;

        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId),
                    this.primaryColor);
        }

        // Playback controls, title and times take the primary color; the shuffle and repeat icons
        // take the secondary color until their update methods retint them for the active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row with an item, not
     * a live stream, and for ringtones a phone radio. The first failing check shows a long toast
     * and stops.
     */
    private void setTrackAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService()
                && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The actual work is done by SetRingtoneService, which receives the item, the playlist
        // folder and the RingtoneManager type as extras.
        Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class);

        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setRingtoneIntent);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the row current, and when the adapter has an item there and the service is known,
     * hands the playlist to the service and starts it with the play action and the track index.
     * Without a service nothing is sent, though the index is still set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null
                && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitleText look the view up again.
            trackTitleView = null;
            // When not yet bound, binds now and returns; onServiceConnected refreshes the controls
            // instead.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it can be shown or
     * saved later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(getString(id));
    }

    /**
     * Returns "audio_event", the lower-cased activity type with "_event" appended.
     */
    private static String getAnalyticsEvent() {
        return("Audio".toLowerCase()
                + "_event");
    }

    /**
     * Hands the manager a freshly built empty playlist as a template (path, source, current
     * shuffle and repeat modes, class name), then asks it to expand from the four resource arrays
     * and save the result to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio179527_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179527/playlist_638277_531164_179527";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179527_PlaylistManager
                .setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179527_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179527_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179527_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179527_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179527_playlist.json");
        // Save the playlist after expanding
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll row, and then may start playback. Without a recycler view nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio179527));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is read from the activity-private preferences written by savePosition; 0 when
        // nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            // Scroll to the saved top position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null)
                && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Playback is started only if the service is stopped, or is paused on a
                // different list. A service that is playing or paused on this same list keeps
                // going.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && (!sameList))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending auto-play and no refresh request, playback is left alone and
                // needsRefresh stays as it is.
                if (!needsRefresh) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && (!sameList))) {
                    // Example: needsRefresh true and the service stopped starts track 0; a service
                    // playing this same list keeps its track, and needsRefresh is cleared in both
                    // cases.
                    playTrack(0);
                }
            }

            needsRefresh = false;
        }
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings, separate from the
     * activity-private preferences that hold the scroll row.
     */
    private SharedPreferences getPrefs() {
        return(getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity",
                Context.MODE_PRIVATE));
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stored mode first, then the playlist's, then the service's, then OFF. Because the stored
     * lookup defaults to "OFF", the later fallbacks are reached only when getPrefs returns null;
     * an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try our preferences first
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Try getting repeat mode from current playlist
            if (playlist != null) {
                return(playlist.repeatMode);
            }
            // Query player as last resort
            if (audioService != null) {
                return(audioService.getRepeatMode());
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return(repeatMode);
    }

    /**
     * Same order as getRepeatMode: stored mode, then the playlist's, then the service's, then
     * SEQUENTIAL; a stored name that no constant has makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try our preferences first
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            // Try getting shuffle mode from current playlist
            if (playlist != null) {
                return(playlist.shuffleMode);
            }
            // Query player as last resort
            if (audioService != null) {
                return(audioService.getShuffleMode());
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return(shuffleMode);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state and current index; nothing is saved without a layout manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist is the same
     * playlist as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return(Settings.System.canWrite(this));
        }
        return(true);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action when it exists; otherwise records the request so
     * onCreateOptionsMenu starts it later. refreshAnimating therefore ends true only for a
     * deferred start.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // Start once the refresh action is available
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Reads both modes with the full fallback order so the icons match what the menus and toggles
     * will use.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Collapses the action if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-reads the seek bar each time. When the service is on this playlist the bar is enabled,
     * sized to the track, set to the position, given a seek listener, and the progress loop starts
     * if playing; otherwise all controls reset to the empty state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no text is
                    // stored, or the stored text is the placeholder, so a newer text from a
                    // broadcast is kept.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener to update position as user uses seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not on this playlist: disable and zero the bar, show play, set both times to "0:00",
            // show the no-track placeholder, stop blinking and redraw the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist object is handed over through the manager's static setter; the intent carries
     * only the target file name, and a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.action.SAVE",
                        null, this,
                        Audio179527_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                "Audio179527_playlist.json");
        Audio179527_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time view visible so a stop in the hidden phase does not leave it blank; without
     * a cached view nothing is done.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null)
                && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 leaves the controls background unchanged; the foreground color goes to applyThemeColors,
     * where -1 means the theme default.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Each entry's item id is the row position and its group id selects the action that
     * onContextItemSelected performs: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final String getActivityType() {
        return("Audio");
    }

    /**
     * A negative position is ignored; otherwise the row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio179527_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179527");
    }

    @Override
    protected final String getActivityTitle() {
        return(getString(R.string.Audio179527_activity_title));
    }

    @Override
    protected final boolean shouldShowAds() {
        return(accessCheck.isEnabled(this, "none"));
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
     * On return from the write-settings screen the pending assignment is retried when the grant
     * now holds and both pending values are set; that retry can still ask for storage permission.
     * If the grant is missing, the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == ACTIVITY_REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    // Retry
                    setSoundWithPermission(pendingRequestCode,
                            pendingTrackIndex);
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
     * Dispatches the control buttons. Play, pause and stop go to the service as intents; prev and
     * next use the service only when it is on this playlist, and otherwise just move the
     * activity's current row.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    int trackNum = 0;
                    if (playlist != null) {
                        trackNum = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio179527_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179527");
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    // The service is on another list or absent, so only the local selection moves
                    // and the rows are redrawn.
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

                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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

                break;

            case R.id.indicator_shuffle:
                // Toggle shuffle mode only (not track to play)
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu; -1 means the item is
     * not one of these rows and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return(super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog starts the
        // lookup for pendingItem.
        if (groupId == 6) {
            // Show track information dialog
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return(true);
        }

        AudioItem audioItem;
        Intent intent;
        switch (groupId) {
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return(true);
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return(true);
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return(true);
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    // A share intent is started only when an item exists; otherwise a toast
                    // explains and the switch falls through to return true.
                    Intent share = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingStr = getNowPlayingText(audioItem);
                            // Replaces an empty text with the listening_to string built from
                            // TrackLabels.getLabel and currentTrackIndex.
                            if (nowPlayingStr.length() == 0) {
                                nowPlayingStr = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        return(true);
                    }
                }
                break;

            // Download and play: builds a play intent for AudioService carrying index, playlist
            // id, manager prefix, title and a load intent for the playlist file, wraps it in a
            // PendingIntent, and hands that to the cache download as the autoplay action.
            case 11:
                // Download and play
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if ((audioItem == null)
                        || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream()) {
                    break;
                }
                // Separate request codes from IdGenerator keep the play and load PendingIntents
                // distinct from each other and from earlier ones.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent =
                        new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                                null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio179527_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                }
                Intent loadIntent =
                        Audio179527_PlaylistManager.createLoadIntent(this,
                                "Audio179527_playlist.json");
                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, PendingIntent.FLAG_IMMUTABLE));

                PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);

                // A null PendingIntent aborts the download with an error toast.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return(true);
                }
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with autoplay set starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true,
                            pendingIntent);
                } else {
                    Intent downloadIntent =
                            new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }

                getAnalyticsEvent();
                getString(R.string.Audio179527_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179527");
                break;

            case 12:
                // Download
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if ((audioItem == null)
                        || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream()) {
                    break;
                }
                // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                    return(true);
                }
                intent =
                        new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                startService(intent);
                return(true);

            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return(true);
                    }
                }
                break;

            case 14:
            case 15:
                // Play track
                playTrack(index);

                getAnalyticsEvent();
                getString(R.string.Audio179527_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179527");
                break;

            case 16:
                // Pause the current track
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    return(true);
                }
                break;

            case 17:
                // Stop the current track
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    return(true);
                }
                break;

            case 18:
                // Reset play position to 0
                if ((audioService != null) && (playlist != null)) {
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return(true);
                        }
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service or, when it is not
                        // bound, with a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return(true);
                        }
                        intent =
                                new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return(true);
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }

        return(true);
    }

    /**
     * Inflates the controls before wiring the buttons, because the buttons live in the inflated
     * layout. Then it restores saved state, reads the auto-play extra, obtains the playlist either
     * from the manager or straight from resources, and finally applies theme colors once the views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179527_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub so no empty bar is left.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // Setup playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean restoringTrackInfo;
        // Restores the track-info fields, title text, refresh flags and the expandable flag, all
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as restoring track info, which makes the playlist load
            // below pass max age 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // While the manager is already loading or expanding, no new load is started. The expandable flag is
        // recomputed only on a fresh start, because a restored state already carries it.
        if (!Audio179527_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179527_track_types,
                    R.array.Audio179527_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh start with no dialog passes 86400000 ms, 24 hours, as the max
                // age; when a track-info dialog is showing or was being fetched it passes 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // stored shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179527/playlist_638277_531164_179527";
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this,
                                R.array.Audio179527_track_files,
                                R.array.Audio179527_track_titles,
                                R.array.Audio179527_track_descriptions,
                                R.array.Audio179527_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start are both flags recomputed; a restored state keeps the
                // saved values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179527_track_types,
                        R.array.Audio179527_track_files);
            }

            // The manager is mid-expansion, so the refresh animation is resumed, or deferred until
            // the menu exists.
            if (Audio179527_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them on
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel any running track info task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return(super.onCreateDialog(id));
        }
    }

    /**
     * Inflates the menu, pins the share action when showShareAction is set or removes it, and
     * keeps the refresh item only when needRefreshAction is set, starting any deferred animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem =
                    menu.findItem(R.id.refresh);
            // Runs the animation requested before the menu existed.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.createOptionsMenu(inflater, menu));
    }

    /**
     * Stops a running lookup and drops the service reference; unbinding already happened in
     * onStop.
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
     * Handles the options menu. Items that return false here, including both shuffle items after
     * they apply their mode, are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the expansion replaces the list, so refreshList
                // can restore it.
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio179527_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179527");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text unless it is the placeholder,
                // then appends the current item's uri when it has one. Without a loaded track it
                // describes the playlist's current item, and if the text is still empty it falls
                // back to the track label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add URL only if the item is active
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (result) {
            return(true);
        } else {
            if (super.onOptionsItemSelected(item)) {
                return(true);
            } else {
                return(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the activity leaves the foreground.
        savePosition();

        configRetained = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the five sections (title always, then
     * artist, album, year, infoShoutcast, description), hiding a section's heading, divider and
     * text when its value is empty. For the progress dialog it starts the lookup that fits
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo
                    && (trackInfoView != null)) {
                TextView titleTextView =
                        (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleTextView.setText((infoTitle != null)
                            && (infoTitle.length() > 0) ?
                            infoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
                        (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                if ((infoArtist != null)
                        && (infoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                if ((infoAlbum != null)
                        && (infoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                if ((infoYear != null)
                        && (infoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null)
                        && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null)
                        && (infoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the description text has been laid
                            // out, so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live-stream item whose uri is new gets a MetadataTask; a uri equal to
                // lastBadHtml skips the lookup and shows the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio179527ItemListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                pendingItem = item;

                // Asset items are read from the APK assets. Example: folder "music" and uri
                // "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio179527MetadataListener(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        String path = ((audioFolder != null) && (!"".equals(audioFolder)))
                                ? audioFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Any other item is fetched remotely by uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179527MetadataListener(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Created dialog, but no pending item
            if (handler != null) {
                handler.post(new TrackInfoFailure(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info",
                    "Error (AudioItem null)");
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, read with the
     * same fallback order as the toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem =
                            subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem =
                            subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 are the sound codes from setSoundWithPermission; a granted permission
     * sets the pending row as that sound, and an empty result array means the request was
     * cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, while
     * SAVED reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdLoader.refresh();

        PlaylistStatus status = Audio179527_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        configRetained = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the pending lookup item, the info texts, the scroll offset (only while the info dialog
     * is showing and inflated), the refresh flags, the expandable flag and the status text;
     * onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Starts binding with the START action; onServiceConnected completes the setup.
        if ((!serviceBound) && (!bindPending)) {
            // Bind only if not already bound or binding
            bindPending = true;

            Intent intent =
                    new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears all three, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            // Create our intent filter to specify the actions we listen to
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; until the service connects this shows the empty state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so two writes to
        // the file do not overlap.
        if (playlistExpandable
                && !Audio179527_PlaylistManager.isSavingOrExpanding(this)) {
            // Save existing playlist
            savePlaylist();
        }

        // Stop cache sync task, if needed
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only what is bound and resets the flags so onStart binds again next time.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Dropping these view references makes the next use look the views up again.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list, is
     * synced with the service and shown; a missing saved file triggers an expansion; an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Remember whether the service is using this playlist
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio179527_PlaylistManager
                                .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new list takes the current stored modes rather than whatever the file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Save in case we need it later
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If already paused, blink the current time
                    if ((audioService != null)
                            && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }
                }
                return;
            }

            // No saved list could be loaded, so the list is built fresh by expansion.
            if ("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio179527_PlaylistManager
                                .getCurrentPlaylist();
                // The animation stops even when the manager returns no playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // Only the ERROR broadcast passes this test; PLAYLIST_SAVED gets no handling.
            if (!"com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app638277.Audio179527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // A status name with no matching constant makes valueOf throw
                    // IllegalArgumentException.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but ignores every broadcast while the service
     * is on another playlist or not bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // On stop a real title is blanked, while the placeholder is left in place.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the full display, which also restarts the progress
                        // loop.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused makes the current time blink until play, stop or prepare.
                        startTitleBlink();

                        break;

                    default:
                        break;
                }

                // Update playlist in case something changed (e.g. Now Playing)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while the seek bar is cached, that is between
                // onStart refreshes and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A real text is blanked when the service is
                // stopped and a real title is already shown, so a stopped player does not bring
                // its title back.
                if ((nowPlaying != null)
                        && (nowPlaying.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlaying);
                return;
            }

            // Only the ERROR broadcast passes this test; its message, when present, replaces the
            // title.
            if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio179527 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null)
                    && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playing means the service is on this playlist; when it is not, an empty item
                    // stands in as the current item so no row matches it.
                    boolean playing = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int track = 0; (track < count);
                         track++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem =
                                activity.playlist
                                        .getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem
                                .matches(currentItem);
                        // Reconciles the cached flag with the file: a flagged item whose file is
                        // missing, or with caching off, loses the flag; a DOWNLOADED item without
                        // the flag gains it when the file exists and caching is on, and otherwise
                        // drops back to NONE.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem item =
                                    activity.audioCacheService
                                            .getCacheItem(url);
                            if (item.cached) {
                                if (!(cachingEnabled
                                        && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.audioCacheService
                                            .setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled
                                        && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService
                                            .setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto-download on, a QUEUED item starts downloading when it is
                            // downloadable and not a live stream.
                            if (downloadQueued
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                // Start download for file in queue
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService
                                            .downloadFile(audioItem.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && ((!playing) || (!currentTrack))) {
                                activity.audioCacheService
                                        .setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; in any other state the record is
                        // left as it is.
                        if (playing && currentTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService
                                        .isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService
                                    .setItemStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled, as in the branch above; no play states are touched.
                    int count = activity.playlist.size();
                    for (int track = 0; (track < count);
                         track++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem =
                                activity.playlist
                                        .getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem item =
                                    activity.audioCacheService
                                            .getCacheItem(url);
                            if (item.cached) {
                                if (cachingEnabled
                                        && activity.isCachedFileAvailable(item.fileName)) {
                                    // A flagged item whose file still exists with caching on is
                                    // already consistent, so nothing changes and changed stays
                                    // false for it.
                                    continue;
                                }
                                activity.audioCacheService
                                        .setItemFlag(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled
                                        && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService
                                            .setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxes the result for the raw AsyncTask type; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only if something changed, the task was not cancelled, and the list
            // view still exists.
            if (!isCancelled()
                    && changed
                    && (activity.recyclerView != null)) {
                // Refresh list items
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
