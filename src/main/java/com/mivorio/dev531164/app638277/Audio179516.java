/*
 * Shows a playlist of bundled audio tracks in a RecyclerView and drives a bound AudioService
 * through buttons, a seek bar, shuffle and repeat toggles, and per-row context menu actions. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio179516_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * list. AudioServiceReceiver turns player broadcasts into seek bar, time, title and button
 * updates. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes all of it, so every playback call checks audioService or cacheService for null first.
 * Shuffle and repeat modes persist in shared preferences and are pushed to both the local playlist
 * and the service's playlist. Track info is fetched in the background behind a progress dialog (id
 * 3) and shown in an info dialog (id 2), with its text kept in fields that survive recreation
 * through the saved-state bundle.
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
 * The activity is its own click listener for every control button and its own row-click and
 * context-menu listener, which is why onCreate and refreshList pass this to the buttons and to
 * PlaylistAdapter.
 */
public class Audio179516 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so all instances share one helper; in this class it is read only by shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track text can be
     * made from the service or the playlist.
     */
    int listIndex = -1;
    /**
     * Together with pendingTrackIndex this carries a sound request across the settings screen and
     * the permission dialog; 1, 2 and 3 mean ringtone, notification and alarm, matching the
     * context-menu group ids and permission request codes, and -1 means nothing is pending.
     */
    private int pendingPermRequest = -1;
    /**
     * Playlist row index saved for the pending sound request. Every path that finishes or abandons
     * the request resets it to -1 together with pendingPermRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects
     * loading through the manager in onCreate, re-expansion or reload in onRestart, and saving in
     * onStop, and it survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated toggles replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor start equal and are replaced by applyThemeColors;
     * update*Indicator uses activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background of the music_controls bar, set by applyColors when a background color other than
     * -1 arrives.
     */
    private int controlsColor;
    /**
     * Root of the inflated info dialog layout. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. showTrackInfo writes them,
     * onPrepareDialog reads them, and the saved-state bundle carries them so a recreated activity
     * shows the same info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the lookup, cleared when the lookup ends, and saved as GettingTrackInfo so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it with
     * interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * volatile, so a read on the main thread sees the latest write from any thread. A live stream
     * whose uri equals this value skips the metadata fetch and shows empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound mirrors the audio connection state; bindRequested blocks a second bindService
     * from onStart while the first bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * The activity's working playlist. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so the two then share the current index and
     * state.
     */
    private Playlist playlist;
    /**
     * Each flag gates both adding its context-menu entry in onCreateItemContextMenu and acting on
     * it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding serviceHolder;
    /**
     * Remembers that the refresh spinner was requested while no menu item existed;
     * onCreateOptionsMenu replays the request, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: the runnable shows the view when this is true and then flips it, so the view
     * alternates each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread; showTrackInfo and onPrepareDialog post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the last text passed to setTrackTitle. refreshPlaybackUi and the broadcast handlers
     * compare it against the no_track string, and it is saved as StatusText.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. startTitleBlink runs it
     * while the service is paused on this playlist, and stopTitleBlink stops it and forces the
     * view visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn ? View.VISIBLE : View.INVISIBLE));
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * True while the info dialog is meant to be on screen. Its OK button and cancel listener clear
     * it, and a recreated activity reads it back from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It needs both a playlist and a
     * bound service, so whichever of onServiceConnected and refreshList runs last plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Connection to AudioService. Binding starts in onStart or playTrackAt, and this callback
     * reconciles the service's playlist with the activity's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service comes from the binder's serviceRef. Later code checks audioService for
            // null before use, which covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed from the service before the playlists are reconciled, so an
            // unrelated playlist in the service shows as the idle state.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // Reconciliation: a service with no or an empty playlist receives ours, set to start
            // at position 0 without auto-resume. A service holding the same list makes the
            // activity adopt the service's instance so both share one current index. A service
            // playing a different list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(sPlaylist)) {
                        playlist = sPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so row state matches what
                        // the service plays.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sPlaylist);
                    }
                }
                // Auto-play runs only when the service is stopped or paused on another list.
                // Example: autoPlayTrack 3 with the service paused on this same list plays
                // nothing, but the request is still dropped by resetting it to -1.
                if (autoPlayTrack >= 0) {
                    boolean sameSet = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameSet)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after binding because the stored modes are read back and
            // loadShuffleMode and loadRepeatMode can fall back on the service's own modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is bound, it is told to switch to audio_cache.dat and to load
            // Audio179516_cache.dat; the row download, cancel, progress and delete actions call it
            // directly while it is bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179516_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the connection so nothing keeps the holder past the binding.
            serviceHolder = null;
        }
    };
    /**
     * Progress updater: it reads the service position every second and reschedules itself only
     * while the service reports playing, so it stops on its own after a pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means the service has no position yet; the label then shows 0:00 instead of a
                // formatted negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio179516.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio179516.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    private static String getEventName() {
        // Returns audio_event: "Audio" lower-cased plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * trackIndex is the playlist index and type the sound type: 1 ringtone, 2 notification, 4 alarm.
     * Each failed precondition shows a toast and returns without starting SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int type) {
        // The checks run in order, and the first failure shows its toast and ends the call:
        // mounted external storage, a playlist, a valid index, a non-live item, then telephony for
        // ringtones only. The storage and live-stream messages pass the type through
        // getSoundTypeLabel, which throws for anything but the three RingtoneManager type
        // constants.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                // isValidIndex guards getItem; an out-of-range index such as -1 leaves item null
                // and leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the item, the playlist folder it lives in, and the
                    // RingtoneManager type. The outcome comes back as RINGTONE_SET or ERROR
                    // broadcasts, which SetRingtoneReceiver is registered for in onStart.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The positive and negative buttons share one listener, so that listener tells them apart
        // by which. Back or a tap outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE
        // marks a device without a phone radio, such as a Wi-Fi-only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNotLastBadHtml(final String url) {
        // A null url counts as bad and returns false. Example: with lastBadHtml "a", url "a" gives
        // false and url "b" gives true.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Idle branch, used when no service is bound or the service plays another playlist:
            // the seek bar is disabled and reset, times read 0:00, the title reads no_track, and
            // blinking stops.
            if (this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Rows are redrawn so they reflect that this playlist is not the one playing.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Without a track only the progress is reset and the bar stays enabled; with one,
                // the bar's max becomes the service duration so positions map straight onto
                // progress.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // error or metadata text set by broadcasts is not overwritten by every
                    // refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress updater, which keeps running only
                        // while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh; it only acts on user drags.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags (fromUser) seek. Programmatic setProgress calls from the
                        // updater would otherwise seek the player in a loop.
                        if (fromUser && Audio179516.this.audioService != null) {
                            // Seeking reaches the service only when this playlist is the one
                            // playing, but the time label follows the drag in either case.
                            if (Audio179516.this.isPlayingPlaylist()) {
                                Audio179516.this.audioService.seekTo(progress);
                            }
                            Audio179516.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the service state; updatePlayPauseButtons also
                // requires this playlist to be playing.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // The stored PLAYLIST_MODE name is turned into the enum, with SEQUENTIAL as the default.
        // valueOf never returns null and throws on an unknown stored name, so the fallback chain
        // (playlist, then service, then SEQUENTIAL) runs only when no preferences object is
        // available.
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Every mode other than SHUFFLE sets the shuffle drawable and the inactive tint;
            // SHUFFLE only switches to the active tint and keeps the current drawable.
            switch (shuffleMode) {
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named private store, while list position and player state go to
        // getPreferences, which is keyed by the activity class; the two stores do not share keys.
        return this.getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingPlaylist() {
        // The central test for whether this activity's list is what the service is playing. Most
        // button, broadcast and UI paths branch on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void stopTitleBlink() {
        // Stopping also forces the elapsed-time view visible, so a pause that ends mid-blink does
        // not leave it hidden.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePosition() {
        if (this.layoutManager == null) {
            return;
        }
        // The first fully visible row is saved. -1, when no row is fully visible such as on an
        // empty list, is stored as 0, and refreshList scrolls back to the stored row.
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before onPause returns.
                edit.commit();
            }
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int accentColor) {
        // -1 means no background color was given and leaves the controls bar as it is. The accent
        // color goes on to applyThemeColors, which treats -1 the same way.
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored. Otherwise one Toast, created on first use, gets the
        // new text and is shown again.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setTotalTimeText(final String text) {
        // The view is looked up once and cached; until it exists, calls do nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void applyThemeColors(int color) {
        // With -1 the active color comes from the text color of the toolbar theme. If that theme
        // attribute does not resolve, activeColor keeps its previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        // The inactive color starts as the active one and becomes the theme's secondary color for
        // it when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        // Play, pause, prev, next, the title and both times take the active color; the shuffle and
        // repeat indicators take the inactive one until update*Indicator tints them by mode.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Entries exist only for a valid row. Group ids mean 6 info, 1 ringtone, 2 notification, 3
        // alarm and 4 share, and each item id is the row position, which onContextItemSelected
        // reads back as the playlist index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets a generic header and the sound and share entries, but no
                // info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED install a new playlist, NOT_LOADED
     * starts an expansion, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist, before the swap: true when the
                // service has no playlist or holds the same one. It stays false without a service,
                // which keeps the later service call from running on null.
                boolean autoPlay = false;
                if (Audio179516.this.audioService != null) {
                    if (Audio179516.this.audioService.getPlaylist() == null || Audio179516.this.audioService.getPlaylist().isSamePlaylist(Audio179516.this.playlist)) {
                        autoPlay = true;
                    }
                    else {
                        autoPlay = false;
                    }
                }
                // The saved modes are read before the swap so the loaded playlist takes the user's
                // stored shuffle and repeat settings rather than whatever it was saved with.
                final Playlist.RepeatMode repeatMode = Audio179516.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio179516.this.loadShuffleMode();
                // The manager hands over the loaded list through its static current-playlist slot
                // rather than through the intent.
                final Playlist loaded = Audio179516_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio179516.this.playlist = loaded;
                    Audio179516.this.playlist.repeatMode = repeatMode;
                    Audio179516.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list is redrawn, the indicators
                    // updated, and the playlist saved back with the applied modes.
                    Audio179516.this.syncServicePlaylist(Audio179516.this.playlist);
                    Audio179516.this.refreshList();
                    Audio179516.this.updateShuffleIndicator(Audio179516.this.loadShuffleMode());
                    Audio179516.this.updateRepeatIndicator(Audio179516.this.loadRepeatMode());
                    Audio179516.this.savePlaylist();
                    if (autoPlay) {
                        // When autoPlay holds, the service is given this list again and set to
                        // start at position 0.
                        Audio179516.this.audioService.setPlaylist(Audio179516.this.playlist);
                        Audio179516.this.audioService.startPosition = 0;
                    }
                    Audio179516.this.refreshPlaybackUi();
                    // Restores the paused blink when the service is paused on this playlist.
                    if (Audio179516.this.audioService != null && Audio179516.this.isPlayingPlaylist() && Audio179516.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio179516.this.startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                Audio179516.this.expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, without the save (expandPlaylist asked the
                // manager to save after expanding) and without a playback UI refresh.
                boolean autoPlay2 = false;
                if (Audio179516.this.audioService != null) {
                    if (Audio179516.this.audioService.getPlaylist() == null || Audio179516.this.audioService.getPlaylist().isSamePlaylist(Audio179516.this.playlist)) {
                        autoPlay2 = true;
                    }
                    else {
                        autoPlay2 = false;
                    }
                }
                final Playlist.RepeatMode repeatMode2 = Audio179516.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio179516.this.loadShuffleMode();
                final Playlist expanded = Audio179516_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio179516.this.playlist = expanded;
                    Audio179516.this.playlist.repeatMode = repeatMode2;
                    Audio179516.this.playlist.shuffleMode = shuffleMode2;
                    Audio179516.this.syncServicePlaylist(Audio179516.this.playlist);
                    Audio179516.this.refreshList();
                    Audio179516.this.updateShuffleIndicator(Audio179516.this.loadShuffleMode());
                    Audio179516.this.updateRepeatIndicator(Audio179516.this.loadRepeatMode());
                    if (autoPlay2) {
                        Audio179516.this.audioService.setPlaylist(Audio179516.this.playlist);
                        Audio179516.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist came back.
                Audio179516.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Only an expansion error stops the
                    // spinner; save and load errors change nothing here.
                    final PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio179516.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view stops the spinner shown in the refresh item.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts now; otherwise refreshAnimating records
        // the request, and onCreateOptionsMenu calls this again once the item exists, which then
        // clears the flag.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant; from 23 on,
        // Settings.System.canWrite reports it.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void requestSettingsPermission(final int ringtonePermRequest, final int trackIndex) {
        // Saved before the dialog opens so onActivityResult can continue the request after the
        // settings screen returns.
        this.pendingPermRequest = ringtonePermRequest;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // The negative button falls through to default, clearing the pending request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that grants write-settings access to this app's
                        // package. Request code 50 is matched in onActivityResult.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        Audio179516.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {}
                    default: {
                        Audio179516.this.pendingPermRequest = -1;
                        Audio179516.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio179516.this.pendingPermRequest = -1;
                Audio179516.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * pendingTrackIndex holds the track index, not a sound type. onRequestPermissionsResult
     * passes it to setAsSound as the index.
     */
    private void requestRingtonePermission(final int pendingPermRequest, final int trackIndex) {
        this.pendingPermRequest = pendingPermRequest;
        this.pendingTrackIndex = trackIndex;
        // Second step of the sound request: external-storage write access. If it is already
        // granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, which happens after an earlier denial, the
            // request waits behind a confirmation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field, holding 1, 2 or 3, is the permission request code,
                                // which onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio179516.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio179516.this.pendingPermRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {}
                            default: {
                                Audio179516.this.pendingPermRequest = -1;
                                Audio179516.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio179516.this.pendingPermRequest = -1;
                        Audio179516.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt opens directly with the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermRequest);
            }
        }
        else {
            // Request codes map to RingtoneManager types. Example: code 2 with row 5 calls
            // setAsSound(5, TYPE_NOTIFICATION), and both pending fields are then reset.
            switch (pendingPermRequest) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Every mode sets the drawable; ONE_TRACK uses the repeat-one drawable. OFF and any
            // unlisted mode use the inactive tint, and ALL_TRACKS and ONE_TRACK use the active
            // tint.
            switch (repeatMode) {
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void expandPlaylist() {
        // An empty playlist built from the expander goes into the manager's static slot first; the
        // manager then fills it from the four resource arrays named in the extras and, as asked,
        // saves it to Audio179516_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179516_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio179516/playlist_638277_531164_179516";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio179516_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179516_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179516_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179516_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179516_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179516_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner starts now and stops when PlaylistManagerReceiver gets EXPANDED or an
        // expansion ERROR.
        this.startRefreshAnimation();
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager receives the file name and an age limit in milliseconds: callers pass
        // 86400000 (24 hours) or 0. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
        // triggers expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.action.LOAD", null, this, Audio179516_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179516_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on the view id; each playback action goes to the service as an intent built
        // from the service's own action strings.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service even if it was playing another one,
                // starting at the list's current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getString(R.string.Audio179516_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179516");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When this list is not the one playing, prev and next only move the local cursor and
            // redraw the rows; otherwise the service changes track.
            if (!this.isPlayingPlaylist()) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.next) {
            if (!this.isPlayingPlaylist()) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            switch (this.loadRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The local list is reshuffled on every switch to SHUFFLE.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the local one, so
            // a service that shares this playlist's instance or order is not shuffled a second
            // time. Without a local playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode name is stored under PLAYLIST_MODE, the key loadShuffleMode reads.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference. The toast is skipped for the menu paths, which pass null.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        // Builds the share line for an item: the title with its non-empty artist, album and year
        // in parentheses, followed by the uri when the item has a URL. Example: title Song, artist
        // A, empty album, year 1999 gives "Song (A, 1999)".
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the uri alone is used, or an empty text when the uri is empty too.
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasUrl()) {
                    // The title is non-empty on this branch, so the result is the title, a space,
                    // then the uri.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
        }
        // Even an empty text goes through listening_to, so the result is never empty. Callers that
        // check for length 0 see that case only if the resource itself formats to nothing.
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio179516_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown when the shared helper reports them enabled for the "none" key.
        return Audio179516.activityHelper.isEnabled(this, "none");
    }

    private String getSoundTypeLabel(final int type) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshList can scroll back to it.
        super.onPause();
        this.savePosition();
        this.retainedInstance = false;
    }

    static void deliverTrackInfo(final Audio179516 activity, final AudioItem item, final TrackMetadata2 mediaInfo) {
        // Static entry point the track-info helpers use to hand results back to an activity
        // instance.
        activity.showTrackInfo(item, mediaInfo);
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 mediaInfo) {
        // Lookup state is cleared on the calling thread, and the UI work is posted to the
        // main-thread handler, so this may be called from a background callback.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is dismissed and discarded before the info dialog opens.
                    removeDialog(3);
                    String s = "";
                    String line_separator;
                    // No metadata, or the shared empty instance compared by identity, leaves only
                    // the item title and an empty stream section, which onPrepareDialog then
                    // hides.
                    if (mediaInfo == null || mediaInfo == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = s;
                    } else {
                        line_separator = System.getProperty("line.separator");
                        // With metadata the title gains a blank line and the stream's song title,
                        // and the stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        if (mediaInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + mediaInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        s = getString((mediaInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator;
                        s += getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + line_separator;
                        s += getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + line_separator;
                        s += getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + line_separator;
                        s += getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                        trackInfoShoutcast = s;
                    }

                    // Artist, album and year are always blanked, so those sections stay hidden in
                    // the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(2);
                    // The event label records whether the uri differed from the last bad one.
                    Analytics.trackEvent("Audio", "Show Track Info", Audio179516.this.isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless this activity's playlist is the one the service plays.
            if (!Audio179516.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name in the extra.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped: {
                        if (Audio179516.this.seekBar == null) {
                            Audio179516.this.seekBar = (SeekBar)Audio179516.this.findViewById(R.id.seekbar);
                        }
                        if (Audio179516.this.seekBar != null) {
                            Audio179516.this.seekBar.setProgress(0);
                        }
                        Audio179516.this.setCurrentTimeText("0:00");
                        Audio179516.this.updatePlayPauseButtons(false);
                        Audio179516.this.stopTitleBlink();
                        // A stop clears the title unless it already reads no_track.
                        if (Audio179516.this.statusText != null && !Audio179516.this.statusText.equals(Audio179516.this.getString(R.string.no_track))) {
                            Audio179516.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // While preparing, the title takes the service's now-playing text and the
                    // pause button shows before audio starts.
                    case Preparing: {
                        if (Audio179516.this.audioService != null) {
                            Audio179516.this.setTrackTitle(Audio179516.this.audioService.getNowPlayingText());
                        }
                        Audio179516.this.updatePlayPauseButtons(true);
                        Audio179516.this.stopTitleBlink();
                        if (Audio179516.this.seekBar != null) {
                            Audio179516.this.seekBar.setProgress(0);
                        }
                        Audio179516.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing reruns refreshPlaybackUi, which reads the duration and starts
                        // the progress updater.
                        Audio179516.this.refreshPlaybackUi();
                        Audio179516.this.updatePlayPauseButtons(true);
                        Audio179516.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        Audio179516.this.updatePlayPauseButtons(false);
                        Audio179516.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio179516.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts drive the bar directly; they are skipped while the seek bar
                // has not been looked up.
                if (Audio179516.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    Audio179516.this.seekBar.setProgress(position);
                    Audio179516.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and the title reads something other than no_track blanks the title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio179516.this.getString(R.string.no_track);
                }
                else if (Audio179516.this.audioService != null && Audio179516.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio179516.this.statusText != null && !Audio179516.this.statusText.equals(Audio179516.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio179516.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio179516.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first; then the content slot gets a CONTENT placement ad.
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Cases that leave handled false also go to the base class; the shuffle items take effect
        // here and still fall through.
        boolean handled = false;
        switch (itemId) {
            case R.id.refresh: {
                // Refresh saves the scroll position, then rebuilds the playlist from resources.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio179516_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179516");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items apply only when a playlist exists; otherwise the base class
                // gets the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's current track: listening_to around its
                // now-playing text, then its URL. Without one it uses the playlist's current item,
                // and if everything is empty, a label for listIndex.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.listIndex));
                }
                // Sent as plain text through ACTION_SEND so any app accepting text can receive it.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getString(R.string.Audio179516_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179516");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the sound requests from requestRingtonePermission; other codes go to
        // the base class. Both pending fields are reset afterwards, granted or not.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty array means the request was interrupted and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 returns from the write-settings screen. The grant is checked through canWrite
        // rather than resultCode; when granted, the saved request moves on to the
        // storage-permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Everything needed to rebuild the info dialog and the spinner goes into the bundle under
        // the keys onCreate reads back.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress dialog
        // shown while info loads.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The layout is inflated without a parent because the dialog supplies the
                // container; the reference is kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio179516.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio179516.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio179516.this.infoTask != null) {
                            Audio179516.this.infoTask.cancel(true);
                            Audio179516.this.infoTask = null;
                            Audio179516.this.pendingItem = null;
                            Audio179516.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Showing dialog 3 starts a lookup each time; showing dialog 2 copies the stored text into
        // its views.
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata unless their uri matches lastBadHtml, in
                    // which case the info dialog opens at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNotLastBadHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final MetadataTask streamTask = new MetadataTask(new ItemLoadCallback(this, pendingItem));
                            this.infoTask = streamTask;
                            streamTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            this.showTrackInfo(pendingItem, TrackMetadata2.empty());
                        }
                    }
                    else {
                        this.pendingItem = pendingItem;
                        final MetadataReceivedListener metadataReceivedListener = new MetadataReceivedListener(this, pendingItem);
                        // Local assets are read through an asset file descriptor at folder/uri.
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(metadataReceivedListener);
                            this.infoTask = assetTask;
                            try {
                                final String uri = pendingItem.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new AssetErrorInfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else {
                            // Anything that is neither live nor an asset is fetched from its uri
                            // by a RemoteInfoTask.
                            final RemoteInfoTask fetchTask = new RemoteInfoTask(metadataReceivedListener);
                            this.infoTask = fetchTask;
                            fetchTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else {
                    // Dialog 3 opened without an item: a toast is posted and the error is logged
                    // to analytics.
                    if (this.handler != null) {
                        this.handler.post(new Audio179516ToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            return;
        }
        // Each section (heading, divider line, text) is visible only when its value is non-empty
        // and GONE otherwise, so empty sections take no room.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String trackinfo_title;
                // A missing or empty title shows track_has_no_title.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackinfo_title = this.trackInfoTitle;
                } else {
                    trackinfo_title = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(trackinfo_title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when a description is shown, and it
                    // is posted so it runs after layout has measured the new text.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart an expandable playlist is re-expanded when the manager reports EXPANDED, and
        // reloaded if under 24 hours old when it reports SAVED; other statuses change nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio179516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies without recreating the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind carries the START action; BIND_AUTO_CREATE creates the service if it is not
        // running, and onServiceConnected finishes the setup.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, which avoids double registration; onStop unregisters it and clears the field.
        // broadcastManager comes from onCreate, which runs before onStart.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // The UI is refreshed before the service connects, which shows the idle state until
        // onServiceConnected refreshes it again.
        this.refreshPlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the action bar with the
        // share icon; with sharing turned off, the item is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist the manager is not saving or expanding is saved before stopping.
        if (this.playlistExpandable && !Audio179516_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Teardown mirrors onStart: the cache task is cancelled, both services unbound, and all
        // three receivers unregistered, so the next onStart binds and registers again from
        // scratch.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            // bindRequested is cleared with the binding so the next onStart may bind again.
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next lookups find fresh views.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        this.stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change retains this instance; onPause clears the mark.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check marks come from the stored modes each time the menu opens: shuffle_mode_on for any
        // mode other than SEQUENTIAL, and the repeat item matching the stored repeat mode, with
        // off as the default.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_off;
                if (this.loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(shuffleItemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.loadRepeatMode()) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(repeatItemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The item id is the playlist row set in onCreateItemContextMenu. Group 6 opens track
        // info, the other known groups act on that row, and an id of -1 goes to the base class.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // Sound entries need write-settings access first: without it the settings
                        // dialog opens, and onActivityResult resumes with the storage step.
                        // Example: ringtone on row 4 without the grant calls
                        // requestSettingsPermission(1, 4).
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            Intent intent = null;
                            // Shares the chosen row's text. A missing playlist or item shows a
                            // toast, and the menu item then falls to the return below the switch.
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String string = this.buildNowPlayingText(item);
                                    // buildNowPlayingText wraps even an empty text in
                                    // listening_to, so this fallback runs only when that format
                                    // yields nothing.
                                    if (string.length() == 0) {
                                        string = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.listIndex));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", string);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            // Download-then-play applies only to downloadable, non-live items. The
                            // play intent is wrapped in a PendingIntent that the cache service
                            // fires when the download finishes.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the load and play intents are not merged with earlier ones
                                // that differ only in extras.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179516_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio179516_PlaylistManager.createLoadIntent(this, "Audio179516_playlist.json");
                                // The nested load intent lets the play request reload
                                // Audio179516_playlist.json through the manager.
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same autoplay PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getString(R.string.Audio179516_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio179516");
                                return true;
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            // Download-only: no autoplay intent is attached, directly or through
                            // the DOWNLOAD intent.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the chosen row.
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        getEventName();
                        this.getString(R.string.Audio179516_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio179516");
                        return true;
                    }
                    case 16: {
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing, and clear the start position and auto-resume
                        // first.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // Resetting progress on the playing row also seeks the player to 0;
                            // for other rows only the cache service's stored progress is reset. A
                            // break here still reaches the return true after the switch.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent is sent.
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    // Group 6: the item becomes the pending lookup, and showDialog(3) triggers
                    // onPrepareDialog, which starts the fetch.
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            // Every item with an id other than -1 that reaches this point, group 6 or a break from
            // a known group, is reported as handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Created before onStart, which registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio179516_activity_title);
        // The controls bar is a ViewStub filled with music_controls; it is hidden if inflation
        // returns nothing.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID) the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip re-measuring on adapter
        // updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // true when a track info dialog was shown or being loaded before the restart
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Restoring state: an in-flight lookup (pendingItem present) counts as restoring track
            // info, like a dialog that was showing.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is put back on screen at once, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play request comes from the launching intent; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded, with age limit 0 when track
        // info was showing or loading and 24 hours otherwise; a non-expandable one is built
        // synchronously from the resource arrays and shown.
        if (!Audio179516_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179516_track_types, R.array.Audio179516_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179516/playlist_638277_531164_179516";
                final Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio179516_track_files, R.array.Audio179516_track_titles, R.array.Audio179516_track_descriptions, R.array.Audio179516_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = this.loadShuffleMode();
                filledExpander.repeatMode = this.loadRepeatMode();
                filledExpander.className = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshList();
            }
        }
        else {
            // If the manager is already busy, the receiver installs its result later; only a fresh
            // launch recomputes the expandable flags, and an expansion in progress shows the
            // spinner.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179516_track_types, R.array.Audio179516_track_files));
            }
            if (Audio179516_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so the RecyclerView
        // keeps its adapter across playlist swaps.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179516));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row saved by savePosition, 0 if none was saved.
            final int savedIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
            // paused on another list. Whichever runs second with both a playlist and a service
            // acts, and the request is cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean sameSet = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameSet)) {
                    playTrackAt(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameSet2 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSet2)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default. valueOf throws on an unknown name, so the
        // playlist and service fallbacks apply only without a preferences object.
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // The local cursor moves even when playback cannot start, so the list still reflects
            // the tap.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at index and a service exists.
        // Out-of-range taps do nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service receives this playlist and a play intent for the index, starting at
            // position 0 without auto-resume.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // If not yet bound, the play intent is also used to bind; onServiceConnected refreshes
            // the UI when the connection arrives, so the refresh here is skipped.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing this playlist; otherwise play shows, so
        // another screen's playback never flips these buttons.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179516.PlaylistManager.action.SAVE", null, this, Audio179516_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179516_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the
        // service starts.
        Audio179516_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no playlist, the
        // new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The receiver has already assigned newPlaylist to this.playlist, so this compares
                // the service's list with the incoming one. A different playlist in the service
                // returns without touching it.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the item there is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the service plays X at index 4 and the
                    // new list has X at 6, so index 6 is set.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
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
                // The new list takes the service's player state before replacing the service's
                // playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean isCachedFilePresent(final String fileName) {
        // A file counts as cached only when the cache service is bound, the name is non-empty, and
        // a file exists at the path the service gives for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-item flags and states with the files
     * on disk and with playback, returning whether anything changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179516 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both policies are read once per pass; with caching off, every cached flag is
                // treated as missing its file.
                final boolean storageAvailable = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When another list is playing, rows are matched against AudioItem.empty()
                    // rather than the service's current item.
                    final boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached flag without a present file, or with caching off, is
                                // cleared. A DOWNLOADED item without the flag gets it when its
                                // file is present and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on. A
                                // PLAYING or STREAMING state on any row that is not the current
                                // row of the playing list becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the playing list takes STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service leaves it unchanged.
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag-versus-file reconciliation runs, and
                    // rows whose state already matches the disk are skipped.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // The result is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
