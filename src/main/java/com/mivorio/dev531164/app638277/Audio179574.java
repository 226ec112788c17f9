/*
 * Runs a playlist screen for audio tracks. It gets a Playlist from Audio179574_PlaylistManager, or
 * builds one from resource arrays, and shows it in a RecyclerView through PlaylistAdapter. Play,
 * pause, stop, skip and seek requests go to a bound AudioService, mostly as started-service
 * intents. Playback state comes back through local broadcasts handled by AudioServiceReceiver, and
 * playlist load, expand and save results arrive through PlaylistManagerReceiver; onStart sets up
 * both service bindings and the receivers, and onStop takes them down again. The playlist field
 * and the service's own playlist are reconciled by syncServicePlaylist and the connection
 * callback, and isPlayingPlaylist gates most control updates on their being the same playlist.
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
import android.graphics.Color;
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

public class Audio179574 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    // A pending ringtone request is kept as two values, a request code (how to set it)
    // and an item index.
    private int pendingRequestCode = -1;
    /**
     * Both values stay -1 when nothing is pending. Each path that finishes, declines or cancels a
     * request sets them back to -1, so a later permission or settings result cannot act on a stale
     * row.
     */
    private int pendingItemIndex = -1;

    /**
     * Passed in milliseconds to loadPlaylist: 24 × 60 × 60 × 1000 = 86,400,000, which fits an int
     * (maximum about 2.1 billion) and is widened to long at the call. onCreate and onRestart use
     * it, except that onCreate passes 0 while track info was showing or pending.
     */
    static final private int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;    // 24 hours

    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * under "StatusText" and shown again in onCreate. refreshPlaybackUi and the Stopped and
     * text-changed broadcast handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * savePlaybackState reads the first fully visible row from it, and refreshTrackList scrolls
     * back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Used here only as the index for TrackLabels.getLabel, the fallback share text when no other
     * text could be built.
     */
    int selectedIndex = -1;
    /**
     * Overwritten from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again by refreshPlaybackUi and set to null in onStop. progressUpdater returns
     * without reposting when it finds this null, so nulling it ends the progress loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle and set to null in onStop and playTrack, so the next title goes to a
     * freshly found view. refreshPlaybackUi treats null as meaning that no title has been shown
     * yet.
     */
    private TextView trackTitleView;

    boolean showingTrackInfo;   // must rebuild dialog after recreate
    int trackInfoScrollY;       // scroll position of TrackInfo dialog ScrollView
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem gettingTrackInfoItem;   // must request track info at recreate
    TrackInfoTask trackInfoTask;    // can't restart at recreate, just rebuild dialog

    /**
     * Set to false in onCreate and after each use. While it is true, the next service connection
     * or refreshTrackList starts track 0.
     */
    private boolean refreshOnResume;

    protected RecyclerView recyclerView;
    /**
     * Root of the track-info layout inflated in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the ScrollView offset from it.
     */
    private View trackInfoView;

    // local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field to null, so each start and stop pair registers it exactly
     * once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and dropped in onStop. Its background loop checks isCancelled before each row.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Set from a status bar colour other than -1 in applyColors, and painted as the music controls
     * background.
     */
    private int controlsColor;

    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white at alpha 0xDF, 223 of 255.
     * applyThemeColors later replaces both tints with theme colours.
     */
    private int activeTint = Color.WHITE & 0xDFFFFFFF;
    private int indicatorTint = Color.WHITE & 0xDFFFFFFF;
    private static boolean sFirstStart = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in playerConnection.onServiceConnected. bindPending marks a
     * bindService call that has not connected yet, so onStart does not bind twice. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * The list the adapter shows. It may be null until a load or expand broadcast arrives, and it
     * is then replaced by the manager's current playlist.
     */
    private Playlist playlist;
    /**
     * Set by stopRefreshAnimation when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can apply the expand once the menu is built. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Only non-null while the options menu has a refresh entry; the two animation helpers test it
     * first.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start off and share starts
     * on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the resource track lists can be expanded into a playlist file. In that case the
     * playlist comes from the manager service and is saved in onStop, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A uri compared with an item's uri by isNewTrackInfo; a live stream whose uri matches is not
     * fetched again. It is saved and restored under "LastBad7Html". Because it is volatile, a
     * write from any thread is visible to the next read.
     */
    volatile String lastBadTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingTask;

    private boolean showShareAction = true;

    /**
     * Static, so all instances share it. shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
    private boolean titleVisible = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by whichever of the service connection or refreshTrackList first sees both a playlist
     * and a service, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Second step for setting a row as ringtone, notification or alarm sound, after
     * canWriteSettings. requestCode 1, 2 or 3 chooses the sound type and also serves as the
     * permission request code, so onRequestPermissionsResult can map a grant back to the type. The
     * pending pair is stored first because the rationale dialog's listener and the permission
     * result read the fields, not these arguments.
     */
    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user declined before without choosing not to be asked again. The
            // reason is then shown first, and the system request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks for the permission. Cancel, or any other button, drops
                                // the pending request so nothing happens later.
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio179574.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed, so the request is made at once. The answer arrives in
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Already have WRITE_EXTERNAL_STORAGE permission
            switch(requestCode) {
                // Same mapping as onRequestPermissionsResult: 1 is ringtone, 2 notification and 3
                // alarm. Any other code sets nothing.
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete here, so the pair is cleared at once. The other branches
            // clear it in their callbacks instead.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when Settings.System.canWrite is false. After the user confirms, it opens the
     * system screen that grants WRITE_SETTINGS, using request code 50. onActivityResult then
     * checks the permission again and, if it was granted, passes the stored pair on to
     * requestStoragePermission.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names the package whose switch the settings screen
                                // shows. It is written out literally, so it has to match the
                                // application id.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge in
     * milliseconds as an extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.action.LOAD",
                null, this, Audio179574_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179574_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Puts the stored offset back at the top, so the next onPrepareDialog scrolls the description
     * to 0.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Show track info dialog for the given item and its metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Clearing the lookup first means onSaveInstanceState no longer saves a pending item, so a
        // recreation will not start a second fetch for a result already shown.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to handler, which belongs to the thread that created this
            // activity, so it runs there whatever thread calls showTrackInfo.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The wait dialog is removed rather than dismissed, so the next showDialog for
                    // it runs onCreateDialog again with a fresh dialog.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    final String eventName;
                    final String trackInfoMetadata;

                    final String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with the shared empty instance. Only real metadata
                    // gets the online status and listener lines.
                    if (info != null && info != TrackMetadata2.empty())
                    {
                        String onlineStatus = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Example: item title "Station" and song title "Song" give "Station", an
                        // empty line, then "Song". An empty song title leaves the item title
                        // alone.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each through
                        // its format string.
                        trackInfoMetadata =
                                onlineStatus + lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoMetadata = "";
                    }
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three sections. Only the title, this metadata text and the item description
                    // can show.
                    trackInfoShoutcast = trackInfoMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. showingTrackInfo is the flag
                    // onSaveInstanceState stores so the dialog can be rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on whether the item's uri differs from
                    // lastBadTrackInfo; a null uri counts as not new.
                    eventName = isNewTrackInfo(item.uri) ?
                            "Valid 7.html" :
                            "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", eventName);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE gets activeTint. SEQUENTIAL and any other mode get
     * indicatorTint and the standard shuffle drawable. The SHUFFLE case keeps whatever drawable
     * the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Update buttons
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object or two separate lists. It then retints the icon, stores the mode name under
     * "PLAYLIST_MODE" and shows toastMessage if it is non-empty. getShuffleMode reads that stored
     * name back, so the preference, not either playlist, decides the next toggle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null)
        {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // returns false against it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !activePlaylist.hasSameOrder(playlist) :
                            true))
            {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Store playlist mode
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes on this thread and returns after the write; the new value is
                // readable from the preferences object either way.
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and every other mode the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS are tinted activeTint, and OFF or an unknown mode indicatorTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Update buttons
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode reaches the service through its setRepeatMode call, not by changing its playlist
     * as shuffle does. The local playlist, the icon and the "REPEAT_MODE" preference follow. The
     * mode is still stored when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set repeat mode in playlist, which might not be loaded.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store repeat mode
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills or starts it each time it is shown.
     */
    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. The cancel listener covers the back key and touches outside the dialog,
     * which reach neither button.
     */
    private void showConfirmDialog(String text,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    /**
     * playing counts only while the service plays this screen's playlist, so when another playlist
     * plays elsewhere the play button stays visible here. Exactly one of the two buttons is
     * visible afterwards when both are found.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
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
     * A statusBarColor of -1 leaves the controls background unchanged. toolbarColor is passed on
     * to applyThemeColors, where -1 means the tints come from the theme.
     */
    @Override
    protected final void applyColors(int statusBarColor, int toolbarColor)
    {
        if (statusBarColor != -1)
        {
            controlsColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Builds the menu for one row. Each entry's item id is the row position and its group id the
     * action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected
     * decodes both. An invalid position gives an empty menu, and a null item still gets the sound
     * and share entries but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio. hasCellularPhone counts a missing
            // TelephonyManager as a phone.
            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. Any other row is played through playTrack and logged as
        // a Play event.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio179574_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179574");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio179574_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The answer comes from the shared static gate with the key "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        // The parent's ads are loaded first, then the content ad into contentAdLayout. onCreate
        // also loads the content ad directly.
        super.loadAds();
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Builds share text for a playlist item. The title is followed by album, artist and year in
     * parentheses, each only when non-empty and separated by commas, and then the item's uri when
     * hasUrl is true. Example: title "Song", album "Live", year "1999" and no artist give "Song
     * (Live, 1999)". An item without a title falls back to its uri alone, and a null item gives an
     * empty argument. The result always passes through the listening_to format string.
     */
    private String buildListeningText(AudioItem item)
    {
        String stringParams = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumOK = album != null && album.length() > 0;
                boolean artistOK = artist != null && artist.length() > 0;
                boolean yearOK = year != null && year.length() > 0;
                if (albumOK || artistOK || yearOK)
                {
                    stringParams = name + " (";
                    if (albumOK)
                    {
                        stringParams += album;
                        if (artistOK)
                        {
                            stringParams += ", " + artist;
                        }
                        if (yearOK)
                        {
                            stringParams += ", " + year;
                        }
                    }
                    else if (artistOK)
                    {
                        stringParams += artist;
                        if (yearOK)
                        {
                            stringParams += ", " + year;
                        }
                    }
                    else if (yearOK)
                    {
                        stringParams += year;
                    }
                    stringParams += ")";
                }
                else
                {
                    stringParams = name;
                }

                // If the item is a stream, add its address.
                if (item.hasUrl())
                {
                    if (stringParams.length() > 0)
                    {
                        stringParams += " ";
                    }
                    stringParams += item.uri;
                }
            }
            else
            {
                // With no title, the uri stands in for it. The url suffix above is skipped on this
                // path, so the uri appears only once.
                String stream_title = item.uri;
                if (stream_title != null && stream_title.length() > 0)
                {
                    stringParams = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, stringParams);
    }

    /**
     * Has the manager service rebuild the playlist from the bundled resource arrays. An empty
     * playlist carrying the stored modes and this class name is registered first as the manager's
     * current playlist. The intent then carries only resource ids and the file to save to.
     * Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179574_PlaylistManager.class);

        // Create new playlist with the saved shuffle and repeat modes.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio179574/playlist_638277_531164_179574";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio179574_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179574_track_files);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179574_track_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179574_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179574_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179574_playlist.json");
        // Asks the manager to write the expanded list to the same file loadPlaylist reads, so the
        // next load finds it.
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Expands the refresh item's action view, or defers that through startProgressWhenReady
        // when the menu is not built. PLAYLIST_EXPANDED and an ERROR_EXPANDING status collapse it
        // again through startRefreshAnimation.
        stopRefreshAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The permission is checked again with canWriteSettings rather than taken from resultCode.
        if (requestCode == 50)   // WRITE_SETTINGS request code
        {
            if (canWriteSettings())
            {
                // Granted permission to modify settings
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    // Both pending values have to be set. A cleared pair means the request was
                    // dropped in the meantime, and then nothing more happens.
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // The permission was not granted, so the request is dropped; without this a later
                // storage result could set a stale row.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop are sent as started-service
     * intents, so audioService is needed only to supply the action names and its class. Previous
     * and next fall back to moving the local cursor when the service plays another playlist or
     * none.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Before play the service always gets this screen's playlist, replacing
                    // whatever it had.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Resumes from the playlist's current row, or row 0 when there is no playlist.
                    serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getString(R.string.Audio179574_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179574");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist also proves audioService is non-null for the calls inside.
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the local selection moves. Redrawing the list shows the new current
                        // row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch(mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row and the group id the action. Groups 1 to 3 start the sound
     * chain: the settings permission comes first when it is missing, otherwise the storage step
     * starts at once. A handled group returns true even when nothing was done. Unknown groups, and
     * an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int mi = item.getItemId();
        if (mi != -1)
        {
            switch (item.getGroupId())
            {
                case 1:     // Set Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, mi);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(1, mi);
                            return true;
                        }
                    }
                    break;
                case 2:     // Set Notification Sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, mi);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(2, mi);
                            return true;
                        }
                    }
                    break;
                case 3:     // Set Alarm Sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, mi);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(3, mi);
                            return true;
                        }
                    }
                    break;
                case 4:     // Share
                    if (shareEnabled)
                    {
                        // Assigned on every branch; 0 means a send intent was built.
                        final int errorMessageId;
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(mi);
                            if (audioItem != null)
                            {
                                String stringParams = buildListeningText(audioItem);
                                if (stringParams.length() == 0)
                                {
                                    stringParams = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, selectedIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, stringParams);
                                sendIntent.setType("text/plain");
                                errorMessageId = 0;
                            }
                            else
                            {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (errorMessageId != 0)
                        {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        else if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6: // Show Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The item must be stored before showDialog: onPrepareDialog for the
                            // wait dialog reads gettingTrackInfoItem to start the fetch, and
                            // onSaveInstanceState saves it so a recreation can start it again.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Play
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null)
                        {
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            {
                                break;  // Not a downloadable file, ignore request
                            }
                            // IdGenerator supplies separate request codes for this play
                            // PendingIntent and the load PendingIntent, so neither matches, and so
                            // replaces, another pending intent with equal contents.
                            int pendingIntentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackName = audioItem.title;

                            // Describes what to play once the download finishes: the row, the
                            // player type, the playlist id, the manager's action prefix, an
                            // optional title, and a PendingIntent that loads
                            // Audio179574_playlist.json through the manager.
                            Intent intent = new Intent(
                                    "com.mivorio.dev531164.app638277.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", mi);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                intent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio179574_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", trackName);
                            }
                            Intent loadIntent = Audio179574_PlaylistManager.createLoadIntent(this, "Audio179574_playlist.json");
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, PendingIntent.FLAG_IMMUTABLE/*flags*/));

                            // Immutable, so whoever fires it cannot fill in or change its extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentId, intent, PendingIntent.FLAG_IMMUTABLE /*flags*/);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the same
                                // download goes out as a DOWNLOAD intent carrying the uri,
                                // AUTOPLAY true and the play PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio179574_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio179574");
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // Download
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null)
                        {
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            {
                                break;  // Not a downloadable file, ignore request
                            }
                            // Download only: the intent path sends AUTOPLAY false and no play
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel
                {
                    // Cancel needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                // Groups 14 and 15 play the row through playTrack, the same as a row click.
                case 15: // Play
                {
                    playTrack(mi);
                    getEventName();
                    getString(R.string.Audio179574_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179574");
                }
                return true;

                case 16: // Pause
                {
                    if (audioService != null) {
                        // Acts only when the row is the current one of the playlist the service is
                        // playing. Auto-resume is turned off and the start position reset before
                        // the pause is sent.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

                case 17: // Stop
                {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

                case 18: // Reset
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        // For the playing row the player also seeks to 0. For any other row only
                        // the stored progress for its uri is reset, and that needs the cache
                        // service. The list is redrawn only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mi))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(
                                        playlist.getUri(mi), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(
                                    playlist.getUri(mi), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null)
                        {
                            // The bound service deletes the file when available; otherwise a
                            // DELETE intent carrying the uri is sent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires up the controls and the list, restores the track-info and status state saved by
     * onSaveInstanceState, and chooses how the playlist arrives. Expandable resource tracks come
     * from the manager service; other tracks are built from resources at once. If the manager is
     * still loading or expanding, no new request starts, and the result broadcast received after
     * onStart supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio179574_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated view, so later lookups by
            // R.id.music_controls find the controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so updates to
        // the list skip a full relayout of the view.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was showing or being fetched before the restart.
        boolean trackInfoPending;
        // A non-null bundle means the activity is being recreated. The keys read here match those
        // written in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            trackInfoPending = false;
        }
        else
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as pending track info even when the dialog itself was
            // not yet showing.
            if (gettingTrackInfoItem != null)
            {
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
            if (statusText != null)
            {
                // The restored title is shown at once; setTrackTitle finds the view itself.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track. It is used once both the service and
            // the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;

        // Prevents a second load or expand while the manager still works on a request started
        // before a recreation.
        boolean loading = Audio179574_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading)
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179574_track_types,
                    R.array.Audio179574_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh entry so the user can rebuild the list
                // from resources.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE : 0);
            }
            else
            {
                // Create new playlist with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179574/playlist_638277_531164_179574";
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio179574_track_files,
                        R.array.Audio179574_track_titles,
                        R.array.Audio179574_track_descriptions,
                        R.array.Audio179574_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                // In this case the playlist exists at once, so refreshTrackList can build the
                // adapter without waiting for a broadcast.
                playlist = playlistExpander.build();

                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start works out expandability here; after recreation the restored
                // values stand.
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio179574_track_types,
                        R.array.Audio179574_track_files);
                this.playlistExpandable = needRefreshAction;
            }

            if (Audio179574_PlaylistManager.isExpanding(this))
            {
                // An expand is still running, so the refresh item's action view is expanded again,
                // or deferred until the menu exists, on this new instance.
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take both tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.
                                Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as showing, so it is not rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only an active task is cancelled, and cancel(true) may interrupt its
                        // thread. Removing the dialog makes the next showDialog create a new one
                        // and run onPrepareDialog, which starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is set, the share entry is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add refresh item if necessary
        if (needRefreshAction)
        {
            // Kept for the animation helpers. A startProgressWhenReady left from before the menu
            // existed is applied now through stopRefreshAnimation.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                stopRefreshAnimation();
            }
        }
        else
        {
            // Without the refresh entry the field is null, so stopRefreshAnimation falls back to
            // setting startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the parent's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info task is cancelled and the service reference dropped; onStop has
        // already released the bindings.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for the items it handles completely. The two shuffle cases leave result false,
     * so after the mode changes those items also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it after PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                result = true;
                getEventName();
                getString(R.string.Audio179574_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179574");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // From the menu, repeat changes need a loaded playlist; the indicator button in
                // onClick does not require one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            case R.id.share:
            {
                // The share text comes from the service when it has a track: its now-playing text,
                // plus the uri for items with a URL. Otherwise it comes from the playlist's
                // current row through buildListeningText. If still empty, the TrackLabels label
                // for selectedIndex is used.
                String stringParams = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    {
                        stringParams = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (stringParams.length() > 0)
                        {
                            stringParams += " ";
                        }
                        stringParams += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    stringParams = buildListeningText(currentItem);
                }
                if (stringParams.length() == 0)
                {
                    stringParams = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, selectedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, stringParams);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;
            }
        }

        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are written on every pause, before the activity can
        // be stopped.
        savePlaybackState();

        // retainingInstance turns true only in onRetainCustomNonConfigurationInstance and goes
        // back to false on each pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown. For the info dialog it copies the track-info
        // fields into the view; for the wait dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and onCreateDialog has
                // inflated the layout.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View headingView, lineView;
                    TextView contentView;

                    // Each of the five sections (artist, album, year, metadata and description)
                    // has a heading, a divider and a text view. All three are shown for a
                    // non-empty value and set to GONE otherwise, so empty sections take no space.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting waits until after layout, when the ScrollView knows its
                                // content height. ScrollView.scrollTo clamps to that height, so an
                                // earlier call would end at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for gettingTrackInfoItem. Live streams use MetadataTask,
            // unless their uri is the last one that returned nothing. Bundled assets are read
            // through an AssetFileDescriptor. Anything else uses RemoteInfoTask. Each path removes
            // the wait dialog on failure.
            case DIALOG_WAIT_TRACK_INFO:

                // Read once into a local. The field stays set during each fetch so a recreation
                // saves it, and the listener classes end it through endTrackInfoLookup or
                // showTrackInfo.
                final AudioItem taskItem = gettingTrackInfoItem;
                if (taskItem != null)
                {
                    if (taskItem.type.isLiveStream())
                    {
                        // A uri equal to lastBadTrackInfo, or a null uri, skips the fetch and goes
                        // straight to showTrackInfo.
                        if (isNewTrackInfo(taskItem.uri))
                        {
                            gettingTrackInfoItem = taskItem;
                            // The task is kept in trackInfoTask so cancelling the wait dialog, or
                            // destroying the activity, can cancel it.
                            MetadataTask remoteTask = new MetadataTask(new Audio179574ItemListener(this, taskItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{taskItem.uri});
                            return;
                        }
                        // Don't fetch track info again for a station that
                        // had none the last time.
                        showTrackInfo(taskItem, TrackMetadata2.empty());
                        return;
                    }

                    gettingTrackInfoItem = taskItem;
                    if (taskItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio179574MetadataListener(this, taskItem));
                        trackInfoTask = assetTask;
                        try
                        {
                            final String fileName = taskItem.uri;
                            // Asset paths are relative to the playlist folder when it has one.
                            // With no playlist loaded yet, the path has no folder.
                            final String folder = playlist != null ? playlist.folder : null;
                            final String filePath;
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + fileName;
                            }
                            else
                            {
                                filePath = fileName;
                            }
                            // openFd fails with IOException for compressed or missing assets; that
                            // path clears the fetch and shows the info without tags.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            return;
                        }
                        catch(IOException ex)
                        {
                            // The lookup state is cleared before posting, so the error runnable
                            // and any later save see no pending fetch.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio179574ErrorRunnable(this, taskItem));
                            }
                            return;
                        }
                    }

                    // Download
                    RemoteInfoTask infoTask = new RemoteInfoTask(new Audio179574MetadataListener(this, taskItem));
                    // Stored for cancellation like the other two tasks; the listener gets the
                    // result through taskItem.
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{taskItem.uri});
                    return;
                }

                // Reached only when no item is pending. A toast runnable is posted and the error
                // event logged, and the wait dialog stays for the runnable to handle.
                if (handler != null)
                {
                    handler.post(new Audio179574ToastRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared.
     * ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and anything else to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle and repeat checkbox state to match the model.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleModeItemId);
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatModeItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage step. Request codes 1 to 3 match those in requestStoragePermission,
     * and a grant sets the stored pendingItemIndex as that sound. A denial, or an empty result
     * array from an interrupted request, sets nothing. The pending pair is cleared on every path,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from the stopped state, the manager status decides what happens for
        // expandable playlists: EXPANDED expands again and SAVED reloads the file with the 24-hour
        // limit. Other statuses start nothing.
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio179574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        // Marks that this instance is being replaced by a configuration change; onPause clears the
        // flag again.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        // A pending item is saved only when set, so getParcelable in onCreate returns null when
        // there is none.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfo);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog shows.
        // Otherwise nothing is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the playback
     * controls with whatever is known. The service references arrive later through the connection
     * callbacks, which refresh the controls again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while the first has not connected.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound)
        {
            // The cache binding has no pending flag; cacheBound turns true only when the
            // connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the player service connects, this shows the idle state: disabled bar, 0:00 and
        // no_track.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. It saves the playlist, cancels the cache sync, unbinds both services and
        // unregisters the receivers. Cached views are dropped so that no progress tick or title
        // write reaches a stale view.
        super.onStop();

        // No save is started while the manager is already saving or expanding; expandPlaylist asks
        // the manager to save after it expands.
        if (playlistExpandable && !Audio179574_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        // With seekBar null, progressUpdater returns at its next run without reposting, which ends
        // the loop.
        seekBar = null;

        if (titleBlinker != null)
        {
            // Stops the elapsed-time blinking while the screen is not visible.
            titleBlinker.stop();
        }

        // Collapses the refresh action view if present and clears any deferred expand.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Updates the seek bar and elapsed time once a second while the service is playing. It reposts
     * itself through the seek bar, so the loop ends when playback stops, audioService is null or
     * seekBar has been set to null. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                // Update progress text and bar if visible.
                int secsPlayed = audioService.getPosition();
                if (secsPlayed != -1)
                {
                    seekBar.setProgress(secsPlayed);
                    setCurrentTimeText(TimeFormatter.format(secsPlayed));
                }
                else
                {
                    seekBar.setProgress(secsPlayed);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the AudioService through the ServiceBinder and reconciles it with this screen. It
     * refreshes the controls, restarts the blinker when paused, then syncs playlists. An empty
     * service playlist takes this screen's list; a service playing the same playlist hands its
     * instance to this screen and the adapter, so both share one current index. Afterwards a
     * pending autoPlayTrack or refreshOnResume starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The null checks that follow cover a null result from serviceRef.get().
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            // Update the playback UI if visible.
            refreshPlaybackUi();

            // Update the blinker if the player is paused.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Sync the current playlist with the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has no playlist loaded, so sync it with the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Refresh the data shown to match the service's playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Plays automatically only when the service is stopped, or paused on another
                // playlist, so a track already playing here is not restarted. autoPlayTrack is
                // used up either way.
                if (autoPlayTrack >= 0)
                {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                }
                else if (refreshOnResume)
                {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // Update the playlist mode indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * False for a null url or for the uri held in lastBadTrackInfo. While lastBadTrackInfo is
     * null, any non-null url counts as new.
     */
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadTrackInfo);
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that row and the
     * service is connected. The service gets this playlist, start position 0 and auto-resume off,
     * then a play intent for the row. If the binding has gone, the same intent binds again, and
     * the controls update when the connection arrives.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        // Look up the item through the list adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Makes setTrackTitle look the view up again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and ignores all of them while the service
     * plays another playlist. STATE_CHANGED carries a PlayerState name, and valueOf throws for
     * null or an unknown name. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED
     * and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch(state)
                {
                    // Preparing resets progress to 0:00 and shows the pause button before any
                    // sound plays; startTitleBlink stops the blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum and position and restarts the
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        // A pause makes the elapsed time blink through titleBlinker.
                        updatePlayControls(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        startTitleBlink();
                        // A finished track blanks the title. The no_track placeholder is left
                        // unchanged.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Finished track => clear the title.
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. With the player stopped and a real
                // title showing, incoming text is blanked instead.
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // The player is stopped, so don't show the new text.
                    s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Writes to the activity's own preferences from getPreferences, not to the mode file from
     * getPrefs. listIndex is read back by refreshTrackList and is 0 when no row is fully visible.
     * playerState and currentTrack are written only when a playlist exists. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the list position and the player state in the shared preferences.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist. On first use it creates the PlaylistAdapter, passing this
     * activity three times; later it hands the playlist to the existing adapter. It then scrolls
     * to the saved listIndex. If the playlist and service are both ready, a pending autoPlayTrack
     * or refreshOnResume starts here, under the same rule as the connection callback: only when
     * the service is stopped, or paused on another playlist.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio179574));
        }
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt(
                    "listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshOnResume = false;
            }
            else if (refreshOnResume)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track position if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is handed over directly below.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Both callers have already put newPlaylist in the playlist field, so this
                // compares the service's list with the new one. When isEqualTo holds, the index
                // search is skipped.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service plays an unrelated playlist, so it is left alone and nothing
                        // is handed over.
                        return;
                    }

                    // A different version of the same playlist is playing:
                    // find the playing track in the new playlist.
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: a service index of -1 while playing an item
                    // found at row 5 of the new list gives pos 5.
                    if (pos == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(pos),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1)
                            {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }
                    // An index outside the new list, such as -1 when the item is missing, leaves
                    // the new list's current index as it was.
                    if (newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the player state so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Works out the two tints and applies them. activeTint goes to play, pause, previous, next,
     * the title and both time views, and indicatorTint to the shuffle and repeat indicators until
     * updateShuffleIcon or updateRepeatIcon retints them. With -1 the active tint is the toolbar
     * theme's text colour; if that theme attribute resolves to 0, the previous activeTint is kept.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeTint = themeColor;
        }
        // indicatorTint stays equal to activeTint when the toolbar_theme attribute resolves to 0.
        indicatorTint = activeTint;
        int colorTint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorTint != 0)
        {
            indicatorTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, colorTint), activeTint);
        }

        ImageView v;

        v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }

        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * The stored "REPEAT_MODE" name wins, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Repeat mode default is read from shared prefs.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String s = sp.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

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
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Shuffle mode default is read from shared prefs.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String s = sp.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
     * A named private preferences file that holds the shuffle and repeat modes. savePlaybackState
     * uses the activity's own file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    // Service connections
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // cacheBound is set only here, so onStart keeps binding until the first connection
            // arrives. switchFile with "audio_cache.dat" is called before requestLoad with this
            // screen's own file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179574_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * statusText is updated even when no view is found, so the title survives recreation through
     * onSaveInstanceState and can be shown later.
     */
    private void setTrackTitle(String title)
    {
        // Save the title in case we need to repeat it later.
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

    private void setCurrentTimeText(String time)
    {
        // The view is cached after its first successful lookup; if it is missing, the update is
        // skipped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        // Same lazy lookup as setCurrentTimeText, for the total time.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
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

    private void showToast(String message)
    {
        // A null or empty message shows nothing. The single toast is created on first use, and its
        // text is replaced on each later call.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last step of the sound chain. It checks that external storage is mounted, that the playlist
     * and row exist and that the item is not a live stream. It then sends the item, the playlist
     * folder and the tone type to SetRingtoneService. Each failure shows its own toast; the
     * live-stream and storage messages name the sound through getSoundName.
     */
    private void setTrackAsSound(int index, int toneType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundName(toneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set on a device without a phone.
                    if (hasCellularPhone() || toneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE",
                                toneType);
                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(toneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * setTrackAsSound uses.
     */
    private String getSoundName(int toneType)
    {
        int id;
        switch(toneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(id);
    }

    private static String getEventName()
    {
        // "Audio" in lower case is "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops the blinker and makes the time visible again.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible using titleVisible. It
     * is started on pause and when connecting to a paused player, and stopped by startTitleBlink
     * and onStop.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches the
     * service's list. Most control updates and all service broadcasts depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), WRITE_SETTINGS is granted at install, so true is returned; from M on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone()
    {
        boolean result;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // PHONE_TYPE_NONE means no voice radio, so ringtones are refused.
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            // If no telephonyManager, assume it is a phone.
            result = true;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists refreshMenuItem is
     * null, so startProgressWhenReady is set, and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when the menu exists, and in every case cancels a deferred
     * expand.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With this playlist
     * playing and a track loaded, the bar's maximum is the duration, progress and times come from
     * the service, and the progress loop starts if it is playing. Otherwise the controls are reset
     * to 0:00, disabled and titled no_track, and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // An existing real title is kept, so an error message or a title blanked by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener in place of the old one. Only user drags
                // seek, and only while this playlist plays; the time text follows the thumb on any
                // user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot, not through the
        // intent, which names only the file. A null playlist is handed over as it is.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.action.SAVE",
                null, this, Audio179574_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179574_playlist.json");
        Audio179574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private boolean cachedFileExists(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise checks whether a
        // file exists at the path the cache service reports.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the stored modes, sync the service and redraw. LOADED also
     * saves again and refreshes playback, and EXPANDED ends the refresh state. NOT_LOADED falls
     * back to expanding from resources, and an ERROR with ERROR_EXPANDING also ends the refresh
     * state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is switched to the new list
                // only if it has none or plays the same playlist as the old one.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio179574_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;

                    // The stored modes override whatever the loaded file held, so the screen's own
                    // toggles take precedence.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the playlist mode indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist so it is current if the app is restarted.
                    savePlaylist();

                    // Hands the list over again after syncServicePlaylist, using the decision made
                    // against the old playlist.
                    if (changePlaylist)
                    {
                        // Transfer this playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Update the blinker if the player is paused.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        // A paused player restarts the blinking after the refresh.
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for LOADED, made before the expanded list replaces the old one.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio179574_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the playlist mode indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (changePlaylist)
                    {
                        // Transfer this playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh state always ends.
                startRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.Audio179574.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name, not an ordinal, and valueOf throws
                // for any other text. Saving and loading errors are ignored here.
                String ordinalString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (ordinalString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(ordinalString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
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
     * Background pass that reconciles the cache service's record for each playlist row with the
     * files on disk and with what the player is doing, and returns whether anything changed.
     * activity must be assigned before execute. onStop cancels the task, and the loops check
     * isCancelled before each row.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio179574 activity;

        @Override
        protected final Object doInBackground(Object[] object)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean autoDelete = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // playingItem is AudioItem.empty() when the service plays another playlist.
                    final boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Update downloaded flags based on file existence
                            String key = item.uri;
                            boolean isLoaded = item.matches(playingItem);
                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A cached row keeps its flag only while autoDelete is on and its
                                // file still exists; otherwise the flag is cleared.
                                if (cacheItem.cached)
                                {
                                    if (!(autoDelete && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED row gets the cached flag when autoDelete is on
                                    // and its file exists, and is reset to NONE otherwise.
                                    if (autoDelete && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows are downloaded when autoDownload is set and the item
                                // is a downloadable non-live file. Rows marked PLAYING or
                                // STREAMING that are not the loaded item of the playing playlist
                                // become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isLoaded))
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The loaded row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; a stopped player changes
                            // nothing here.
                            if (isPlayingPlaylist && isLoaded)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run. The continue statements
                    // skip rows that need no change, so those rows do not set result.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    if (autoDelete && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (autoDelete && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the task is raw-typed; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // Runs on the UI thread. The list is redrawn only after a pass that was not cancelled
            // and changed something.
            Boolean synced = (Boolean)object;
            boolean changed = synced;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
