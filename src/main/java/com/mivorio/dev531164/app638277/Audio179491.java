/*
 * Runs one audio-playlist screen. It gets the playlist from Audio179491_PlaylistManager, or builds
 * it from resource arrays, and shows it in a RecyclerView. It sends play, pause, stop, skip and
 * seek commands to a bound AudioService, and mirrors that service's state in the seek bar, time
 * labels, title and play/pause buttons. Services are bound in onStart and released in onStop.
 * Playback state arrives through AudioServiceReceiver and playlist results through
 * PlaylistManagerReceiver, both on local broadcasts. Row context menus can set a track as a system
 * sound after a two-step permission chain, share it, show a track-info dialog filled by background
 * lookups, or drive AudioCacheService downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and implements both PlaylistAdapter listener
 * interfaces, so each row reports clicks and context-menu creation back to this activity, with the
 * row position as the key.
 */
public class Audio179491 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Read only as the TrackLabels fallback when share text comes out empty; no method in this
     * class assigns it, so it stays at its initial -1 unless set from outside.
     */
    int currentTrackIndex = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no view was found. updateControls and
     * the Stopped handling compare it with the no_track string. It is saved as "StatusText", so
     * the title can be redrawn after recreation.
     */
    private String statusText;
    /**
     * Pending set-as-sound request: the type code (1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups) and the row position. Both are -1 when nothing is
     * pending. Every finish, refusal or cancel of the permission chain puts them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast created on first use by showToast and reused afterwards, so repeated messages
     * change its text instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * accentColor tints the main controls, the time labels and any shuffle or repeat indicator
     * whose mode is active. secondaryColor tints inactive indicators. applyThemeColors resolves
     * both from the toolbar theme, replacing these starting values.
     */
    private int accentColor = 0xDFFFFFFF;
    private int backgroundColor;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceConnected follows the audio ServiceConnection callbacks. serviceBindPending keeps
     * onStart from binding a second time while a bind is in flight. onStop resets both only when a
     * connection was actually made.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. After
     * onServiceDisconnected it can therefore stay non-null while serviceConnected is false, which
     * is the case playTrack rebinds for.
     */
    private AudioService audioService;

    /**
     * Asks for track 0 to start once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView consume it and reset it to false.
     */
    private boolean startPlaybackOnLoad;
    /**
     * refreshMenuItem is the options-menu refresh item whose expanded action view serves as the
     * spinner. refreshActive records that the spinner should start once that item exists.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the item at all. Both flags are
     * saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActive;
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Row index from the "AutoPlayTrack" intent extra, or -1 for none. It is played at most once,
     * when the playlist and the service are both known, and is reset to -1 whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a playlist the manager must expand. It picks the load
     * path in onCreate, the reload or expand path in onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches for the row context menu. Each one gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected. Ringtone, notification
     * and alarm start off and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Chooses whether onCreateOptionsMenu forces the share item into the action bar or removes it
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * cacheBound and cacheService follow cacheConnection. onStart binds again only while
     * cacheBound is false, and onStop unbinds and clears the flag.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheHelper;
    /**
     * Blink phase. The next tick shows the label when this is true and hides it when it is false,
     * then flips the value.
     */
    private boolean titleBlinkOn = false;
    /**
     * Blinks the current-time label, not the title, by toggling its visibility each tick. A Paused
     * state starts the blinking.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The field is read on each tick, so a tick that finds no view yet does nothing and
            // leaves the phase as it was.
            TextView view = currentTimeView;
            if (view != null) {
                view.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created together with the activity on the main thread. showTrackInfo and the track-info
     * error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set in onCreate. onStart registers every receiver here with it and onStop unregisters them,
     * so they receive only broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean active = true;

    /**
     * Static, so a single checker instance is shared by all instances of this activity;
     * shouldShowAds asks it.
     */
    private static MivorioActivity.ActivityHelper permissionChecker = new MivorioActivity.ActivityHelper();

    public Audio179491() {
    }

    /**
     * Used for every bind to AudioService, both from onStart and from playTrack. Its
     * onServiceConnected also finishes any work that was waiting for the service: the playlist
     * hand-off and pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            updateControls();
            // A paused service shows a blinking time label, so the blinker is started here as well
            // as in the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Playlist hand-off rules. A service with no playlist or an empty one takes this
            // screen's playlist. If the service already holds the same playlist, this screen
            // adopts the service's instance, so both share one current index and order. A
            // different playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the adopted instance so the rows read the same
                    // object the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay follows the same rule as refreshPlaylistView: it only runs when the
                // service is stopped, or paused on a different playlist, and both flags are
                // cleared either way. Unlike there, a pending startPlaybackOnLoad plays track 0
                // here without checking the service state.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            // Redraws both indicators from the resolved modes. getShuffleMode and getRepeatMode
            // consult the service only when no preferences object is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is cast the same way as for the audio service, through
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every connect, so after each rebind in onStart the service again receives
            // both file names, in this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179491_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Cancelled and cleared in onStop. doInBackground checks isCancelled between rows, and
     * onPostExecute skips the list refresh after a cancel.
     */
    private CacheSyncTask cacheTask;

    /**
     * A value of -1 for either argument means not given. A -1 background leaves the controls
     * background as it is. A -1 accent makes applyThemeColors take the accent from the toolbar
     * theme. The int -1 is also the bit pattern of opaque white, so that colour cannot be passed
     * as a real value.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves accentColor and secondaryColor, then tints the controls. With no accent given and a
     * toolbar_theme attribute that does not resolve (id 0), the previous accentColor is kept.
     * Missing views are skipped, so this is safe to call before the controls stub is inflated or
     * after a layout without them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // secondaryColor starts equal to the accent and stays equal to it when the theme attribute
        // is missing.
        secondaryColor = this.accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.accentColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the tint; every
            // icon below is tinted the same way.
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // The indicators start in the secondary tint here. updateShuffleIndicator and
            // updateRepeatIndicator later switch active modes to the accent.
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. If write access is now granted, a stored request resumes at the
        // storage-permission step. If it is not granted, the pending request is dropped. super is
        // called in every case.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.ensureStoragePermissionThenSet(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, into
     * this activity's private preferences from getPreferences. That is a different file from the
     * named one behind getPrefs. refreshPlaylistView reads "listIndex" back to restore the scroll
     * position.
     */
    private void savePosition() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (RecyclerView.NO_POSITION) means no row is fully visible, for example when the
            // list is empty. 0 is stored instead, so the restore scrolls to the top.
            if (firstItem == -1) {
                firstItem = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItem);
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before savePosition
                    // returns from onPause or the refresh action.
                    ed.commit();
                }
            }
        }
    }

    /**
     * State of the track-info dialog (id 2) and its lookup. showingTrackInfo and the text fields
     * survive recreation through onSaveInstanceState. trackInfoScrollY restores the description's
     * scroll position. pendingTrackInfoItem and trackInfoTask hold the running lookup that the
     * progress dialog (id 3) waits on.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a value written on another thread visible to the main thread. A live stream
     * whose uri equals this value skips the metadata request. It is saved as "LastBad7Html".
     */
    volatile String lastBadHtmlUrl;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Builds the row menu. The group id encodes the action (6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id carries the row position, which
        // onContextItemSelected reads back. An invalid position adds nothing at all, not even a
        // header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Only rows that have an item get the track-info entry; the others get the generic
            // header and only the feature entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, so a device reporting PHONE_TYPE_NONE does not get
            // this entry even when ringtones are allowed.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id. The cancel
     * listener covers dismissal by back press or an outside tap, which fires neither button.
     */
    private void showConfirmDialog(String infoString, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(infoString);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean isDifferentFromLastBad(String currentUrl) {
        // A null uri yields false, and so does a uri equal to lastBadHtmlUrl; any other uri yields
        // true.
        return (currentUrl != null && !currentUrl.equals(lastBadHtmlUrl));
    }

    /**
     * Builds "title (artist, album, year) uri" from the non-empty parts and wraps it in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999", plus a url
     * gives "Song (A, 1999) " followed by the uri. With no title the uri alone is used. With
     * neither, or with a null item, listening_to receives an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album and year is
                // present, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    String additional = " (";
                    if (hasArtist) {
                        additional += artist;
                        if (hasAlbum) {
                            additional += ", " + album;
                        }
                        if (hasYear) {
                            additional += ", " + year;
                        }
                    } else if (hasAlbum) {
                        additional += album;
                        if (hasYear) {
                            additional += ", " + year;
                        }
                    } else if (hasYear) {
                        additional += year;
                    }
                    additional += ")";
                    title += additional;
                }
                if (item.hasUrl()) {
                    // title is non-empty inside this branch, so the space before the uri is always
                    // added.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Hands the item at index to SetRingtoneService as the given RingtoneManager type. The checks
     * run in order: external storage mounted, a playlist present, a valid item, not a live stream,
     * then telephony for ringtones only. Each failure shows its own long toast and starts nothing.
     * The service reports back through the RINGTONE_SET and ERROR broadcasts registered in
     * onStart.
     */
    private void setAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem player = null;
                if (playlist.isValidIndex(index)) {
                    player = playlist.getItem(index);
                }
                if (player != null) {
                    // Live streams are refused before any other check on the item; the toast names
                    // the sound type through getSoundTypeName.
                    if (player.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the type travel as extras, so the
                        // service works without a reference to this activity.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", player);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
     * True only when the service holds a playlist that isSamePlaylist treats as this screen's. Playback
     * broadcasts and controls are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings permission is granted at install time, so true is
        // returned without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    /**
     * Stores the pending request before the dialog, because the answer returns later through
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50. Cancel, any other button, or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        permissionItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Second step of the set-as-sound chain. Without WRITE_EXTERNAL_STORAGE it requests the
     * permission, after a rationale dialog when the platform suggests one. The type (1 to 3) is
     * used as the request code so onRequestPermissionsResult can map the answer back. With the
     * permission already granted it calls setAsSound at once. Example: type 2 with the permission
     * granted calls setAsSound(position, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermissionThenSet(final int type, final int position) {
        permissionRequestCode = type;
        permissionItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which was set to type on entry, as the
                                // request code.
                                ActivityCompat.requestPermissions(Audio179491.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            // Returns with the pending fields still set; onRequestPermissionsResult or the
            // dialog's cancel paths clear them.
            return;
        }
        // Types other than 1, 2 and 3 start nothing, but the pending request is still cleared
        // below.
        switch (type) {
            case 1: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    private boolean isPhoneCapable() {
        // Only PHONE_TYPE_NONE counts as no telephony. CDMA, GSM, SIP, any other type and a
        // missing TelephonyManager all leave the result true.
        boolean phoneCapable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneCapable = false;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    break;
                default:
                    break;
            }
        }

        return (phoneCapable);
    }


    /**
     * SHUFFLE keeps the current drawable and only switches the tint to the accent. SEQUENTIAL and
     * any other mode reset the shuffle icon with the secondary tint. A null mode would throw in
     * the switch, so callers pass modes already resolved.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, stores it as
     * "PLAYLIST_MODE", and shows message only when it is non-empty; the options menu passes null
     * to skip the toast. When both references are one instance, as after onServiceConnected adopts
     * the service's list, the first shuffle already reorders it. hasSameOrder then holds, so the
     * list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored in the named preferences file, where getShuffleMode reads it first on later
        // calls.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so the icon ends up in the
                    // accent tint.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setRepeatMode, while this screen's playlist
     * field is written directly. The mode is stored as "REPEAT_MODE", where getRepeatMode finds it
     * first, and message is shown only when it is non-empty.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the text in statusText even when no view is found, so updateControls and
     * onSaveInstanceState see it. The view is looked up lazily and cached. playTrack and onStop
     * set the cache to null to force a fresh lookup.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Lazy lookup and caching as in setTrackTitle; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Same lazy pattern. The blinker reads currentTimeView directly, so it only works after this
     * lookup has run once.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that row through a start
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at index or no
     * service reference exists yet, but the current index has already moved. recyclerView must be
     * set, as onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this screen's playlist even if it was playing another one, so
            // choosing a row takes over playback.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio179491.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(intent);
            // With the cached view gone, updateControls treats the title as unset and fetches the
            // now-playing text again.
            trackTitleView = null;
            // Reached when audioService is set but serviceConnected is false, that is, after a
            // disconnect. The same play intent is then used to bind again.
            if (!serviceConnected) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        // results are not used; kept for their calls
        getAnalyticsEvent();
        getString(R.string.Audio179491_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179491");
    }

    private static String getAnalyticsEvent() {
        // Always returns "audio_event"; every caller ignores the value.
        return ("Audio".toLowerCase() + "_event");
    }

    private void expandPlaylist() {
        // Asks the manager to build the playlist from the four track resource arrays and to save
        // it to Audio179491_playlist.json afterwards. The expander object is stored as the
        // manager's current playlist before the service starts. The outcome arrives as
        // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING. Both stop the spinner started at
        // the end.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179491_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179491/playlist_638277_531164_179491";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio179491_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179491_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179491_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179491_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179491_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179491_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the saved playlist file, passing maxAgeMillisecs as the
        // age-limit extra. onCreate passes 0 while track info is being restored, and a day
        // otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.LOAD",
                null, Audio179491.this, Audio179491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179491_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.action.SAVE",
                null, Audio179491.this, Audio179491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179491_playlist.json");
        // The SAVE action works on the manager's current playlist, so it is set just before the
        // intent is sent.
        Audio179491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise rebinding it. It
     * then restores the scroll position saved by savePosition and consumes any pending autoplay
     * requests.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, com.mivorio.dev531164.app638277.R.layout.audio_list_row_audio179491));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Read from getPreferences, the same private file savePosition writes; 0 when
                // nothing was saved.
                int itemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }
            // Pending autoplay runs only while the service is stopped, or while it is paused on
            // a different playlist. It never interrupts active playback. The pending flags are
            // cleared whether or not playback started.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                if (startPlaybackOnLoad) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
        }
    }

    /**
     * Starts the spinner by expanding the refresh item's action view. Before the options menu
     * exists it only sets refreshActive, and onCreateOptionsMenu calls back here once the item is
     * found. The flag is cleared as soon as the animation runs.
     */
    private void updateRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActive = false;
        } else {
            refreshActive = true;
        }
    }

    private void clearRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a spinner requested before the menu was built
        // does not start later.
        refreshActive = false;
    }

    /**
     * The stored name takes priority: valueOf turns "REPEAT_MODE" from the named preferences into
     * a mode, with OFF when nothing is stored. A stored string that names no RepeatMode makes
     * valueOf throw. The playlist and the service are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode
                    : (audioService != null) ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named file, shared by any code that opens the same name. getPreferences, by contrast,
        // is private to this activity class.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Same lookup order as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode
                    : (audioService != null) ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Needs the time view to exist already. The blinking stops and the view is made visible at once so it always
     * ends on a shown label.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass null to mean no toast.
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

    // Fills the track info fields from stream metadata.
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        // empty() is compared by reference, so only null or that exact instance takes the plain
        // branch. Example: item title "Radio" with song title "News" gives "Radio", two line
        // separators, then "News". The status text lists online or offline, current and unique
        // listeners, peak, maximum and bitrate on separate lines.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    (item.title + newline + newline + metadata.getSongTitle()) : item.title;
            // A status of 0 selects the offline text; any other value selects online.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here, so dialog 2 hides those sections after this
        // method fills the fields.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Package-private so code outside this class can call it. Clearing the task and pending item
     * first means a later cancel of the progress dialog finds no task to stop. The dialog work is
     * posted to the main-thread handler. removeDialog(3) drops the progress dialog so the next
     * lookup creates it again. Dialog 2 then opens with its scroll reset.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isDifferentFromLastBad, so a null uri or one
                    // equal to lastBadHtmlUrl is recorded with the second label.
                    Analytics.trackEvent("Audio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Ends the pending track-info lookup; the tag listener and the asset fallback call it.
    void endTrackInfoLookup() {
        // Only the references are dropped; no dialog is dismissed here.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. A service with no playlist
        // receives the new one directly, without any index or state copying.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the list this screen held, no index work is
                // needed. Otherwise the new list must be the same playlist as the service's, or
                // the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index still matches
                    // the service's current item. Otherwise the new list is searched by item
                    // first, then by uri. Example: the service is at index 4, the item there
                    // differs from the playing one, and the playing item is at index 2 of the new
                    // list, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state; savePosition later stores it
                // as "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 whenever the service gets a new playlist. The other
            // playlist hand-offs in this class do the same.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service. With no
     * service, or when the service is on another playlist, everything shows an idle "no track"
     * state and the time label shows.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop sets the cached one to
        // null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track the bar stays enabled with its progress at 0, and the times and
                // title are left as they are.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none has been shown yet or it reads
                    // no_track, so a message set by a broadcast, such as an error, stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar then shows 0 and the
                    // label shows 0:00, and the same rule applies to the total time below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // keeps re-posting itself for as long as that holds.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service is on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled, both times show 0:00, the title reads no_track
                // and the rows are redrawn so no row appears as current in the service.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean enable) {
        // Exactly one of play and pause is visible: pause while the service is playing this
        // playlist, play otherwise. Example: enable true while the service plays another playlist
        // still shows play.
        boolean playing = enable && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev531164.app638277.R.string.Audio179491_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return permissionChecker.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is passed on unchanged, -1 included; without a
                    // playlist, 0 is sent.
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio179491_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179491");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop need only a service reference; they do not check which
                    // playlist it plays.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next mode is decided from the stored mode, not from the indicator's
                // appearance.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts the
        // lookup from pendingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 run only when their feature switch is on. They go through the
        // write-settings request first when that is not yet granted, and the type code passed on
        // equals the group id.
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // Share text comes from describeTrack for the row, with the TrackLabels label as
                // the fallback when that text is empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads a downloadable, non-live row, then plays it. The AudioService play intent
            // carries the row index, playlist id, manager action prefix, title and a PendingIntent
            // that reloads the saved playlist. The whole play intent is then wrapped in a
            // PendingIntent for the cache service: passed directly when it is bound, otherwise
            // sent through a DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents are not merged with any earlier ones that have the
                        // same action.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179491_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio179491_PlaylistManager.createLoadIntent(this, "Audio179491_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // When no PendingIntent comes back, nothing is downloaded and the user
                        // sees a toast.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        // This break leaves the switch, so a started download reaches the
                        // analytics calls after it; other outcomes in this group return true
                        // below.
                        break;
                    }
                }
                return true;
            }
            // Download without autoplay: through the bound cache service when available, otherwise
            // through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling works only through a bound cache service; when it is unbound, nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row and then reach the analytics calls.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16: {
                // Pause, and stop in the next group, act only when the row is the current track of
                // the playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Resets a row's saved progress. For the row currently playing from this playlist
                // it also seeks the service to 0. The rows are redrawn only when something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deleting the cached copy goes to the bound cache service when available,
                // otherwise through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through a break: groups 14 and 15, and group 11 after a download was
        // started.
        getAnalyticsEvent();
        getString(R.string.Audio179491_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179491");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179491_activity_title);
        // The controls are inflated from a ViewStub. setInflatedId(NO_ID) leaves the inflated root
        // with its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; this call and later ones such as playTrack use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores the fields saved by onSaveInstanceState, under the same keys. A saved
        // pendingTrackInfoItem marks a lookup as pending even when the dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // The saved title is drawn at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        // With no manager load or expansion running, this screen decides for itself. Otherwise the manager's
        // broadcasts deliver the playlist, and this branch only restores the refresh flags and
        // spinner.
        if (!Audio179491_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file, and expanded later if loading
            // fails. Any other playlist is built straight from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179491_track_types,
                    R.array.Audio179491_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // accept a saved playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179491/playlist_638277_531164_179491";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio179491_track_files,
                        R.array.Audio179491_track_titles,
                        R.array.Audio179491_track_descriptions,
                        R.array.Audio179491_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The persisted shuffle and repeat modes are applied before build, so the first
                // list shown already uses them.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179491_track_types,
                        R.array.Audio179491_track_files);
            }
            // Restarts the spinner for an expansion still running from before.
            if (Audio179491_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the accent come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state every time the screen leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs on every showDialog call, so each showDialog(3) starts a fresh lookup and each
        // showDialog(2) refills the info view.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the dialog from the track-info fields. The title falls back to
                // track_has_no_title. Artist, album, year, status and description each show their
                // heading, divider and text only when non-empty, and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the new description
                                // text has a height to scroll within.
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
            }

            case 3: {
                // Starts the lookup the progress dialog waits on. A live stream queries metadata
                // unless its uri matches lastBadHtmlUrl, in which case empty metadata is shown at
                // once. An asset is opened from the playlist folder. Anything else goes through
                // RemoteInfoTask.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new Audio179491ItemListener(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                        break;
                    } else {
                        pendingTrackInfoItem = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio179491MetadataListener(this, audioItem));
                            trackInfoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio179491ErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179491MetadataListener(this, audioItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                        break;
                    }
                } else {
                    // Without a pending item, Audio179491ToastRunnable is posted and the error is
                    // recorded in analytics.
                    if (handler != null) {
                        handler.post(new Audio179491ToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progDialog = new ProgressDialog(Audio179491.this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel arriving after showTrackInfo has cleared the task does nothing
                        // here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return (dialog);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when showShareAction is
        // false it is removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The return value comes from the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the lookup's background thread. The service reference is
        // dropped because no further bind callbacks reach this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // When handled is false the item also goes to super: repeat items without a playlist, both
        // shuffle items even after the mode was applied, and unknown ids.
        boolean handled = true;

        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                // Only shows a toast; it does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio179491.this, audioService.getClass()));
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position before the expansion replaces the playlist, so
                // refreshPlaylistView can restore it.
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio179491_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179491");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }

            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current item's uri,
                // even when the service plays another playlist. Without a service track it
                // describes this playlist's current item. If everything is empty, it falls back to
                // a TrackLabels label.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the type codes from ensureStoragePermissionThenSet; a grant
        // sets the stored row as that sound. A denial or an empty result, which occurs when the
        // request is interrupted, starts nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, including codes handed to super.
        permissionRequestCode = -1;
        permissionItemIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: re-expanded if the manager reports
        // EXPANDED, reloaded with a one-day limit if it reports SAVED.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio179491_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Recorded before the base class returns its instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys mirror the ones onCreate reads. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise the key is left out and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is running, so its presence alone tells onCreate that track
        // info is pending.
        if (pendingTrackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a connection exists or a bind is already in flight;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            // Binds again whenever cacheBound is false, including after onStop has unbound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so repeated start and stop cycles never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this runs before the bind completes, so the controls show the idle
        // state until onServiceConnected calls updateControls again.
        updateControls();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio179491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a completed connection; a bind still pending keeps serviceBindPending
        // true, so the next onStart does not bind again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped. progressUpdater stops re-posting once seekBar is null, and
        // the next lookups find fresh views.
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // Stops the spinner; onCreateOptionsMenu starts it again only if refreshActive is set
        // again.
        clearRefreshAnimation();
    }


    /**
     * Updates the bar and the current time, then re-posts itself after 1000 ms while the service
     * is playing. The loop ends when playback stops or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position is known: the label shows 0:00 and the value is still
                // passed to the bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the stored shuffle mode: shuffle_mode_off for
        // SEQUENTIAL, shuffle_mode_on otherwise.
        final android.view.MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModes = shuffleMode.getSubMenu();
            if (shuffleModes != null) {
                final android.view.MenuItem selected = shuffleModes.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        final android.view.MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModes = repeatMode.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and unknown repeat modes check repeat_mode_off; ONE_TRACK and ALL_TRACKS
                // check their own entries.
                int idResource = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        idResource = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        idResource = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                final android.view.MenuItem selected = repeatModes.findItem(idResource);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings. Any other type throws
        // IllegalArgumentException, and setAsSound is only ever given these three.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so they never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button, keeps the
                        // time label visible and resets the progress before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing: {
                        // updateControls redraws everything from the service and restarts the
                        // progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }

                    case Paused: {
                        // Paused shows the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // Stopped resets the progress and time and shows the play button. The
                        // title is blanked unless it already reads no_track, so an idle no_track
                        // title survives.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty one is blanked while the
                // service is stopped, unless the title already reads no_track, which matches the
                // Stopped handling above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                // Error messages replace the title until the next text or state broadcast.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles the cache service's per-row state with the files on disk and with current
     * playback. It reports whether anything changed, so onPostExecute redraws the rows only when
     * needed. All fields are read through the enclosing activity.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179491 activity = Audio179491.this;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // activeTrack compares each row with the service's current item; when another
                    // playlist is playing, AudioItem.empty() stands in for that item.
                    AudioItem activeItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean activeTrack = item.matches(activeItem);
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // A row flagged as cached loses the flag when caching is off,
                                    // it has no file name, or its file no longer exists.
                                    if (!keepCache || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED row whose file is gone, or one whose
                                        // caching is off, drops back to NONE; otherwise it is
                                        // flagged as cached. Both outcomes count as a change.
                                        if (!keepCache || activity.cacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED row is downloaded if it is
                                // downloadable and not live. A row still marked PLAYING or
                                // STREAMING that is no longer the active track becomes STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !activeTrack) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The active row of the playing playlist is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingPlaylist && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(key,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; continue skips rows whose
                    // state already matches their file, so only rows that changed mark the result
                    // as modified.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (!keepCache || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!keepCache || activity.cacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The Boolean result is passed to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synchPlay is computed before the playlist field is replaced, so it compares the
                // service with the previous list. It is true when the service has no playlist or
                // holds the same one.
                boolean synchPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistLoaded = Audio179491_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    // The persisted modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (synchPlay) {
                        // When synchPlay holds, the service is also handed the loaded list
                        // directly, with its start position reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to expanding the playlist from the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded playlist but without the save, since the expand
                // request itself asked the manager to save afterwards.
                boolean synchPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistExpanded = Audio179491_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (synchPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                clearRefreshAnimation();
            } else if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev531164.app638277.Audio179491.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
