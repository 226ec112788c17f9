/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService handles
 * downloads and cached copies. Playlist data arrives asynchronously from
 * Audio179587_PlaylistManager through local broadcasts (loaded, not loaded, expanded, error). Each
 * arrival is handed to the service by syncServicePlaylist and redrawn by refreshList. Player state
 * reaches the controls through AudioServiceReceiver broadcasts and a one-second progress runnable.
 * Services are bound and receivers registered in onStart and released in onStop, and audioService
 * stays null until the first connection. Track info, ringtone setting, sharing and cache actions
 * start from the per-item context menu.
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

public class Audio179587 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Shared by every instance; shouldShowAds asks it with the key "none" whether ads may appear
     * on this screen.
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last background color that applyColors received other than -1; the music controls
     * bar is painted with it.
     */
    private int musicControlsColor;
    /**
     * Mirrors the text last written by setTrackTitle, even when the title view could not be found.
     * It is saved under "StatusText", and several handlers compare it with R.string.no_track to
     * decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared only in onDestroy. Until
     * the first connection it is null, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onStop's unbind or a disconnect;
     * onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection is made. The context-menu cache actions call it directly when
     * it is non-null and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it so its loop stops at the next
     * isCancelled check.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured on save, restored in onCreate,
     * and applied by a posted scrollTo in onPrepareDialog; a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending or about to start; onPrepareDialog for dialog
     * 3 reads it to choose the lookup. It is saved as "GettingTrackInfo", and its presence makes
     * onCreate request the playlist file with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value skips the network metadata task and shows empty
     * metadata instead; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * whether the playlist goes through the manager's load, expand and save cycle or is built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service are present. Either path clears it afterwards, and onCreate starts it as false.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; it is null until the options menu is built, or when
     * needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested while no menu item existed, so onCreateOptionsMenu can
     * show it once the menu is built.
     */
    private boolean refreshActive;
    /**
     * Keeps the refresh action in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the OK button and cancel of dialog 2 clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in this class; it is passed to TrackLabels.getLabel when a share text would
     * otherwise be empty.
     */
    int selectedIndex = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone, notification or alarm request (1, 2 or
     * 3) across the permission dialogs and system screens; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts as semi-transparent white; applyThemeColor replaces both colors with theme colors,
     * and the indicators switch between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound reflects a live connection, while bindRequested marks a bind in flight.
     * Together they keep onStart and playTrack from calling bindService twice before
     * onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which sound and share entries appear in the context menu, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item and pins it as an action.
     */
    private boolean statusVisibleFlag = true;
    /**
     * Toggled by each blinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that created
     * the activity; showTrackInfo and onPrepareDialog use it to reach that thread from lookup
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is used once by
     * refreshList or onServiceConnected, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private boolean isNewHtml(String newHtml)
    {
        // A null uri counts as not new, so a live stream without a uri never starts the metadata
        // task.
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types.
     */
    private String getSoundTypeName(int type)
    {
        // The returned label is inserted into setAsSound's error toasts, such as the no-storage
        // and live-stream messages.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private boolean isPlaylistActive()
    {
        // True only when the service is bound and holds the same playlist as this screen, by
        // isSamePlaylist. Play/pause display, seeking, next/prev routing and all
        // AudioServiceReceiver handling depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Treats an unavailable TelephonyManager as having telephony. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23; earlier versions grant settings writes
        // at install, so the check returns true there.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request so onActivityResult (request code 50) can continue it after the system
     * write-settings screen returns. Any answer other than the positive button, or a cancel,
     * clears the pending request.
     */
    private void requestSettingsPermission(final int requestType, final int trackIndex)
    {
        // The request is stored before the dialog shows, because onActivityResult needs it after
        // the system screen returns and the dialog's own parameters are gone by then.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener prompt = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri makes the system screen open on this app's own
                        // write-settings toggle instead of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));

                        // Request code 50 is the only code onActivityResult handles; it rechecks
                        // canWrite there instead of trusting resultCode.
                        Audio179587.this.startActivityForResult(intent, 50);
                        return;
                }

                // Reached for the negative button too, because showConfirmDialog wires both
                // buttons to this listener and only BUTTON_POSITIVE returns early.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), prompt, cancel);
    }

    /**
     * requestType 1, 2 or 3 stands for ringtone, notification or alarm. The same number is used as
     * the permission request code, so onRequestPermissionsResult can map the answer back without
     * any other state.
     */
    private void requestStorageAndSet(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When permission is already held the sound is set at once and the pending state is cleared.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only after an earlier denial; the real request waits for the
            // positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener prompt = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds requestType here, so the request
                                // code again identifies the sound type.
                                ActivityCompat.requestPermissions(Audio179587.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                return;
                        }

                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), prompt, cancel);
            } else {
                // The answer arrives in onRequestPermissionsResult with requestType as its code,
                // and pending state is cleared there.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }

        }
        else
        {
            // Example: requestType 2 with storage already granted calls setAsSound(trackIndex,
            // TYPE_NOTIFICATION) at once. Any other value sets nothing but still clears the
            // pending fields below.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requires mounted external storage and a playable, non-live item. A ringtone also needs
     * telephony, while notification and alarm sounds do not.
     */
    private void setAsSound(final int trackIndex, final int type)
    {
        // Checked first because SetRingtoneService needs external storage; the toast names the
        // sound type through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range index leaves item null, which ends in the could-not-get-item toast
            // instead of an exception.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams have no fixed file to copy, so every sound type is refused for
                // them.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
                } else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                    // The work is done by SetRingtoneService, which gets the item, the playlist
                    // folder (used to find asset files) and the RingtoneManager type; its result
                    // comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    // Reached only for TYPE_RINGTONE on a device without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so onCreate's "GettingTrackInfo" check is true
        // only then.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the key is missing
        // and onCreate reads the default 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshActive is stored under this key so a recreated activity can show the refresh
        // spinner again once its menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view lookup fails, so later comparisons and saved
        // state follow the intended title.
        statusText = title;
        // The view is cached after the first lookup; playTrack and onStop clear the cache so the
        // next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // Same lazy lookup and caching as setTrackTitle, for the elapsed-time text.
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // Same lazy lookup and caching, for the duration text.
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setPlayPauseVisible(boolean shouldPause)
    {
        // The pause button shows only when playback is requested and the service is playing this
        // screen's playlist. Example: the service is playing another screen's list, so play stays
        // visible even though shouldPause was true.
        shouldPause = (shouldPause) && (isPlaylistActive());
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible after this method, as long as both views
            // exist.
            if (shouldPause)
                playButton.setVisibility(View.GONE);
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
            if (shouldPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void startRefreshing()
    {
        // With a menu item, the spinner is expanded right away and refreshActive becomes false.
        // Without one, refreshActive becomes true and onCreateOptionsMenu calls this method again
        // once the item exists.
        boolean noMenu = true;
        if (refreshMenuItem != null) {
            noMenu = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshActive = noMenu;
    }

    private void stopRefreshing()
    {
        // Clears the deferred flag too, so a menu built later does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActive = false;
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds PLAYLIST_MODE and REPEAT_MODE. List position and current track go
        // to getPreferences instead, which is a different file.
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    private void expandPlaylist()
    {
        // Expanding works in two halves. An empty PlaylistExpander result is placed in the
        // manager's static slot, then the manager service fills it from the resource arrays and
        // broadcasts PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179587_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179587/playlist_638277_531164_179587";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle and repeat come from preferences, so an expanded playlist keeps the user's
        // modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist must be in the static slot before startService, because the manager reads
        // it from there rather than from the intent.
        Audio179587_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179587_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179587_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179587_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179587_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179587_playlist.json");

        // The manager is asked to save the expanded result to Audio179587_playlist.json, which a
        // later loadPlaylistFile reads back.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop.
        startRefreshing();
    }

    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.LOAD", null, this, Audio179587_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179587_playlist.json");

        // The manager gets the maximum age of the saved file; onCreate passes 0 during track-info
        // work and 86400000 ms (24 hours) otherwise.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
        // receiver call expandPlaylist.
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.action.SAVE", null, this, Audio179587_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179587_playlist.json");

        // Saving reads the playlist from the same static slot that expanding fills, so it is
        // placed there before the service starts.
        Audio179587_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the playlists are compared.
                Playlist.prepare();
                // If the service's playlist equals this.playlist, no index is moved. The receivers
                // assign the new playlist to this.playlist before calling, so this test compares
                // the service against the incoming list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist identity means the service is busy with another list;
                    // it is left untouched and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item being
                    // played. Example: the index is 3, but the current item now sits at 5 in the
                    // new list, so indexOf finds 5 and that becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // The search by uri covers items that were rebuilt during loading
                                // and so no longer compare equal to the playing item.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex guards setCurrentIndex, so an index of -1 or one past the end
                    // leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the service's player state; saveListPosition later
                // writes it as "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 every time the service is handed a playlist in this class.
            audioService.startPosition = 0;
        }
    }

    private void refreshList()
    {
        // Called from onCreate before any data arrives and from the receivers afterwards; with no
        // list view there is nothing to attach.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context-menu and click
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179587));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's own preference file is where saveListPosition stores "listIndex", so the
        // list returns to the row that was first fully visible.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Autostart needs both parts; if the service is not yet connected, onServiceConnected runs
        // the same checks later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0)
        {

            // Example: autoPlayTrack 4 with the service stopped starts track 4. If the service is
            // paused on this same playlist, nothing starts, but the request is still consumed.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            }
            else if ((audioService.isPaused()) && (!samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Reset whether or not a track started, so the launching intent's request runs only
            // once.
            autoPlayTrack = -1;
        } else {
            // Without an autostart request or a pending refresh, nothing is played.
            if (!refreshPending) {
                return;
            }

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            }
            else if ((audioService.isPaused()) && (!samePlaylist)) {
                playTrack(0);
            }
        }
        refreshPending = false;
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The index is set on the playlist first, so the service receives a list whose current
            // item is the one requested.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter's item is used to check that the index exists; with no item, no intent
            // is sent and nothing changes in the service.
            item = adapter.getItem(index);
        }

        if ((item != null) &&
                (audioService != null)) {
            // The whole playlist goes to the service, so a start from this screen replaces
            // whatever list the service held.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // startPosition 0 and auto-resume off make an explicit start begin at the top of the
            // track.
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // If the service is not yet bound, onServiceConnected will call updateNowPlayingUi;
            // otherwise the controls are refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlayingUi();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            // SHUFFLE keeps whatever drawable the view already shows and only switches the tint to
            // activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
            // and differ only by tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            // The tint is applied after the switch, so every mode ends with an SRC_IN filter in
            // the chosen color.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The stored name wins and SEQUENTIAL is the default when nothing is stored. A stored
            // name that matches no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist and service fallbacks are used only when getPrefs returns null.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            // The local playlist is shuffled first; the service's copy is then compared with it.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service holds the same object, or a list already in the same order,
                // hasSameOrder is true and it is not shuffled again. Shuffling it again would make
                // the two orders differ.
                boolean needsShuffle = (playlist == null) || !otherPlaylist.hasSameOrder(playlist);
                if (needsShuffle) {
                    otherPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Same rules as getShuffleMode: OFF is the default, and a stored name that matches no
            // RepeatMode constant throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            // The service is told through setRepeatMode, while the local playlist field is set
            // directly; both must change so that next and previous follow the new mode whichever
            // list is active.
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

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during a scroll or with an empty list;
            // it is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored with the scroll
                        // position in the same commit.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void startTitleBlink()
    {
        // Stops the blink cycle and leaves the current-time text visible. It does nothing unless
        // both the blinker and the time view exist.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateNowPlayingUi() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));

        String timeStr = "";
        int time = 0;

        if (seekBar != null) {
            // With no service, or a service playing another list, every control goes back to its
            // idle look: zero times, the no_track title and the play button.
            if ((audioService == null) || (!isPlaylistActive())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when none is showing, so text already
                // set by a broadcast, such as an error message, is kept.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                time = audioService.getPosition();
                // A position or duration of -1 shows as 0:00. For example, 75000 ms goes through
                // TimeFormatter.format.
                if (time != -1) {
                    seekBar.setProgress(time);
                    timeStr = TimeFormatter.format(time);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                time = audioService.getDuration();
                if (time != -1) {
                    timeStr = TimeFormatter.format(time);
                } else {
                    timeStr = "0:00";
                }
                setTotalTimeText(timeStr);
                // The progress loop starts only while playing; progressRunnable reposts itself
                // every 1000 ms until playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. setProgress calls from the receivers and the runnable
                    // report fromUser false, so they never loop back into seekTo.
                    if ((fromUser) && (audioService != null)) {
                        // When the service plays another list, dragging still updates the time
                        // text here but does not seek.
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTimeText(timeStr);
                    }
                }
            });
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current index is sent, or 0 when there is no playlist; the
                // service gets the playlist first, so the index refers to this list.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio179587_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179587");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go through the service.
            // Otherwise only the local selection moves and the rows are redrawn.
            if (isPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Tapping toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
            // preferences.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Menu entries encode the action in the group id and the track index in the item id;
        // onContextItemSelected decodes both. An invalid index produces an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a real item; a null item gets the
                // generic header but still gets the sound and share entries.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private String buildListeningText(AudioItem item)
    {
        String trackInfo = "";
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
        // When hasUrl is true, a space and the uri are added, and the whole text goes into
        // R.string.listening_to.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackInfo = title;

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackInfo = trackInfo + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                }
                // The uri is added only for items whose hasUrl is true.
                if (item.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                // An item without a title falls back to its bare uri, without any hasUrl check.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }

        String listeningText = getString(R.string.listening_to, new Object[] { trackInfo });

        return listeningText;
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Makes the next display of the info dialog start at the top of the description.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Lookup state is cleared at once, before the post, so a rotation in between does not
        // restart the finished lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // Runs on the handler's thread: the progress dialog is removed before the info
                // dialog opens.
                removeDialog(3);

                String statusMsg;

                // The check against TrackMetadata2.empty() compares by reference. Null or empty
                // metadata shows only the item's title and description.
                if ((info == null) || (info == TrackMetadata2.empty())) {
                    trackInfoTitle = item.title;
                    statusMsg = "";
                } else {
                    String title = info.getSongTitle();

                    String newLine = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    // An item title "Radio" and song title "Track" give "Radio", two line
                    // separators, then "Track"; an empty song title leaves the item title alone.
                    if (title.length() > 0) {
                        trackInfoTitle = trackInfoTitle + newLine + newLine + title;
                    }

                    // Status shows online when info.status is nonzero, followed by lines for
                    // current and unique listeners, peak, maximum and bitrate.
                    statusMsg = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + newLine + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + newLine + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + newLine + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
                }

                trackInfoShoutcast = statusMsg;
                // Artist, album and year are blanked so onPrepareDialog hides those rows for
                // stream metadata.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                // The analytics label records whether the item's uri would start a fresh metadata
                // lookup.
                Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        // An item id of -1 does not come from this screen's per-item menu, so the base class
        // handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        String itemInfo = null;
        Intent sharingIntent = null;
        AudioItem item = null;
        boolean played = false;

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // Only the item is recorded before dialog 3 shows; onPrepareDialog then
                    // chooses and starts the lookup.
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // A disallowed entry breaks out of the switch and still returns true at the end,
                // so the selection counts as handled.
                if (!ringtoneAllowed) break;
                // The steps run in order: the write-settings grant (API 23 and later), then the
                // storage permission, then setAsSound. Each step can pause for the user and is
                // resumed through the pending fields.
                if (canWriteSettings()) {
                    requestStorageAndSet(1, trackIndex);
                }
                else {
                    requestSettingsPermission(1, trackIndex);
                }
                return true;
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    requestStorageAndSet(2, trackIndex);
                }
                else {
                    requestSettingsPermission(2, trackIndex);
                }
                return true;
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    requestStorageAndSet(3, trackIndex);
                }
                else {
                    requestSettingsPermission(3, trackIndex);
                }
                return true;
            case 4:
                if (!shareAllowed) break;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        itemInfo = buildListeningText(item);
                        // Falls back to a label from TrackLabels when the built text is empty.
                        if (itemInfo.length() == 0) {
                            itemInfo = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, selectedIndex) });
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, itemInfo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                    return true;
                }
                break;
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        // Download-then-play: the play intent becomes a PendingIntent that the
                        // cache side fires once the file is ready, so playback starts from the
                        // downloaded copy.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and a PendingIntent that loads the saved playlist
                        // file go with the play intent.
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179587_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio179587_PlaylistManager.createLoadIntent(this, "Audio179587_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next so
                        // the two do not replace each other.
                        playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise an intent with
                        // AUTOPLAY true and the same PendingIntent starts the download.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        // Counts as a play for analytics even though playback starts only after
                        // the download.
                        played = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    // Download only: the same checks as case 11, with AUTOPLAY false when going
                    // through an intent.
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it the selection falls through and
                // still returns true.
                if ((playlist != null) && (cacheService != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both play entries go through playTrack, which also binds the service when
                // needed.
                playTrack(trackIndex);
                played = true;
                break;
            case 16:
                // Pause and stop (case 17) act only when the service is playing this list and this
                // track is the current one; otherwise nothing is sent.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // Restart: for the current track the service seeks to 0, and in every case
                    // with a bound cache service the stored progress for that uri is reset to 0.
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    // Rows are redrawn so progress shown for the track goes back to the start.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The cached copy is deleted directly or through a DELETE intent; either
                        // way the selection counts as handled.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the play paths (cases 11, 14 and 15) record a play event.
        if (played) {
            getEventName();
            getString(R.string.Audio179587_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio179587");
        }
        return true;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is reused, so quick taps replace the shown text instead of queueing
            // one toast each.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback)
    {
        // Both buttons call okCallback and are told apart by its which argument; back and outside
        // taps call cancelCallback.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelCallback).create();

        dialog.show();
    }

    /**
     * Brings cache records in line with files on disk and with the player, off the main thread. It
     * returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio179587 activity;

        CacheSyncTask()
        {
        }

        protected void onCancelled()
        {
        }

        protected Boolean doInBackground(Void[] args)
        {
            boolean changed = false;

            boolean enableCache = true;
            boolean enableQueue = true;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return Boolean.valueOf(changed);
            }
            enableCache = CachePolicy.isCacheEnabled();
            enableQueue = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() becomes the comparison
                // target, so isActiveTrack compares each item against the empty item instead of a
                // real current one.
                AudioItem activeItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // isCancelled is checked on every pass, so onStop's cancel stops the loop at the
                // next item.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                            continue;
                    }
                    String url = item.uri;
                    boolean isActiveTrack = item.matches(activeItem);

                    if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // A cached entry stays cached only while caching is enabled and its file
                        // still exists; otherwise its flag is cleared.
                        if (cacheItem.cached)
                        {
                            boolean shouldKeep = enableCache;
                            if (shouldKeep) {
                                boolean fileExists = false;
                                if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = cacheFile.exists();
                                }

                                if (!fileExists) {
                                    shouldKeep = false;
                                }
                            }
                            if (!shouldKeep) {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            // A DOWNLOADED entry that is not yet flagged becomes cached if its
                            // file exists and caching is on; otherwise it goes back to NONE.
                            // Either way the list is marked changed.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = enableCache;
                                if (fileExists) {
                                    boolean fileOnDisk = false;
                                    if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileOnDisk = cacheFile.exists();
                                    }

                                    fileExists = fileOnDisk;
                                }

                                if (fileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                        CacheItem.CacheState itemState = cacheItem.state;
                        // QUEUED entries are sent to download again when auto-download is on.
                        // PLAYING or STREAMING entries that are no longer the active track become
                        // STOPPED.
                        if ((enableQueue) && (itemState == CacheItem.CacheState.QUEUED)) {
                            if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (
                                (!isActive) || (!isActiveTrack))) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The active track's record follows the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Each pass marks a change, so the rows redraw
                    // while this list plays.
                    if ((isActive) && (isActiveTrack)) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a player only the file reconciliation runs; play-state records are left
                // as they are.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                            continue;
                    }
                    String url = item.uri;

                    if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached)
                        {
                            boolean fileExists = enableCache;
                            if (fileExists) {
                                boolean fileOnDisk = false;
                                if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileOnDisk = cacheFile.exists();
                                }

                                fileExists = fileOnDisk;
                            }

                            if (!fileExists)
                            {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = enableCache;
                                if (fileExists) {
                                    boolean fileOnDisk = false;
                                    if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileOnDisk = cacheFile.exists();
                                    }

                                    fileExists = fileOnDisk;
                                }

                                if (fileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task skips the redraw, because the activity may already be stopping.
            if (isCancelled()) {
                return;
            }

            if ((changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service held the old
                // playlist. It also stays true when the service has no playlist at all.
                boolean trackMatches = audioService != null;
                if ((trackMatches) && (audioService.getPlaylist() != null)) {
                    trackMatches = (trackMatches) && (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's choices instead of the ones saved in the file.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio179587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // The service is synced before refreshList so that autostart checks see the
                    // service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager's save action with the
                    // current modes applied.
                    savePlaylistFile();

                    // When the service held the previous version of this list, it is pointed at
                    // the new object directly.
                    if (trackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlayingUi();

                    if (audioService != null) {
                        boolean playing = isPlaylistActive();
                        // A paused service on this list starts the time blink, matching what the
                        // Paused broadcast does.
                        if ((playing) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                }

            }
            else if ("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the list is rebuilt by expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean trackMatches = audioService != null;
                if ((trackMatches) && (audioService.getPlaylist() != null)) {
                    trackMatches = (trackMatches) && (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio179587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (trackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager produced no playlist.
                stopRefreshing();
            }
            else if (!"com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING needs action, because expandPlaylist is the only path
                    // that starts the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isActive = isPlaylistActive();
            // Every broadcast is ignored while the service is playing another list, so this
            // screen's controls never show another list's state.
            if (!isActive)
            {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playbackState)) {
                    // Preparing already shows the pause button and resets the time, before any
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updateNowPlayingUi();
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        break;
                    // Paused starts blinking the elapsed time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar may not have been looked up yet when Stopped arrives, so it is
                    // fetched here.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        startTitleBlink();

                        // A real title is cleared on stop, but the no_track text is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;
                // A missing extra counts as position 0.
                int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);

                seekBar.setProgress(seekPosition);

                String positionStr = TimeFormatter.format(seekPosition);

                setCurrentTimeText(positionStr);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                boolean isStopped = (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped);

                // Example: an empty text becomes no_track. Non-empty text while stopped and a real
                // title showing becomes "", so a stopped player does not show an old track name.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((isStopped) && (
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service comes from the binder's serviceRef; the UI refresh comes first so the
            // controls match the service before any playlist handover.
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = ((AudioService)binder.serviceRef.get());
            serviceBound = true;

            updateNowPlayingUi();

            boolean playing = isPlaylistActive();
            // A paused service on this list starts the time blink as soon as the screen connects.
            if ((audioService != null) && (playing) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own instance means later shuffle and index changes
                    // here act on the same object the service plays.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same autostart rule as refreshList: start only if the service is stopped, or
                // paused on another list. The request and any pending refresh are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn again from preferences once the service can report its modes.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = ((AudioCacheService)binder.serviceRef.get());
            cacheServiceBound = true;

            // The cache service is switched to "audio_cache.dat", then asked to load this screen's
            // "Audio179587_cache.dat"; both calls happen on each connection.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179587_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the text's space,
                // so the layout does not jump while blinking.
                currentTimeView.setVisibility(timeBlinkOn ? 0 : 4);
                timeBlinkOn = (!timeBlinkOn);
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Leftover posts become no-ops once onStop has cleared seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }
            int time = audioService.getPosition();
            // A position of -1 shows as 0:00.
            if (time != -1) {
                seekBar.setProgress(time);
                String timeStr = TimeFormatter.format(time);
                setCurrentTimeText(timeStr);
            } else {
                seekBar.setProgress(time);
                setCurrentTimeText("0:00");
            }

            // Reposts itself only while playing, which ends the loop after pause or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50, from the write-settings screen, is handled here. resultCode is
        // ignored and canWrite is checked again.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With the grant in place and a request pending, the flow moves on to the
                    // storage-permission step.
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    {
                        requestStorageAndSet(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Without the grant the pending request is dropped.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyThemeColor(int color)
    {
        // -1 asks for the toolbar theme's text color. Without a toolbar theme, activeColor keeps
        // its earlier value.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(themeColor);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor defaults to activeColor and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(themeColor, activeColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat indicators start in the inactive color; updateShuffleIndicator
        // and updateRepeatIndicator switch them to activeColor when a mode is on.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    @Override
    protected final void applyColors(int backgroundColor, int accentColor)
    {
        // A background of -1 leaves the controls bar unchanged; the accent always goes through
        // applyThemeColor, where -1 means the theme's color.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }

        }

        applyThemeColor(accentColor);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179587_activity_title);

        // The controls must be inflated before the button lookups below, or every findViewById for
        // them would return null.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the layout's own id, so R.id.music_controls refers to the
            // inflated LinearLayout afterwards.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener; onClick tells them apart by view
        // id.
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // Declares that the list's size does not depend on its content, so adapter changes do not
        // force a new layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the fields saved by onSaveInstanceState under the same keys. The title is
        // written back at once so it shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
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

            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on each creation; refreshList or onServiceConnected plays this track once both
            // the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is still working, this screen waits for its broadcasts instead of
        // starting another load or expansion.
        boolean isLoadingOrExpanding = Audio179587_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179587_track_types, R.array.Audio179587_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or open track-info dialog requests a maximum age of 0; otherwise
                // 86400000 ms, or 24 hours.
                loadPlaylistFile((showingTrackInfo) || (gettingTrackInfo) ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, and refreshList runs right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179587/playlist_638277_531164_179587";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio179587_track_files, R.array.Audio179587_track_titles, R.array.Audio179587_track_descriptions, R.array.Audio179587_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // After a recreate the saved values are already restored; only a fresh launch computes
            // them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179587_track_types, R.array.Audio179587_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again if an expansion is still in progress.
            if (Audio179587_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColor(-1);
    }

    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // Dialog 2 keeps a reference to its inflated view so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears its state;
                        // with no task running, the dialog only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    protected void onDestroy()
    {
        // A lookup still running is cancelled so its result does not arrive after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads appear only when the shared helper allows them for the key "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Content ads are loaded again after the base class's ad loading.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action only while statusVisibleFlag is set; otherwise it
        // is removed.
        if (statusVisibleFlag) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshActive)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio items are checked from preferences on every menu opening, so they match
        // changes made with the indicator buttons.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                // OFF and any other mode check repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                }

                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            // Stop is reported as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to the same row
                // after the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio179587_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179587");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle items leave result false, so the base class also receives the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only with a playlist; without one the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.share:
                String listeningText = "";
                // Prefers the service's now-playing text plus the current item's uri. Otherwise it
                // uses the local current item, and finally the TrackLabels label.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackText = audioService.getNowPlayingText();
                    boolean hasTrackText = (trackText != null) && (trackText.length() > 0) && (!trackText.equals(getString(R.string.no_track)));
                    if (hasTrackText) {
                        listeningText = getString(R.string.listening_to, new Object[] { trackText });
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.hasUrl())) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + track.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, selectedIndex) });
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(sharingIntent);
                result = true;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    protected void onPause()
    {
        super.onPause();

        // Saving in onPause keeps the scroll row even if the activity is later destroyed without
        // onStop.
        saveListPosition();

        configChanging = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown, so it shows the
        // restored values after a rotation.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleLabel != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    String title = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;

                    titleLabel.setText(title);
                }

                View artistLine = trackInfoView.findViewById(R.id.artist_heading);
                View artistLabel_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each field's heading, divider and text are shown together or hidden together, so an
                // empty field leaves no empty heading behind.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistLabel_line != null) {
                        artistLabel_line.setVisibility(View.VISIBLE);
                    }
                    if (artistLabel != null) {
                        artistLabel.setText(trackInfoArtist);
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistLabel_line != null) {
                        artistLabel_line.setVisibility(View.GONE);
                    }
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                }

                View albumLine = trackInfoView.findViewById(R.id.album_heading);
                View albumLine_line = trackInfoView.findViewById(R.id.album_line);
                TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumLine_line != null) {
                        albumLine_line.setVisibility(View.VISIBLE);
                    }
                    if (albumLabel != null) {
                        albumLabel.setText(trackInfoAlbum);
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumLine_line != null) {
                        albumLine_line.setVisibility(View.GONE);
                    }
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                }

                View yearLine = trackInfoView.findViewById(R.id.year_heading);
                View yearLine_line = trackInfoView.findViewById(R.id.year_line);
                TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearLine_line != null) {
                        yearLine_line.setVisibility(View.VISIBLE);
                    }
                    if (yearLabel != null) {
                        yearLabel.setText(trackInfoYear);
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearLine_line != null) {
                        yearLine_line.setVisibility(View.GONE);
                    }
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                }

                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine_line != null) {
                        shoutcastLine_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setText(trackInfoShoutcast);
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastLine_line != null) {
                        shoutcastLine_line.setVisibility(View.GONE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLabel_line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLabel_line != null) {
                        descriptionLabel_line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would be clamped to 0.
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLabel_line != null) {
                        descriptionLabel_line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // A live stream whose uri is not the stored bad one starts MetadataTask; otherwise
                // the dialog shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Audio179587ItemListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // Asset items are opened relative to the playlist folder when one is set. If
                    // opening fails, the info dialog shows the item without tags.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio179587MetadataListener(this, item));
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String assetFolder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                            {
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; with no folder or an empty one, the uri is used
                                // as is.
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // On failure the error runnable is posted, so it runs on the handler's
                            // thread after this method returns.
                            if (handler != null)
                                handler.post(new Audio179587ErrorRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Other items are read remotely by uri through RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(new Audio179587MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    // A missing item shows a toast and records an analytics error instead of a
                    // dialog.
                    handler.post(new Audio179587ToastRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Maps permission request codes back to the ringtone, notification and alarm types and clears the
     * pending request on every path, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as not granted, and the pending index is used
                // because the request carried only the type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // and SAVED reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio179587_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps repeated onStart calls from binding again while a connection is
        // still pending; onStop clears both flags after unbinding.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            // Binding with the START action and player type 0 uses BIND_AUTO_CREATE, so the
            // service is created if it is not already running.
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters them and
        // sets them to null, so every start registers a fresh set.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            // All three filters add CATEGORY_DEFAULT, so broadcasts sent to these receivers must
            // match that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179587.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // The controls are drawn right away in their idle state, and onServiceConnected redraws
        // them once the service is bound.
        updateNowPlayingUi();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the system keeps state across a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so this save
        // does not overlap the manager's own work.
        if ((playlistExpandable) && (!Audio179587_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find the views of the current layout.
        trackTitleView = null;

        seekBar = null;

        if (blinkTimer != null) {
            // The blink stops while the screen is hidden; the Paused broadcast or a reconnect
            // starts it again.
            blinkTimer.stop();
        }

        stopRefreshing();
    }

    protected void onUserLeaveHint()
    {
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio179587_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179587");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from the shared activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179587_activity_title);
    }
}
