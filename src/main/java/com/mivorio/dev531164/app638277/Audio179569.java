/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback. It offers
 * play, pause, previous, next, seeking, shuffle and repeat, plus row actions for ringtones,
 * sharing, caching and track info. Playback lives in AudioService and offline copies in
 * AudioCacheService; onStart binds both and registers local broadcast receivers, and onStop saves,
 * unbinds and unregisters, so service references and receivers are live only between those calls.
 * The playlist is either built at once from string-array resources or obtained through
 * Audio179569_PlaylistManager, whose replies arrive as broadcasts; either way it is handed to the
 * service and shown through PlaylistAdapter. Service broadcasts then drive the title, times, seek
 * bar and buttons, while track info is fetched by background tasks behind a progress dialog and
 * shown in a second managed dialog.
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
 * Serves as its own click listener for the transport and mode buttons, and as the
 * PlaylistAdapter's row-click and context-menu listener, so the adapter reports row indices
 * straight into playTrack and the menu code below.
 */
public class Audio179569 extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener {
    private static boolean XXX_DEBUG = true;
    private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper(); // No ads

    /**
     * Kept by applyColors when it is given a real color (anything but -1) and painted as the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the text last passed to setTrackTitleText, even when the view was missing;
     * updatePlaybackUi and the service receiver compare it with the no_track string to decide
     * whether the title may be replaced, and it is saved as StatusText across recreation.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true when the activity hands back its non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retaining;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * Audio179569_PlaylistManager rather than built in place; it gates the load in onCreate, the
     * status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are present;
     * refreshPlaylistView and onServiceConnected clear it after acting, so it fires at most once
     * per request.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds this set, and the value is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item and
     * drops refreshMenuItem when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone request
     * waiting on a permission screen or dialog; -1 in both means nothing is pending, and every
     * path that finishes or abandons the request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheBinding cacheDelegate;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -0x20000001; // accent color, theme-dependent
    private int secondaryColor = -0x20000001; // secondary color, theme-dependent (grayed)
    /**
     * serviceBound says playerConnection is connected; bindPending says a bindService call is in
     * flight, so onStart does not bind a second time while its own or playTrack's earlier bind is
     * still waiting to connect.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the row menu entries: each entry is added in onCreateItemContextMenu and acted
     * on in onContextItemSelected only while its flag is true, and shareOptionEnabled decides
     * whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; onPrepareDialog only fills
     * that dialog when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private boolean blinkState = false;
    private final Handler handler = new Handler();

    /**
     * Index handed to TrackLabels.getLabel to build the fallback share text when no track text can
     * be formed.
     */
    int lastTrackIndex = -1;
    /**
     * Vertical scroll of the track-info dialog, saved only while that dialog shows and replayed
     * after layout by onPrepareDialog; showTrackInfo resets it to 0 so fresh info opens at the
     * top.
     */
    int trackInfoScrollY;
    private AudioService audioService;
    /**
     * Texts for the track-info dialog, filled by fillShoutcastInfo or the lookup listeners and
     * saved and restored one by one; onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to play automatically, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none, and it is set back to -1 after the first attempt whether or not the track was started.
     */
    private int autoPlayIndex = -1;
    /**
     * Item whose info is being looked up; onSaveInstanceState keeps it as GettingTrackInfo, and a
     * non-null value after recreation makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel and by onDestroy, and cleared
     * when results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewMetadataUrl; volatile, so a write from any thread is visible to every
     * reader, and it round-trips through instance state as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Background cache-status pass; cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Builds the listening_to text for an item. With a title, whichever of artist, album and year
     * are present follow in parentheses in that order, comma-separated: title Song, artist A, no
     * album, year 2001 gives Song (A, 2001), and Song with only album B gives Song (B). With no
     * title the raw URI is used; a null item, or one with neither title nor URI, yields the format
     * applied to an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if ((hasArtist || hasAlbum || hasYear)) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                String fullTitle = trackTitle;
                // The URI goes after the title and any parentheses, separated by one space.
                if (item.hasUrl()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += item.uri;
                }
                text = fullTitle;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander's
     * result is published with setCurrentPlaylist before startService, so it is in place when the
     * service handles the intent, and the four resource ids tell it which arrays to read.
     * SAVE_AFTER_EXPANDING asks the manager to write the JSON file as well; the EXPANDED receiver,
     * unlike the LOADED one, does not call savePlaylist. The spinner started here is stopped by
     * the PLAYLIST_EXPANDED broadcast or by an ERROR carrying ERROR_EXPANDING.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179569_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179569/playlist_638277_531164_179569";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179569_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179569_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179569_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179569_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179569_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179569_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }
    
    /**
     * Asks the manager to read the saved JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * callers pass 86,400,000 ms (24 hours) or 0. The answer arrives as PLAYLIST_LOADED, which
     * installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to requestPlaylistExpand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.action.LOAD",
                null,
                this,
                Audio179569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179569_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping the
     * playlist into it afterwards, then restores the row saved by savePlaylistScrollState. It also
     * carries out a pending autoplay once the service is connected; onServiceConnected does the
     * same, so whichever of the playlist and the service arrives last starts the track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio179569));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay only takes over an idle player: it plays when the service is stopped, or
            // paused on a different playlist, and leaves a running track or a pause on this same
            // playlist alone. The request is cleared either way, so a declined autoplay is not
            // retried.
            if (autoPlayIndex >= 0) {
                final int index = autoPlayIndex;
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsSync = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSync)) {
                    playTrack(index);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsSync = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSync)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from getPrefs, defaulting to OFF. Because getString is given that default,
     * mode can only stay null when getPrefs returns null, and then the activity playlist, the
     * service and finally OFF decide in that order. Enum.valueOf throws IllegalArgumentException
     * for stored text that is not a RepeatMode name; setRepeatMode stores mode.name(), so its
     * values read back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default; setShuffleMode writes that key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible
     * (NO_POSITION, as with an empty list), together with the playlist's player state and current
     * row. These go to the activity's own getPreferences file, not getPrefs, and
     * refreshPlaylistView reads listIndex back; nothing is written before the layout manager
     * exists. commit writes synchronously, so the values are stored before the caller continues.
     */
    private void savePlaylistScrollState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
        }
        if (layoutManager != null) {
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-scoped getPreferences file used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast and only changes its text, so quick repeated mode changes replace the
     * message on screen instead of queuing one toast each; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone flow when writing system settings is not allowed. The request
     * code and row are stored first because the answer comes back later in onActivityResult. OK
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult matches; Cancel, any other button and dismissing the dialog clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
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
     * Settings.System.canWrite exists from API 23 (M); below that no runtime check applies, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * True only when the service is bound and holds a playlist with the same tracks as this
     * screen's (isSamePlaylist). It says nothing about whether audio is running; callers use it so
     * this screen's controls do not reflect playback of another playlist.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasPhoneCapability() {
        // Treated as a phone unless the telephony service reports no phone type
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order and the first failure shows a long toast instead of continuing: external
     * storage mounted, a playlist, a valid index, an item that is not a live stream, and for
     * TYPE_RINGTONE a phone-capable device. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the type; its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {            
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the phone
                        // ringtone needs hasPhoneCapability.
                        if (hasPhoneCapability() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts; any other
     * value throws IllegalArgumentException, and callers here only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Second step of the ringtone flow. The request code doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set (1 ringtone, 2 notification, 3
     * alarm) while the row comes from pendingTrackIndex. With the permission already held the
     * sound is set at once and the pending values cleared; a code outside 1 to 3 only clears them.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking for it again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The listener reads pendingRequestCode when OK is pressed, which is the code
                // stored at the top of this method.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179569.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Applies the mode to the activity playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist. The service copy is reshuffled only when its order differs from the activity's, or
     * when there is no activity playlist, so two lists already in the same order keep that order.
     * The mode is then drawn on the indicator, saved as PLAYLIST_MODE for getShuffleMode, and
     * toasted only when a message is given; menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, redraws the indicator, saves
     * REPEAT_MODE for getRepeatMode, and toasts only when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The argument is the accent passed on by applyColors, or -1 from onCreate; -1 takes the text
     * color of the theme's toolbar_theme, and if that attribute is missing accentColor keeps its
     * previous value. secondaryColor is derived from the accent through the same toolbar theme,
     * falling back to the accent itself. Transport buttons and the title and time texts get the
     * accent; the shuffle and repeat indicators start in the secondary color until
     * updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
     */
    private void applyThemeColors(final int toolbarColor) {
        int toolbarTheme = 0;
        if (toolbarColor != -1) {
            accentColor = toolbarColor;
        }
        else {
            // Get primary color from toolbar theme
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        secondaryColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the control bar background as it was; the accent is re-applied
     * in every case.
     */
    @Override
    protected final void applyColors(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept even while the
     * view cannot be found. The view is looked up lazily and fetched again after onStop or
     * playTrack sets trackTitleView to null.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the elapsed-time view up once and reuses it; showStatusIndicator and the blinker do
     * nothing until this has found it.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when the flag is true and the
     * service holds this playlist. While the service plays another playlist, this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the plain icon in the accent; the three listed modes all finish with
     * the SRC_IN filter set after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryColor;
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only recolors whatever drawable the button already has to the accent; SEQUENTIAL
     * resets the shuffle icon and uses the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = secondaryColor;
            switch (mode) {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks the row as current, then starts it through the service. The adapter lookup acts as the
     * range check: with no adapter, no item at that index or no service yet, only the playlist's
     * current row changes. The service gets this playlist, a start position of 0 and auto-resume
     * off, and the play intent carries the row as TRACK_INDEX. recyclerView must already exist,
     * since it is dereferenced without a check.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            // startService keeps the service running after the activity unbinds in onStop. When no
            // connection exists, the same intent is used to bind, with bindPending set so onStart
            // does not bind again, and onServiceConnected then redraws the controls.
            startService(intent);
            // Makes setTrackTitleText look the title view up again and lets updatePlaybackUi put
            // the new track's text in the title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Publishes the current playlist with setCurrentPlaylist before starting the save, so the
     * manager writes this playlist to Audio179569_playlist.json; the PLAYLIST_SAVED reply needs no
     * action here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.action.SAVE",
                null,
                this,
                Audio179569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179569_playlist.json");
        Audio179569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as the spinner when the menu exists; otherwise sets
     * refreshAnimating so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears the deferred request in every case, so
     * a menu created later starts no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise asks the
     * service for the file's path and checks that the file is there.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Any non-null URL other than lastBadHtml counts as new. A live stream whose URL fails this
     * test skips the metadata task and gets empty stream info at once, and the analytics label in
     * showTrackInfo follows the same test.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns stream metadata into dialog texts. Metadata that is null or the TrackMetadata2.empty()
     * instance, compared by reference, leaves only the item title and description. Otherwise the
     * title gains the current song after a blank line, so title Radio X and song Tune become Radio
     * X, two line separators, Tune, and the stream text lists online or offline status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * emptied so their sections stay hidden.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup has finished. The task and item are cleared at once, so a later
     * onSaveInstanceState records no lookup in progress. The dialog work is posted to handler and
     * runs on the main thread whatever thread calls this: the progress dialog (id 3) is removed,
     * the fields are filled, the scroll is reset and the info dialog (id 2) is shown, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewMetadataUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // The track-info helpers call these: the lookup has ended, and the dialog scrolls to the top.
    void endTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Hands the reloaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.prepare() runs before the comparisons below whenever the service already
                // holds a playlist; the comparisons keep no state, so there is nothing for it to
                // clear.
                Playlist.prepare();
                // When the service's playlist equals the activity's, the new list goes over with
                // its own current row. When the service holds a playlist with other tracks, the
                // method returns here and the service keeps its own list.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current row is trusted only while it points at the item the
                    // service reports as current; otherwise the item is searched in the new list
                    // with indexOf, then by URI. Example: the service sits at row 4 but its item
                    // is at row 2 of the reloaded list, giving 2; an item found neither way gives
                    // -1, and an invalid index leaves the new list's current row unchanged.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the new list whenever the service held a
                // playlist, including the equal-playlist case.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 every time the playlist handed to the service changes; the
            // other callers that set a playlist do the same.
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the transport area from the service. The seek bar is looked up on each call because
     * onStop clears it. With this playlist in the service the bar spans the duration and shows the
     * position, and -1 from getPosition or getDuration shows 0:00; otherwise the controls are
     * reset, the title shows no_track, the blink stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing has been shown yet or it reads
                    // no_track, so an error message or a streamed title already on screen stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Starts the once-per-second polling loop; progressUpdater reposts itself
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service; otherwise
                // just the elapsed label follows the thumb, and setProgress calls from code are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showStatusIndicator();
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the null checks below cover a
            // reference that yields nothing.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking elapsed time when the service is already paused on this
            // playlist, matching what the Paused broadcast does.
            if (audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                // Copy our playlist to the AudioService, unless
                // the service already has a playlist containing
                // the same tracks.
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // With the same tracks on both sides the activity adopts the service's object,
                    // so both share one playlist and the adapter shows the service's order and
                    // current row; a service list with other tracks is left alone.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                
                // Same rule as refreshPlaylistView for an explicit row; a pending request for
                // track 0 here plays without checking the player state.
                if (autoPlayIndex >= 0) {
                    boolean playlistsSync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsSync)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Indicators are redrawn from the stored modes after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Both calls below run on every connect, which happens again after each onStop unbind
            // and onStart bind; the service is switched to audio_cache.dat before this screen's
            // Audio179569_cache.dat is requested.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179569_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheDelegate = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, flashing it while
     * paused; Paused broadcasts and onServiceConnected start it, showStatusIndicator and onStop
     * stop it, and ticks before the view is found do nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    
    /**
     * Stops the flashing and leaves the elapsed time visible, whichever phase the blinker stopped
     * in; nothing happens until the time view has been looked up.
     */
    private void showStatusIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Runs in main thread
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself when the service stops playing, and also once onStop clears
            // seekBar. A -1 position is passed to the bar as it is while the label shows 0:00.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that brings the cache entry of every playlist row in line with the files on
     * disk and with what the service is playing. activity must be assigned before execute, because
     * doInBackground reads it without a check. The Boolean result says whether any entry changed,
     * and onPostExecute then redraws the list unless the task was cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio179569 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean listUpdated = false;
            final Playlist current = activity.playlist;
            if (current != null && activity.audioCacheService != null) {
                final boolean autoCache = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                boolean isCurrentPlaylist = false;
                AudioItem currentTrack = null;

                // With the service connected, rows are compared against the service's current item
                // when it plays this playlist, and against AudioItem.empty() when it plays
                // another.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }
                    CacheItem cacheItem;
                    final int playlistSize = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistSize && isCancelled() == false; i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // NOTE: do not remove from cache if user chose to cache the file.
                                    // But, if the file is missing, the status should be updated.
                                    boolean hasValidFile = autoCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasValidFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download whose file is present, with auto-cache
                                    // on, becomes a cached entry; without the file it drops back
                                    // to NONE. Either way the list changes.
                                    final boolean hasValidFile = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasValidFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable items that are not live streams; a PLAYING
                                // or STREAMING mark left on a row that is not the service's
                                // current track of this playlist is reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while audio runs,
                            // or PAUSED; any other player state leaves the status as set above.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        listUpdated = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        listUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run; download and playback statuses
                    // are left as they are.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && isCancelled() == false; i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    final boolean hasValidFile = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasValidFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean hasValidFile = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasValidFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                        }
                    }                    
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task, or a pass with no
            // changes, leaves the list as it is.
            final boolean listUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled() && listUpdated && activity.recyclerView != null) {
                // Update the play/pause buttons and caching indicator
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices such as RecyclerView.NO_POSITION are ignored; any other row is played
        // and a Play analytics event logged.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getString(R.string.Audio179569_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179569");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the row menu. The group id picks the action and the item id carries the row
        // index, which onContextItemSelected reads back with getItemId. Track info (group 6) needs
        // a non-null item, ringtone (1) also needs a phone-capable device, while notification (2),
        // alarm (3) and share (4) follow their flags alone; an index outside the playlist adds
        // nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);                
            }
            if (ringtoneEnabled && hasPhoneCapability()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        final String name = "Audio";
        return name;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179569_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Access is checked again because the user may come back without granting it; if granted
        // and a request is pending, the flow moves on to the storage permission step with the
        // stored code and row, otherwise the pending request is dropped. Every result still
        // reaches the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // prev and next drive the service only while it holds this playlist; otherwise they only
        // move this playlist's current row and redraw the list, without starting playback.
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                // Play sends the activity playlist to the service again and starts its current
                // row, or row 0 without a playlist; PLAYER_TYPE 0 is passed here as in onStart and
                // the download-and-play intent.
                if (audioService != null) {
                    // Tell the service what the current playlist is
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio179569_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179569");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the stored mode as the
                // current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches the row menu by group id, with the row index in the item id; -1 there means
        // no row and goes to the base class. Returning true marks the selection consumed: listed
        // groups that find nothing to do still return true at the end, and only unknown groups
        // reach the base class.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for id 3
        // then starts the lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Ringtone, notification and alarm need write-settings access before the storage
        // permission; when it is missing the write-settings dialog runs first and onActivityResult
        // resumes the flow.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        final String text = buildNowPlayingText(audioItem);
                        // Shares the row's listening_to text as plain text, with the label for
                        // lastTrackIndex as the fallback when that text is empty.
                        final String shareText = text.length() == 0
                                ? getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex))
                                : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 11:
            // Download then play. The play intent names the row, playlist id, manager action
            // prefix and title, and carries a PendingIntent that loads Audio179569_playlist.json
            // through the manager. The play intent is itself wrapped in a PendingIntent and handed
            // to the cache service as the autoplay action, through the bound service when
            // connected or a DOWNLOAD intent with AUTOPLAY true otherwise.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a request code from IdGenerator.next(): the system
                    // returns an existing PendingIntent, with its old extras, for an equal intent
                    // and the same request code, so differing codes keep requests apart.
                    final int requestCode = IdGenerator.next();
                    final Playlist current = playlist;
                    final String title = audioItem.title;
                    final Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    if (current != null) {
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", current.id);
                    }
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio179569_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio179569_PlaylistManager.createLoadIntent(this,
                            "Audio179569_playlist.json");
                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    // A null PendingIntent ends the action with an error toast before any download
                    // starts.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent(
                                "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    getString(R.string.Audio179569_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179569");
                    return true;
                }
            }
            break;
        case 12:
            // Download only, for downloadable items that are not live streams: through the bound
            // cache service when connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    }
                    final Intent downloadIntent = new Intent(
                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it the selection falls through and
            // nothing is cancelled.
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        // Both groups play the row, as a row click does.
        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getString(R.string.Audio179569_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179569");
            return true;
        case 16:
            // Pause here and stop below act only when the row is the current track of the playlist
            // the service holds; otherwise the selection is still consumed but nothing happens.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 18:
            // Restart: for the current row of this playlist the service seeks to 0 and the stored
            // progress for its URI is reset; for other rows only the stored progress is reset,
            // which needs the cache service. The list is redrawn only if something was reset.
            if (audioService != null && playlist != null) {
                boolean restarted = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                    }
                    restarted = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                    restarted = true;
                }
                if (restarted) {
                    final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Deletes the cached copy through the bound service, or with a DELETE intent when
            // unbound.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens in onStop; here only a running lookup is cancelled and the item and
        // service references are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is brought up to date from the manager's last status: EXPANDED
        // expands again from resources, SAVED reloads the JSON file with a max age of 86,400,000
        // ms (24 hours), and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Audio179569_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this,(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores dialog and refresh state and starts getting the playlist;
        // binding and receivers wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179569_activity_title);

        // The controls come from a ViewStub; View.NO_ID keeps the id set in the inflated layout,
        // and a failed inflate hides the stub.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            final View controlsView = controls.inflate();
            if (controlsView == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is expected in audio_main; playTrack, updatePlaybackUi and the receivers
        // dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoNeeded = false;
        // Restores what onSaveInstanceState wrote under the same keys. A saved GettingTrackInfo
        // item means a lookup was running, which, like an open info dialog, makes the playlist
        // load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoNeeded = true;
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
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the playlist and service are ready; -1 means
            // none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested asynchronously and any other is built from the resource arrays right here and
        // shown. When the manager is busy no new request is made, the result arrives through
        // PlaylistManagerReceiver, and the flags are only recomputed on a fresh start because a
        // saved state already carries them.
        if (!Audio179569_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179569_track_types,
                    R.array.Audio179569_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoNeeded) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179569/playlist_638277_531164_179569";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio179569_track_files,
                        R.array.Audio179569_track_titles,
                        R.array.Audio179569_track_descriptions,
                        R.array.Audio179569_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179569_track_types,
                        R.array.Audio179569_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way gets its spinner back; PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Audio179569_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Adjust volume controls for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the wait while it is fetched. The inflated info
        // view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and the
        // dialog's OK and cancel both clear showingTrackInfo, which onSaveInstanceState stores.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(Audio179569.this)
                    .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(Audio179569.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Simply dismiss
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
        case 3:
            final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
            getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            getTrackInfoDialog.setIndeterminate(true);
            // Cancelling the wait aborts the lookup and removes dialog 3, so the next
            // showDialog(3) builds it again; with no task running the cancel does nothing more.
            getTrackInfoDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            // Track info is retrieved asynchronously and the dialog is
            // removed when it completes.
            return getTrackInfoDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon when enabled and removed otherwise.
        // The refresh item is kept only when needRefreshAction is set, and finding it here lets a
        // spinner requested earlier start now; with refresh removed, refreshMenuItem is null and
        // later start calls only set refreshAnimating.
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // dismissDialog marks an item fully handled here; when it stays false, as for the shuffle
        // items, repeat items without a playlist and unknown ids, the base class also sees the
        // item and its answer is returned.
        boolean dismissDialog = false;
        switch (item.getItemId()) {
        case R.id.share:
            // Share text tries, in order: the service's now-playing text plus the current item's
            // URI, the playlist's current row through buildNowPlayingText, and finally the label
            // for lastTrackIndex.
            String sceneText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    sceneText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (sceneText.length() > 0) {
                        sceneText += " ";
                    }
                    sceneText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                sceneText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (sceneText.length() == 0) {
                sceneText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sceneText);
            startActivity(intent);
            dismissDialog = true;
            break;
        case R.id.refresh:
            // The scroll row is saved first so refreshPlaylistView can return to it once the
            // expanded playlist arrives.
            savePlaylistScrollState();
            requestPlaylistExpand();
            getAnalyticsEvent();
            getString(R.string.Audio179569_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179569");
            Analytics.trackEvent("Audio", "Refresh", null);
            dismissDialog = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            dismissDialog = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                dismissDialog = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                dismissDialog = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                dismissDialog = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            dismissDialog = true;
            break;
        }
        if (!dismissDialog) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, player state and current row on every pause, so they are stored
        // before the activity may be stopped or ended.
        savePlaylistScrollState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown. For id 2 each optional section
        // (artist, album, year, stream info, description) shows its heading, divider and text only
        // when its text is non-empty, so stream info built by fillShoutcastInfo shows only the
        // title, the stream block and the description. For id 3 the lookup for pendingItem is
        // started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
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
        }
        else if (id == 3) {
            // The lookup depends on the item: a live stream with a new URL runs MetadataTask on
            // its URI, a live stream failing isNewMetadataUrl gets empty stream info at once, an
            // asset runs AssetInfoTask on an opened asset descriptor, and anything else runs
            // RemoteInfoTask on the URI. Each task gets a listener bound to this activity and the
            // item, and is kept in infoTask so the progress dialog's cancel and onDestroy can stop
            // it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        this.pendingItem = item;
                        final MetadataTask task = new MetadataTask(new Audio179569ItemListener(this, item));
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.pendingItem = item;
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(new Audio179569MetadataListener(this, item));
                    infoTask = task;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is set: folder music
                        // and URI a.mp3 open music/a.mp3, while a null or empty folder opens the
                        // URI as given.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened the lookup is abandoned and an error
                        // runnable for the item is posted instead of starting the task.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio179569ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteInfoTask task = new RemoteInfoTask(new Audio179569MetadataListener(this, item));
                infoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast shown on the next
            // main-thread turn.
            if (handler != null) {
                handler.post(new Audio179569ToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared, so they follow changes made with the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those checkStoragePermissionAndSet uses; the row comes from
        // pendingTrackIndex. An empty grantResults, which the system delivers for an interrupted
        // request, counts as denied. The pending request is cleared after every result, including
        // codes handled by the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity's instance is being carried across a configuration change;
        // onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The info dialog's scroll is read from its
        // ScrollView only while that dialog is showing; otherwise no TrackInfoScrollY is written
        // and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Connects the screen for its visible period, undone by onStop: it binds the playback
        // service with a START intent unless a connection exists or is pending, binds the cache
        // service and registers the three local receivers. Each receiver field is null only while
        // unregistered, which keeps registration from repeating, and updatePlaybackUi then draws
        // the controls from whatever service reference is held.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);            
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }            
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Tears down what onStart set up. An expandable playlist is saved unless the manager is
        // already saving or expanding, the sync pass is cancelled, service connections and
        // receivers are released, and the cached seek bar and title views are cleared so the next
        // start looks them up again. A service started with startService keeps running after the
        // unbind.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio179569_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();                
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing.
        }
    }

    /**
     * Reacts to playback broadcasts from the service. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another playlist's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState; valueOf throws for null
                // or unknown text. Preparing shows the new title and the pause button with
                // progress at zero, Playing redraws everything, Paused shows play and starts the
                // blink, and Stopped resets progress and clears a title that is not no_track; the
                // list is redrawn after any state change.
                switch (AudioService.PlayerState.valueOf(newState)) {
                case Preparing:
                    if (audioService != null) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }
                    updatePlayPauseButtons(true);
                    showStatusIndicator();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    showStatusIndicator();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    showStatusIndicator();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service move the bar and label directly; the bar must already
                // have been found, which updatePlaybackUi does.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    int progress = seekPosition;
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String scene = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                if (scene == null || scene.length() == 0) {
                    scene = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        // When it has just stopped the status text is cleared to ""
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                scene = "";    
                            }
                        }
                    }
                }
                setTrackTitleText(scene);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place; a null message changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's replies. LOADED and EXPANDED install the delivered playlist in the
     * same way, NOT_LOADED falls back to expanding from resources, and ERROR only has an effect
     * for a failed expansion, which stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is restarted on the new
                // list when it has none or holds the same tracks as the old list, and is left
                // alone when it plays something else.
                boolean svcNeedsRestarting = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap and set on the new list, so the
                // stored choices win over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio179569_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the list first, keeping its current row, then the view, the
                    // indicators and the saved file follow.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back to the JSON file.
                    savePlaylist();
                    
                    if (svcNeedsRestarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean svcNeedsRestarting = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio179569_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (svcNeedsRestarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.Audio179569.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra(
                        "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusStr == null) {
                    return;
                }
                // STATUS must name a PlaylistStatus; a missing extra returns early and unknown
                // text throws from valueOf. Only ERROR_EXPANDING has an effect.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_LOADING:
                    return;
                case ERROR_SAVING:
                    return;
                case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    return;
                default:
                    return;                    
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
