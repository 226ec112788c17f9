/*
 * Shows one bundled playlist in a RecyclerView and drives its playback through a bound
 * AudioService, with play, pause, skip, shuffle, repeat and a seek bar. Fixed playlists are built
 * from resource arrays on the spot. Expandable ones come from Audio179559_PlaylistManager, which
 * takes LOAD, EXPAND and SAVE intents, exchanges the Playlist object through its static slot and
 * answers with local broadcasts to PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. Row
 * context menus download through AudioCacheService, set ringtones after a two-step permission
 * chain, share, and fetch track info behind a progress dialog.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks. Row
 * taps arrive in onItemClick, row context menus are filled by onCreateItemContextMenu, and the
 * chosen entries come back through onContextItemSelected.
 */
public class Audio179559 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    //
    // Globals
    //

    // Constants
    protected static final String PLAYLIST_FILENAME = "Audio179559_playlist.json";
    /**
     * Folder name that forms the first path segment of PLAYLIST_ID below.
     */
    protected static final String PLAYLIST_DATA_FOLDER = "Audio179559";
    /**
     * Path given to both PlaylistExpander builds in this class, in expandPlaylist and in the
     * fixed-playlist branch of onCreate, so either way of building the list produces a playlist
     * carrying the same path.
     */
    protected static final String PLAYLIST_ID = PLAYLIST_DATA_FOLDER + "/" + "playlist_638277_531164_179559";
    /**
     * The ringtone, notification and alarm constants serve three roles: context menu group IDs,
     * request codes passed to requestPermissions, and the value held in pendingPermissionRequest
     * while the settings and storage permission chain runs.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Group IDs for the download actions; onContextItemSelected reads them from the group ID,
     * while the item ID carries the track index.
     */
    private static final int CONTEXT_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    /**
     * CONTEXT_CLICK and CONTEXT_LONG_CLICK share one handler in onContextItemSelected that plays
     * the chosen row.
     */
    private static final int CONTEXT_CLICK = 14;
    private static final int CONTEXT_LONG_CLICK = 15;
    /**
     * Pause, stop and reset-position act on the service only when the chosen row is the current
     * index of the playlist the service holds.
     */
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    /**
     * Removes a track's cached copy through AudioCacheService, either directly when bound or
     * through a DELETE intent.
     */
    private static final int CONTEXT_DELETE = 19;
    /**
     * Keys in the player preferences file. Each stores an enum constant's name(), so
     * getShuffleMode and getRepeatMode can restore it with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * File used by getPlayerPrefs for the mode names. It is separate from the activity's own
     * getPreferences file, which holds the list scroll position and the playback snapshot.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app638277.AudioActivity";

    /**
     * Formats a share line for one item: the title, then a parenthesised list of whichever of
     * album, artist and year are non-empty, then the URI when the item has a URL. An item without
     * a title falls back to its URI alone. For title Song, album Hits and year 1999 with no
     * artist, the inner text is Song (Hits, 1999). The result always goes through the listening_to
     * string, so a null item still yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Build now playing string
        String nowPlayingText = "";
        // A null item skips all formatting and leaves the inner text empty.
        if (item != null) {
            // Check for valid audio item with non-blank title
            String trackTitle = item.title;
            // A blank title means there are no tags to show; the else branch then uses the URI
            // instead.
            if (trackTitle != null && trackTitle.length() > 0) {
                // Got one. Check for valid ID3 info
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Tags are appended only when at least one of the three is non-empty, so no empty
                // parentheses appear.
                if (haveAlbum || haveArtist || haveYear) {
                    // Append available tags in parentheses
                    String suffix;
                    // Album leads when present, then artist, then year, joined by a comma and a
                    // space. With only artist and year the suffix is Artist, Year, and with only a
                    // year it is the year alone.
                    if (haveAlbum) {
                        suffix = album;
                        if (haveArtist) suffix += (", " + artist);
                        if (haveYear) suffix += (", " + year);
                    } else if (haveArtist) {
                        suffix = artist;
                        if (haveYear) suffix += (", " + year);
                    } else {
                        suffix = year;
                    }
                    // The tag suffix is attached before the URI, so the URI ends the line.
                    trackTitle += (" (" + suffix + ")");
                }
                nowPlayingText = trackTitle;
                // Items with a URL get it appended after a single space, so a titled web track
                // reads Title (tags) followed by its address.
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                // Use URL (Live stream)
                String url = item.uri;
                // A null or empty URI leaves the inner text empty.
                if (url != null && url.length() > 0) nowPlayingText = item.uri;
            }
        }

        // All done
        return getString(R.string.listening_to, nowPlayingText);
    }


    //
    // Protected methods
    //

    @Override
    protected final void applyColors(int backgroundColor, int color)
    {
        // Get music controls and update color
        if (backgroundColor != -1) {
            // A backgroundColor of -1 leaves the controls background unchanged. Any other value is
            // stored and painted onto the inflated controls layout, found by the ID onCreate keeps
            // on it.
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }
        // Passing -1 here makes applyThemeColors take the primary color from the toolbar theme
        // instead.
        applyThemeColors(color);
    }

    /**
     * Reads the activity class names from the string array resource activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Leaves the ad decision to the shared static adChecker, passing the literal none as its
     * second argument.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adChecker.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio179559_activity_title); }

    /**
     * Overridden with an empty body, so the user leaving the activity triggers no action here.
     */
    @Override
    protected void onUserLeaveHint() { /* Nothing to do */ }

    /**
     * The type label returned to the base activity; the same literal is the category of every
     * Analytics event this class sends.
     */
    @Override
    protected final String getActivityType() { return "Audio"; }


    //
    // Private routines
    //

    private static String getEventName()
    {
        // Yields audio_event by lower-casing the type literal and adding a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which swaps the
     * list in or falls back to expandPlaylist. maxAgeMillis is forwarded unchanged: onCreate
     * passes 0 while track info is showing or pending and 86400000 otherwise, and onRestart passes
     * 86400000.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load playlist
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.action.LOAD", null,
                this, Audio179559_PlaylistManager.class);
        // The extras use the generic PlaylistManager keys, while the action string carries the
        // Audio179559 prefix, matching the broadcasts registered in onStart.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService returns at once and nothing here waits for the load, so the list keeps its
        // previous contents until the broadcast arrives.
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A skeleton
     * Playlist with the path, automatic source, current modes and this class name goes into the
     * manager's static slot first. An EXPAND intent then names the four resource arrays and asks
     * for a save afterwards. The result comes back as PLAYLIST_EXPANDED, which swaps the list in
     * and stops the spinner started here; an ERROR broadcast with ERROR_EXPANDING also stops it.
     */
    private void expandPlaylist()
    {
        // Expand playlist
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179559_PlaylistManager.class);
        // The expander takes this activity as context; build() below produces the Playlist handed
        // to the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Both modes come from the player preferences, so a rebuilt list keeps the user's shuffle
        // and repeat choices.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Stored before startService so it is in place when the intent is handled; the intent
        // itself carries only resource IDs.
        Audio179559_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are passed by resource ID; their entries are read by the manager
        // service, not here.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179559_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179559_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179559_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179559_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING set to true asks that the expanded list be written to the same
        // PLAYLIST_FILENAME that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start spinner
        startRefreshSpinner();
    }

    /**
     * Shows the refresh spinner through the refresh item's action view. Before onCreateOptionsMenu
     * has run, refreshMenuItem is null, so the request is kept in refreshSpinning and
     * onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshSpinner()
    {
        // Start spinner now, or when the menu item is ready
        refreshSpinning = (refreshMenuItem == null);
        // With a menu item present, refreshSpinning has just been set false because the action
        // view is expanded directly.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * The playlist is passed through the manager's static slot rather than the intent. Calling
     * setCurrentPlaylist overwrites anything a load or expansion left there.
     */
    private void savePlaylist()
    {
        // Save playlist
        // Give playlist directly to manager
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.action.SAVE", null,
                this, Audio179559_PlaylistManager.class);
        // The same file name that loadPlaylist reads, so the next load finds what this writes.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService so the manager finds this activity's playlist when it handles
        // SAVE.
        Audio179559_PlaylistManager.setCurrentPlaylist(playlist);
        // The PLAYLIST_SAVED broadcast that may follow is received but needs no action in
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Collapses the spinner action view when the menu exists and clears refreshSpinning, so a
     * later onCreateOptionsMenu does not restart it. Called from the expansion broadcasts and from
     * onStop.
     */
    private void stopRefreshSpinner()
    {
        // Stop spinner
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Pushes the current playlist into the list, restores the saved scroll position and handles
     * any pending autoplay request. The adapter is created on first use; later calls only swap its
     * playlist. Autoplay runs only with a playlist and a connected service, and only when the
     * service is stopped or paused on a different playlist, so a track already held on this list
     * is not restarted.
     */
    private void refreshList()
    {
        // Check if we have list
        if (recyclerView == null) return;

        // Refresh
        if (recyclerView.getAdapter() == null) {
            // The row layout is specific to this activity; the three this arguments serve as the
            // adapter's context and its two listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio179559));
        } else {
            // Reusing the adapter keeps its view holders and only replaces the data, as happens
            // after each load or expansion broadcast.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Initialize list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by saveListPosition on pause and before a refresh; 0 is used when
        // none was saved.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }

        // Check autoplay feature
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the AutoPlayTrack extra of the launching intent and is -1
            // when absent.
            if (autoPlayTrack >= 0) {
                // A paused service counts as busy only when it holds this same playlist; paused on
                // another list, the requested track still starts.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                    playTrack(autoPlayTrack);
                // Both flags are cleared whether or not the track started, so the request is
                // consumed once. onServiceConnected makes the same check when the service binds
                // later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Resyncs the seek bar, time labels, title and play/pause buttons with the bound service. When
     * the service holds this playlist, the bar is enabled. If a track is loaded, its maximum
     * becomes the duration and its progress the position, and a one-second progressRunnable loop
     * starts while playing. Otherwise everything resets to 0:00 and the no_track title, and rows
     * are redrawn so their icons drop any playing state. Called from onStart, onServiceConnected,
     * playTrack and the receivers.
     */
    private void refreshPlaybackUi()
    {
        // Get seekbar view
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call because onStop nulls the field and the
        // controls come from an inflated stub.
        if (seekBar != null) {
            // Initialize seekbar and labels
            if (audioService != null && isPlaylistPlaying()) {
                // Enable seekbar
                seekBar.setEnabled(true);

                // Set status if prepared
                if (audioService.hasTrack()) {
                    // Initialize seekbar for audio player
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    // Get current time
                    int position = audioService.getPosition();
                    String timeText;
                    // The service reports -1 when it has no valid position; the bar and label then
                    // fall back to zero.
                    if (position != -1) {
                        // Have valid position
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        // No valid position. Set elapsed time to 0
                        seekBar.setProgress(0);
                        // 0:00 is written directly rather than through TimeFormatter, matching the
                        // other reset points in this class.
                        timeText = "0:00";
                    }

                    // Update elapsed time text
                    setCurrentTimeText(timeText);

                    // Get total time
                    int duration = audioService.getDuration();
                    // A duration of -1 likewise shows 0:00 in the total label.
                    if (duration != -1) {
                        // Have valid duration
                        timeText = TimeFormatter.format(duration);
                    } else {
                        // No valid duration
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Start progress update if playing
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    // Not prepared yet. Set seekbar to 0
                    seekBar.setProgress(0);
                }

                // Add OnSeekBarChangeListener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek. Progress set by progressRunnable or by
                    // POSITION_CHANGED broadcasts arrives with fromUser false and must not feed
                    // back into seekTo.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seek if changed from user
                        if (fromUser) {
                            // Make sure service is active
                            if (audioService != null) {
                                // Check if audio service is prepared
                                if (isPlaylistPlaying()) audioService.seekTo(progress);
                                // The elapsed label follows the drag even when the service holds
                                // another playlist; no seek is sent in that case.
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    // Touch start and stop need no handling, because seeking happens continuously
                    // in onProgressChanged.
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
                });

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing. Disable and reset seekbar
                seekBar.setEnabled(false);
                // A disabled bar is also reset to zero, so a stale position from an earlier track
                // does not remain visible.
                seekBar.setProgress(0);

                // Reset play/pause buttons
                updatePlayPauseButtons(false);

                // Reset labels
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Setting no_track also stores it in statusText. The next refreshPlaybackUi
                // compares against it to decide whether to take the service's title.
                setTrackTitleText(getString(R.string.no_track));

                // Reset blink
                resetTitleBlink();

                // Update list icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so any playing indicator from this playlist is cleared;
                // recyclerView is set in onCreate, before onStart can call here.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts playback of one row. The playlist's current index is moved first so the list and the
     * service agree on the active track. The item is fetched through the adapter only to confirm
     * the row exists. The playlist is handed to the service, start position and auto-resume are
     * cleared, and the play action is sent with the index. If the service is not bound yet,
     * binding starts and onServiceConnected later refreshes the UI; otherwise the UI is refreshed
     * directly.
     */
    private void playTrack(int position)
    {
        // Update track number
        if (playlist != null) playlist.setCurrentIndex(position);

        // Check if we have item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter gives a null item, and a null item means nothing is sent to the
        // service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Start audio service
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 before the play intent, as every play path in this class
            // does.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The intent targets the class of the bound service instance, using the play action
            // that instance reports.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the playlist it was just given to play.
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
            startService(intent);

            // Get title views again
            trackTitleView = null;

            // Update play/pause icons
            if (!serviceBound) {
                // Service is starting
                bindPending = true;
                // The play intent doubles as the bind intent. bindPending keeps onStart from
                // binding a second time before the connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service already bound
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reports whether the device has a telephony radio. A missing TelephonyManager counts as
     * having one, so only a reported PHONE_TYPE_NONE hides the ringtone options.
     */
    private boolean hasPhoneRadio()
    {
        // Check telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three types listed.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Get type string
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Starts SetRingtoneService for one playlist entry after a series of checks, each ending in a
     * toast: external storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio for plain ringtones. The service receives the item, the playlist folder and
     * the RingtoneManager type, and its outcome returns as a broadcast to SetRingtoneReceiver.
     * position may come from pendingPermissionTrack, so the index check also covers a value of -1.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Check if we have external storage
        String externalDir = Environment.getExternalStorageState();
        // getExternalStorageState returns a state string, not a path; only MEDIA_MOUNTED lets the
        // request proceed.
        if (!Environment.MEDIA_MOUNTED.equals(externalDir)) {
            // No external storage
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if we have playlist
        if (playlist == null) {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if we have item
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        // isValidIndex guards getItem, so -1 or an index past the end lands here.
        if (item == null) {
            // Bad position
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if item is a streaming file
        if (item.type.isLiveStream()) {
            // Ringtone can't be streaming file
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check if we have phone radio
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Wi-Fi only device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to make ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        // AudioItem travels as a Parcelable extra, the same form onSaveInstanceState stores it in.
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
        // playlist.folder is sent along because item URIs can be relative to it, as the asset path
        // built in onPrepareDialog shows.
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // Here the value is a RingtoneManager type, not one of the CONTEXT constants used while
        // the permissions are pending.
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant the write-settings
     * permission at install time, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * First step of the ringtone chain, used while the app cannot yet write system settings. The
     * pending action and row are stored, then a dialog offers to open the system's write-settings
     * page for this app. The result returns to onActivityResult with request code 50, which goes
     * on to ensureStoragePermissionThen. Declining or cancelling clears both pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // Show dialog to guide user to settings permission page
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = position;
        String text = getString(R.string.write_settings_permission_request);
        // showChoiceDialog attaches the first listener to both OK and Cancel, so the switch on
        // which tells them apart.
        showChoiceDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS takes the package URI as data so
                                // the page opens for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                // 50 is only a local request code; onActivityResult checks for the
                                // same value.
                                startActivityForResult(intent, 50);
                                break;
                            // The negative button ends the chain by clearing the pending state, as
                            // cancelling does.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
            }, new DialogInterface.OnCancelListener()
            {
                // Back or an outside touch cancels the dialog without any button, so the state is
                // cleared here too.
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelled. Clear pending
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Shows a two-button alert. One okListener serves both buttons and must branch on its which
     * argument. cancelListener runs only when the dialog is dismissed without a button.
     */
    private void showChoiceDialog(String message, final DialogInterface.OnClickListener okListener,
                                  final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the ringtone chain, checking the storage permission. ringtoneType here is a
     * CONTEXT constant, not a RingtoneManager type. It is stored as pending and used as the
     * request code, so onRequestPermissionsResult can tell the actions apart. When permission is
     * already granted, the matching setAsRingtone runs at once and the pending state is cleared.
     * Example: CONTEXT_NOTIFICATION_SOUND, value 2, with permission granted calls setAsRingtone
     * with TYPE_NOTIFICATION.
     */
    private void ensureStoragePermissionThen(final int ringtoneType, final int position)
    {
        // Check if we have required permission
        pendingPermissionRequest = ringtoneType;
        // The pending values outlive the dialog and the permission round trip;
        // onRequestPermissionsResult reads pendingPermissionTrack to find the row.
        pendingPermissionTrack = position;
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings permission was handled
        // by the first step.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first
                String text = getString(R.string.file_save_permission_request);
                // The rationale branch runs when the system reports an earlier denial; OK then
                // issues the same request the else branch makes directly.
                showChoiceDialog(text, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ok. Ask for permission
                                        ActivityCompat.requestPermissions(Audio179559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelled. Clear pending
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // Ask
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already granted
            switch (ringtoneType) {
                // CONTEXT constants are turned into RingtoneManager types here; any other value
                // passes through the switch without action.
                case CONTEXT_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later settings result in onActivityResult does not repeat
            // the request.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows one of play and pause. A playing state counts only when the service holds this
     * playlist, so audio from another list leaves the play button showing here. The buttons are
     * looked up lazily because they live in the inflated controls layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Update play button
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        // Update Pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the title label and mirrors the text into statusText. statusText is saved across
     * recreation and compared against no_track by refreshPlaybackUi and by the Stopped branch of
     * the receiver.
     */
    private void setTrackTitleText(String titleText)
    {
        // Set value
        statusText = titleText;

        // Get widget if necessary
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        // Set text
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    /**
     * The blinker toggles the elapsed-time label, not the title view. Stopping it can leave that
     * label invisible, so visibility is forced back. Nothing happens until currentTimeView has
     * been looked up.
     */
    private void resetTitleBlink()
    {
        // Reset blink
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the service is paused on this playlist: from the Paused broadcast, from
     * onServiceConnected and after a playlist load.
     */
    private void startTitleBlink()
    {
        // Start blink
        if (titleBlinker != null) titleBlinker.start();
    }

    /**
     * The view is looked up on first use and kept; the Blinker's runnable reads the same field.
     */
    private void setCurrentTimeText(String timeText)
    {
        // Get widget if necessary
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        // Set text
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Zeroes the bar and the elapsed label without touching the total time; used when playback
     * stops.
     */
    private void resetProgress()
    {
        // Get widget if necessary
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Like setCurrentTimeText, the view is kept after the first lookup.
     */
    private void setTotalTimeText(String timeText)
    {
        // Get widget if necessary
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        // Set text
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Tests whether the bound service holds a playlist judged the same as this one. It does not
     * look at play state, so a paused or stopped service on this list also gives true. The result
     * is false when either side is missing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Checks on disk whether a cached download exists, at the path the cache service builds from
     * the file name. Gives false while the cache service is unbound or for a null or empty name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Refreshes both mode indicators from the stored preferences; used after the service connects
     * or a new playlist arrives.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service holds a list that differs from ours and is not the same playlist, nothing is
     * sent. Otherwise the service's current index is reused when its entry matches the service's
     * current item. Failing that, the current item is looked up in the new list, by identity and
     * then by URI. The new list also takes the service's player state. With no service playlist,
     * the new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hand the new playlist to the service, keeping its current track
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the identity and sameness checks below, which keep no shared
                // state.
                Playlist.prepare();
                // The receivers pass the playlist field itself as newPlaylist, so this asks
                // whether the service already holds an equal copy; if it does, the index is left
                // as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list for a different playlist is left alone; returning here also
                    // skips setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3, but its current item is no longer at
                    // index 3. The item is then searched in the new list, and if it is found at 5,
                    // 5 becomes the new index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Matching by URI finds an equal track held as a different object.
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            // With no current item the index becomes -1, which fails isValidIndex
                            // and leaves the new list's own index unchanged.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // Copied even when the lists are equal, so saveListPosition later records the
                // service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the shuffle icon and tint. SEQUENTIAL and unknown modes reset the drawable and use the
     * secondary color; SHUFFLE keeps the drawable already set and switches to the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Get button
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Set icon and tint
            int tint = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
            }
            // SRC_IN keeps the drawable's shape and replaces its color with the chosen tint.
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and showing basic info,
     * and showTrackInfo uses it for the analytics label.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        // Check if ok to handle pending item
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets the repeat icon and tint. OFF and unknown modes show the plain repeat icon in the
     * secondary color, ONE_TRACK shows the repeat-one icon in the primary color, and ALL_TRACKS
     * shows the plain icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Get button
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            // Set Icon and tint
            int tint = secondaryColor;
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
            }
            // Applied after the switch, so each mode ends with the tint chosen above, using SRC_IN
            // like the shuffle icon.
            img.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resolves the primary and secondary colors and tints the controls. With color -1, the primary
     * is the text color of the toolbar theme when that attribute resolves; otherwise it keeps its
     * previous value, which starts at 0xDFFFFFFF. The secondary is derived from the primary
     * through the toolbar theme, or equals it when there is no theme. Buttons, title and time
     * labels take the primary; the shuffle and repeat indicators take the secondary, which
     * updateShuffleIcon and updateRepeatIcon later adjust by mode.
     */
    private void applyThemeColors(int color)
    {
        // Apply primary and secondary theme colors
        if (color == -1) {
            // Take primary color from toolbar theme, if set
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A result of 0 skips the theme lookup and keeps the earlier primary color.
            if (theme != 0) primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        } else {
            primaryColor = color;
        }
        // The secondary starts equal to the primary so it has a value when no toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Update control elements
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(primaryColor);
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(primaryColor);
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) prevImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) nextImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) shuffleImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) timeText.setTextColor(primaryColor);
    }

    /**
     * Reuses one Toast, so repeated taps on the mode buttons replace its text instead of queueing
     * a new toast each time. A null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        // Reuse a single toast
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, updates the icon, stores the mode and shows
     * an optional toast. Our copy is reshuffled on SHUFFLE. The service's copy is reshuffled only
     * when its order differs from ours, so when both fields refer to one list it is not shuffled
     * twice. The preference is written with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update our copy
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching back to SEQUENTIAL only changes the mode field; no reordering happens
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // Update service's copy
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // hasSameOrder is checked after our own shuffle, so a shared list or an identical
                // order counts as already shuffled.
                boolean hasSameTracks = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!hasSameTracks) servicePlaylist.shuffle();
            }
        }

        // Update button
        updateShuffleIcon(mode);

        // Save mode on device
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Applies a repeat mode to the service through its setter, to our playlist copy when loaded,
     * to the indicator and to the preferences file. A null or empty message shows no toast; the
     * menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Send mode to service
        if (audioService != null) audioService.setRepeatMode(mode);

        // Update copy, if in memory
        if (playlist != null) playlist.repeatMode = mode;

        // Update button
        updateRepeatIcon(mode);

        // Save mode on device
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Fills the track-info fields that onPrepareDialog reads. With real stream metadata, the title
     * gains the current song after a blank line, and a multi-line block lists online status,
     * current and unique listeners, peak, maximum and bitrate. Otherwise the title is the item's
     * own and that block is empty. Artist, album and year are always cleared, so those dialog rows
     * stay hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 info)
    {
        // Fill track info fields from item and stream metadata
        String shoutcastText;
        // Empty metadata is recognised by reference, comparing against the object
        // TrackMetadata2.empty() returns.
        if (info != null && info != TrackMetadata2.empty()) {
            // The platform line separator builds the blank-line break: title Radio with song Tune
            // gives Radio, an empty line, then Tune.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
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
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup()
    {
        // pendingTrackItem is what onSaveInstanceState keeps and what onPrepareDialog reads, so
        // clearing it marks the lookup as finished.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Returns the info dialog's saved scroll offset to the top for its next display.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Finishes a lookup with its result. The task and item are cleared at once. The UI work is
     * posted to handler, which is created with the activity on the main thread, so callers may run
     * on a background thread. On the main thread the progress dialog is removed, the fields are
     * filled, the scroll is reset and the info dialog is shown, whose onPrepareDialog fills the
     * views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Clear task and show info dialog on main thread
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(DIALOG_GET_INFO) runs onCreateDialog and onPrepareDialog again
                    // and starts a new lookup.
                    removeDialog(DIALOG_GET_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo gates the view filling in onPrepareDialog and is cleared by
                    // the dialog's OK and cancel listeners.
                    showingTrackInfo = true;
                    showDialog(DIALOG_MUSIC_INFO);
                    // The label records whether the item URI differed from lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    //
    // Event handlers
    //

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For DIALOG_MUSIC_INFO it copies the track-info fields into the
        // inflated view; for DIALOG_GET_INFO it starts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_MUSIC_INFO:
            {
                // Információ dialógus
                if (showingTrackInfo && trackInfoView != null) {
                    // trackInfoView is the layout inflated in onCreateDialog; each lookup below
                    // tolerates a missing view.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String t = this.trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(t != null && t.length() > 0
                                ? t : getString(R.string.track_has_no_title));
                    }
                    {
                        // Every section follows one pattern: heading, divider line and text show
                        // when the value is non-empty, and all three hide otherwise. setTrackInfo
                        // clears artist, album and year, so those sections are hidden after a
                        // lookup unless restored state holds values.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null &&
                                this.trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null &&
                                this.trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null &&
                                this.trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                    {
                        // This section shows the stream metadata block built by setTrackInfo; that
                        // block is empty for assets and remote files.
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null &&
                                this.trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                    {
                        // The description section also restores the saved scroll offset.
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null &&
                                this.trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text has been laid
                                // out; done at once, the scroll view would not yet have its full
                                // height.
                                if (scrollView != null) scrollView.post(new Runnable() {
                                        @Override
                                        public final void run () {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Opening the progress dialog starts the metadata fetch for pendingTrackItem. Each
            // path ends in a track-info helper, which closes this dialog.
            case DIALOG_GET_INFO:
            {
                // Validate item
                final AudioItem item = pendingTrackItem;
                // pendingTrackItem is set by the context menu before showDialog, or restored from
                // saved state.
                if (item != null) {
                    // Check if URL is stream
                    String url = item.uri;
                    // Live streams get stream metadata; every other item reads its tags either
                    // from an asset or from the remote file.
                    if (item.type.isLiveStream()) {
                        // A stream URL equal to lastBadHtml skips the network fetch and shows the
                        // basic info at once.
                        if (isDifferentFromLastBad(url)) {
                            // Store item again
                            pendingTrackItem = item;

                            // Type: Fetch metadata
                            MetadataTask task = new MetadataTask(new Audio179559ItemListener(this, item));
                            // The running task is kept so cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            trackInfoTask = task;
                            // The task receives the stream URL; its listener reports back through
                            // the track-info helpers.
                            task.execute(new String[]{url});
                        } else {
                            // Show basic dialog
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        // Not stream. Check if asset
                        pendingTrackItem = item;
                        // Assets are opened locally; anything else is fetched by URL.
                        if (item.isAsset()) {
                            // Type: Asset
                            AssetInfoTask task = new AssetInfoTask(new Audio179559MetadataListener(this, item));
                            trackInfoTask = task;
                            try {
                                // Get path
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder music and URI a.mp3 give music/a.mp3; a null or
                                // empty folder uses the URI as the asset path.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                // Open asset
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                // openFd throws IOException when the path is missing or cannot be
                                // opened as a descriptor, handled below.
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // Not asset. Show error
                                e.printStackTrace();
                                // Both fields are cleared before the error is posted, so saved
                                // state no longer describes a lookup in progress.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The error runnable is posted to handler, so it runs after
                                // onPrepareDialog returns.
                                if (handler != null) handler.post(new Audio179559ErrorRunnable(this, item));
                            }
                        } else {
                            // Type: Fetch tags from URL
                            RemoteInfoTask task = new RemoteInfoTask(new Audio179559MetadataListener(this, item));
                            // Remote files use the same metadata listener type as assets but fetch
                            // by URL.
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        }
                    }
                } else {
                    // Didn't have item
                    if (handler != null) handler.post(new Audio179559ToastRunnable(this));
                    // The failure is recorded with a fixed analytics label.
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Row tap from PlaylistAdapter: negative indexes are ignored; otherwise the track plays and a
     * Play event is logged.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Validate
        if (trackIndex < 0) return;

        // Set track
        playTrack(trackIndex);

        // Track play
        String event = getEventName();
        String title = getString(R.string.Audio179559_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179559");
    }

    /**
     * Handles the control bar. Play, pause and stop send the service's own action strings.
     * Previous and next go to the service only when it holds this playlist; otherwise they move
     * the local index and redraw rows. The shuffle button toggles between SEQUENTIAL and SHUFFLE,
     * and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        // Handle control buttons
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service first, so a service left on another
                    // list switches to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The playlist's current index is sent, falling back to 0 only when there is
                    // no playlist; an index of -1 is sent as is.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 matches the value onStart sends when binding.
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Track start
                    String event = getEventName();
                    String title = getString(R.string.Audio179559_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179559");
                }
                break;
            // Pause and stop carry no track index; they apply to whatever the service holds.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // While the service holds another list, previous only moves the highlighted position;
            // the next Play starts from there.
            case R.id.prev:
                // Check if playlist is playing
                if (isPlaylistPlaying()) {
                    // Go to previous track
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Playlist not playing
                    if (playlist != null) {
                        // Move position back and update
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        // No Playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Next mirrors previous: the service action when this playlist is loaded there,
            // otherwise a MANUAL local advance and a row redraw.
            case R.id.next:
                // Check if playlist is playing
                if (isPlaylistPlaying()) {
                    // Advance to next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Playlist not playing
                    if (playlist != null) {
                        // Advance position and update
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        // No Playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
            {
                // Get new mode
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                // The toggle reads the stored mode, so any value other than SEQUENTIAL switches
                // back to SEQUENTIAL with the shuffle-off message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                setShuffleMode(mode, message);
                break;
            }
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getRepeatMode();
                String message = null;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    // An unknown mode returns without changing anything.
                    default: return;
                }
                setRepeatMode(mode, message);
                break;
            }
        }
    }


    /**
     * Fills a row's context menu. The track index becomes each entry's item ID and the action
     * constant its group ID, which onContextItemSelected decodes. Ringtone, notification and alarm
     * entries appear only when their flags are on, and the ringtone entry also needs a phone
     * radio. With the field defaults, only Track Info, when the item exists, and Share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Get item on list
        if (playlist == null) return;
        // An invalid index adds no entries and sets no header.
        if (playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Add "Track Info..."
                contextMenu.add(CONTEXT_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // No item. Use generic title
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio())
                contextMenu.add(CONTEXT_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(CONTEXT_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(CONTEXT_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(CONTEXT_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a chosen context entry: the item ID holds the track index and the group ID the
     * action. Unknown groups go to the base class. Handled groups return true even when their
     * guard conditions stop them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get position; -1 is not a track item
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        // Switch on group ID
        switch (item.getGroupId()) {
            // Download then play: the play intent is wrapped in a PendingIntent and given to the
            // cache service, which can fire it when the download completes. Live streams and
            // non-downloadable items are skipped.
            case CONTEXT_DOWNLOAD_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queue file for download. Play when ready
                        int id = IdGenerator.next();

                        // Build intent to start audio player
                        // Pass to cache manager, so it can send when download complete
                        Playlist workingPlaylist = playlist;
                        String title = audioItem.title;
                        // Unlike the control buttons, this intent names AudioService and its
                        // action string directly instead of asking the bound instance.
                        Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        // The playlist ID, manager action prefix, title and a load PendingIntent
                        // are all attached to the play request.
                        if (workingPlaylist != null)
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                    workingPlaylist.id);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio179559_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                        Intent loadIntent = Audio179559_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        // The load intent for PLAYLIST_FILENAME gets its own PendingIntent with a
                        // fresh IdGenerator request code.
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // A fresh request code makes each download's PendingIntent distinct, since
                        // getService with an equal intent and the same code returns the existing
                        // one. FLAG_IMMUTABLE keeps the receiving side from altering the extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                id, intent, PendingIntent.FLAG_IMMUTABLE);

                        // Send to cache service
                        if (pendingIntent == null) {
                            // Unable to get pending intent. Report error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // The entry still counts as handled after the error toast.
                            return true;
                        }
                        // When bound, the cache service is called directly; otherwise a DOWNLOAD
                        // intent carries the same request, with AUTOPLAY set and the PendingIntent
                        // as AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(serviceIntent);
                        }
                        String event = getEventName();
                        String activityTitle = getString(R.string.Audio179559_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio179559");
                    }
                }
                break;
            }
            // A plain download queues the file with no autoplay, through the bound service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queue file for download
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; while it is unbound this entry does
            // nothing.
            case CONTEXT_CANCEL_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null) {
                    // Validate item and cancel
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both click groups play the row and log a Play event.
            case CONTEXT_CLICK:
            case CONTEXT_LONG_CLICK:
            {
                playTrack(position);
                String event = getEventName();
                String title = getString(R.string.Audio179559_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179559");
                break;
            }
            // Track info goes through DIALOG_GET_INFO for every item. The item is parked in
            // pendingTrackItem because showDialog carries only an ID, and onPrepareDialog picks it
            // up.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    // Validate item and get track info
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            // We have a stream
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        } else {
                            // Not stream. Show dialog (will check if asset)
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                }
                break;
            // Deleting uses the bound cache service when available, otherwise a DELETE intent with
            // the item URI.
            case CONTEXT_DELETE:
                if (playlist != null) {
                    // Validate item and delete from cache
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Pause, stop and reset act only when the row is the service's current track on this
            // playlist; other rows are ignored.
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    // Check if selected item is the playing one
                    boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistItem) {
                        // Pause
                        audioService.startPosition = 0;
                        // Auto-resume is turned off before pausing, as in every explicit playback
                        // command here.
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    // Check if selected item is the playing one
                    boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistItem) {
                        // Stop
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset rewinds the playing track with seekTo(0) and clears its stored cache progress.
            // For any other row only the cache progress is cleared, which needs the cache service.
            case CONTEXT_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    // Check if selected item is the playing one
                    boolean changed = false;
                    boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistItem) {
                        // Rewind
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Update progress in cache
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    // Refresh list
                    if (changed) {
                        // Rows are redrawn only when a progress value was actually changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Setting a sound starts the permission chain, write-settings first when missing, then
            // storage; notification and alarm follow the same pattern.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
                    else
                        ensureStoragePermissionThen(CONTEXT_RINGTONE, position);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, position);
                    else
                        ensureStoragePermissionThen(CONTEXT_NOTIFICATION_SOUND, position);
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, position);
                    else
                        ensureStoragePermissionThen(CONTEXT_ALARM_SOUND, position);
                }
                break;
            // Share builds text from the chosen row. With a playlist but no item, an error toast
            // appears instead of the share chooser.
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    // Check for intent
                    Intent intent = null;
                    int errorStringId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns the listening_to string, so this
                            // TrackLabels fallback applies only when that result is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            // Bad index. Show error
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        // No playlist. Show error
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (intent != null)
                        startActivity(intent);
                    else
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // All done
        return true;
    }

    /**
     * Gives the base activity its layout; the controls stub and the recycler are looked up from it
     * in onCreate.
     */
    @Override
    protected final void setContentLayout()
    {
        // Set simple layout
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base ads, then places a content ad in contentAdLayout; onCreate also requests a
     * content ad for the same layout.
     */
    @Override
    public final void loadAds()
    {
        // Call super
        super.loadAds();

        // Load ad into content layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and its OK button and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate and, when cancelled, cancels the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_MUSIC_INFO: {
                // Inflated with a null parent because the dialog, not an activity view, will hold
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling after the task has ended finds trackInfoTask null and does
                        // nothing more.
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the task's thread; the dialog is then
                            // removed so the next request builds a fresh one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels a running lookup and drops the item and the service reference before the base
     * teardown; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Stop info task if running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Finish super
        super.onDestroy();
    }

    /**
     * Inflates the options menu and adjusts it. Share is shown as an action with its icon when
     * enabled and removed otherwise. Refresh is kept only when needRefreshAction is set, which
     * happens for expandable playlists, and its item is stored for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu from XML
        int menuId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        // Set up action bar items
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            // Keeping the item lets startRefreshSpinner and stopRefreshSpinner reach it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed, or restored from saved state, starts now.
            if (refreshSpinning) startRefreshSpinner();
        } else {
            // Clearing the field makes startRefreshSpinner record a request instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let super continue
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check shuffle state of appropriate radio button
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = modeSubMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        // Check repeat state of appropriate radio button
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and unknown repeat modes check the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Repeat items apply only when a playlist is loaded. Share composes
     * text from the service's current track or the playlist's current item. Unhandled items,
     * including both shuffle items after they apply their mode, also go to the base class; the
     * method returns false only when neither side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        // Returns true to consume event.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // Save current position and re-expand playlist
                saveListPosition();
                // saveListPosition runs first, so refreshList can scroll back to the same row once
                // the expanded list arrives.
                expandPlaylist();

                // Track refresh
                String event = getEventName();
                String title = getString(R.string.Audio179559_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179559");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    // Without a playlist the repeat item falls through to the base class.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // With a loaded track, the service's now-playing text is used unless it is the
                // no_track placeholder, and then the track URL is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted the same
                    // way as a context-menu share.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, selectedTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Reported as unhandled, so the base class also sees the shuffle selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Pass to super
        if (!handled && !super.onOptionsItemSelected(item))
                return false;

        // All done
        return true;
    }

    /**
     * Finishes the storage step of the ringtone chain. The request code is the CONTEXT constant
     * from ensureStoragePermissionThen, turned here into a RingtoneManager type, and the row comes
     * from pendingPermissionTrack. A denied or empty result does nothing. Pending state is cleared
     * in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returns from the write-settings page opened with request code 50. If writing is now allowed
     * and a request is still pending, the chain goes on to the storage check; otherwise the
     * pending state is dropped. Other codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set, so a chain cleared by a dialog button does not
                // resume.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermissionThen(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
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
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved UI state, reads an autoplay request and obtains the playlist. Expandable playlists are
     * loaded asynchronously through the manager unless a load or expansion is already running.
     * Fixed playlists are built on the spot from resource arrays and shown at once. Binding and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call super
        super.onCreate(savedInstanceState);

        // Set up local broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio179559_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced here by the music_controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the ViewStub's own ID on the inflated layout, so
            // R.id.music_controls then finds the controls layout that applyColors looks up.
            stub.setInflatedId(View.NO_ID);
            // When inflation returns nothing, the stub is hidden so it takes no space.
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Hook up control buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying out itself when only the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept so saveListPosition and refreshList can read and set the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean trackInfoPending;
        // Restores the track-info, title and spinner state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup in progress at save time counts as pending track info, which later selects
            // a load age of 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here; the resource check below overwrites it unless the manager is busy and
            // saved state exists.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for autoplay request
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; refreshList or onServiceConnected consumes the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load or build playlist
        if (!Audio179559_PlaylistManager.isLoadingOrExpanding(this)) {
            // The check reads the track types and files arrays; its result chooses between
            // asynchronous loading and building in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179559_track_types,
                    R.array.Audio179559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is showing or pending, otherwise 86400000,
                // which in the milliseconds the extra's key names is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_ID;
                // fromResources returns an expander filled from the four arrays; source, modes and
                // class name are then set as in expandPlaylist.
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio179559_track_files,
                        R.array.Audio179559_track_titles,
                        R.array.Audio179559_track_descriptions,
                        R.array.Audio179559_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // The list appears at once because no manager broadcast follows for a fixed
                // playlist.
                refreshList();
            }
        } else {
            // While the manager is busy no new request is sent, and its pending broadcast delivers
            // the list. Without saved state the expandable flags are recomputed; with saved state
            // they were restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179559_track_types, R.array.Audio179559_track_files);
            }
            // An expansion already running gets the spinner back, since the expansion broadcast is
            // what stops it.
            if (Audio179559_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set view to load ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Get rotation of display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Apply default theme colors
        applyThemeColors(-1);
    }



    //
    // Event handlers
    //

    @Override
    protected void onStop()
    {
        // Super
        super.onStop();

        // Save playlist if appropriate
        if (playlistExpandable && !Audio179559_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // A running cache sync task is cancelled and forgotten before the services it reads
            // are unbound below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service connection
        if (serviceBound) {
            // Pairs with the bind in onStart; serviceBound and bindPending are cleared so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The cache binding is released the same way.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Receivers are registered in onStart and removed here, so broadcasts sent while
            // stopped do not reach this activity; onRestart and the service connection catch up
            // afterwards.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view pointers
        trackTitleView = null;
        // The view fields are cleared so the next lookups fetch fresh views.
        seekBar = null;

        // Stopping the blinker halts its toggling of the time label while the screen is hidden.
        if (titleBlinker != null) titleBlinker.stop();

        // Kill refresh spinner
        stopRefreshSpinner();
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED triggers a new expansion and SAVED a load with the 86400000 maximum
     * age. Other statuses, and fixed playlists, need nothing here.
     */
    @Override
    protected void onRestart()
    {
        // Call super
        super.onRestart();

        // Only reload if expandable
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists, inside the same check.
            AdLoader.refresh();

            // Check for expand or load
            PlaylistStatus status = Audio179559_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the lookup item, dialog contents and scroll, title text and refresh flags so onCreate
     * can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Super
        super.onSaveInstanceState(savedInstanceState);

        // Store track item if getting info
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Store last 7.html (detect change)
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Store track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while the info dialog is showing; otherwise
        // onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning is saved so a spinner requested before the menu existed restarts after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Overridden only to call the base class; this activity restores its state in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * playback UI. On a first start the service is not yet connected, so this pass shows the reset
     * state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Check player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Start and bind audio service
        if (!serviceBound && !bindPending) {
            // bindPending blocks a second bind while this one is connecting; playTrack checks
            // serviceBound for the same purpose.
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            // The cache service is bound with a plain intent; its connection callback points it at
            // this activity's cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts, and ignores them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            // An intent matches only if every category it carries is in the filter, so senders may
            // add CATEGORY_DEFAULT or no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            // Ringtone results are received but lead to no action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // These action strings carry the Audio179559 prefix, so results meant for other
            // playlist managers are not received here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update UI
        refreshPlaybackUi();
    }

    /**
     * Saves the scroll position and playback snapshot whenever the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position
        saveListPosition();

        // Clear retaining instance flag
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained for recreation; the next onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set flag
        retainingInstance = true;

        // Call super
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Overridden only to call the base class.
     */
    @Override
    protected void onResume()
    {
        // Call super
        super.onResume();
    }

    /**
     * Writes the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index, to the activity's private preferences; refreshList
     * reads listIndex back.
     */
    private void saveListPosition()
    {
        // Check if we have list
        if (layoutManager == null) return;

        // Save position
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", position);
        if (playlist != null) {
            // playerState is written by name; syncServicePlaylist copies it from the service.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    /**
     * Opens the private preferences file that holds the shuffle and repeat mode names.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. The fallback to
     * the playlist or service applies only when the preferences object is null. An unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get mode stored on device
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            // Get mode from playlist or service, if possible
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        // Return mode
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Get mode from device
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name() )) : null;

        // Handle case if not on device
        if (mode == null) {
            // Get from playlist or service, if possible
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        // Return mode
        return mode;
    }


    //
    // Broadcast receiver classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives playback broadcasts on the main thread through LocalBroadcastManager, ignoring
         * all of them unless the service holds this playlist. State changes update buttons, blink
         * and progress, then redraw every row. Errors replace the title, position updates move the
         * bar, and now-playing text updates the title, blanked while stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();

            // Ignore broadcasts unless our playlist is playing
            if (!isPlaylistPlaying())
                return;

            // Respond
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant. valueOf throws
                // when it is null or unknown.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early and zeroes the progress, since no
                    // position exists yet.
                    case Preparing:
                        // Update title text
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which sets the bar maximum and restarts the
                    // one-second progress loop.
                    case Playing:
                        // Update UI
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused keeps the position but makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Stopped clears progress and, unless the title already shows no_track, blanks
                    // it.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }

                // Update all list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // Check for message
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Get position from broadcast
                if (seekBar != null) {
                    // Only the bar and elapsed label move; the bar maximum comes from
                    // refreshPlaybackUi.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);

                    // Update seekbar and current time
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title
                String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text is blanked while the service is stopped and
                // the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear text if stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED swap in the manager's current playlist
     * with the stored modes reapplied, sync it to the service and refresh the list. LOADED also
     * saves it at once and refreshes the playback UI, and EXPANDED stops the spinner. NOT_LOADED
     * falls back to expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            // updateService is decided before playlist is replaced, so it compares the service's
            // list with the old one. It is true when the service has no list or holds ours.
            if ("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service should receive the new playlist
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap because the new list arrives
                // with whatever modes it was saved or built with.
                Playlist.RepeatMode repeatMode = Audio179559.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179559.this.getShuffleMode();

                // Swap in new playlist and refresh
                Playlist newPlaylist = Audio179559_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the old list in place.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new list
                    // before the list is shown.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save immediately
                    savePlaylist();

                    // Set playlist on service if necessary
                    if (updateService) {
                        // When updateService is true, the new list is handed to the service here
                        // as well, with startPosition cleared.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI
                    refreshPlaybackUi();
                    // Blinking restarts when the service is paused on this playlist after the
                    // swap.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist. Expand now
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service should receive the new playlist
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio179559.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179559.this.getShuffleMode();

                // Swap in new playlist and refresh
                Playlist newPlaylist = Audio179559_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Re-apply modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh list
                    refreshList();
                    updateModeIcons();

                    // Set playlist on service if necessary
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop spinner
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531164.app638277.Audio179559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check for status
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                // STATUS holds a PlaylistStatus name, and valueOf throws for an unknown name. Save
                // and load errors need no action here.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion stops the spinner, since only expansion starts
                        // it.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone result broadcasts are received but lead to no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }


    //
    // UI runnables
    //

    private Runnable progressRunnable = new Runnable()
    {
        // Moves the bar and elapsed label once a second while the service plays, reposting itself
        // on the seek bar. The loop ends when playback stops or onStop clears the bar field.
        @Override
        public final void run()
        {
            // Update seekbar
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        // Have valid position
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        // No valid position. Set elapsed time to 0
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }

                    // Update time
                    setCurrentTimeText(timeText);

                    // Continue if playing
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };



    //
    // Audio cache sync task class
    //

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute read the playlist, the services and the list through
         * this activity reference.
         */
        Audio179559 activity;

        /**
         * Off the main thread, checks each track's cache entry against the files on disk and
         * against the player. With the player bound, stale PLAYING or STREAMING marks on other
         * tracks become STOPPED, queued downloads start when auto-download is enabled, and the
         * current track is marked PLAYING, STREAMING or PAUSED. Without the player only the file
         * checks run. The result tells onPostExecute whether rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Check for playlist and loaded cache
            Playlist playlist = activity.playlist;
            boolean showViews = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Get download preferences
                boolean cacheDownloadedFiles = CachePolicy.isCacheEnabled();
                boolean cacheQueuedFiles = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Have audio service. Get its state
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when the service holds this
                    // playlist; otherwise AudioItem.empty() is compared instead.
                    AudioItem currentAudioItem = playlistPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    // Check status of each track
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        // Validate audio item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String path = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentAudioItem);

                        // Check if cache has state. If so, update it
                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            // A cached entry whose file is gone, or with caching off, loses its
                            // cached flag. A DOWNLOADED entry is marked cached when its file
                            // exists and reset to NONE when it does not.
                            if (cacheItem.cached) {
                                // Using external cache. Check if file exists
                                if (!(cacheDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    // File has been deleted. Reset
                                    activity.audioCacheService.setItemFlag(path, false);
                                    showViews = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if file exists
                                if (cacheDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.NONE);
                                showViews = true;
                            }

                            // Check queue
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only with auto-download enabled and
                            // only for downloadable items that are not live streams.
                            if (cacheQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                                // Queued. Start download
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistPlaying || !isCurrentItem)) {
                                // Not actually playing. Mark as stopped
                                activity.audioCacheService.setItemStatus(path,
                                        CacheItem.CacheState.STOPPED);
                                showViews = true;
                            }
                        }

                        // Update playing state
                        if (playlistPlaying && isCurrentItem) {
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (activity.audioService.isPlaying()) {
                                // Playing or streaming
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.PLAYING);
                                showViews = true;
                            } else if (activity.audioService.isPaused()) {
                                // Paused
                                activity.audioCacheService.setItemStatus(
                                        path, CacheItem.CacheState.PAUSED);
                                showViews = true;
                            }
                        }
                    }
                } else {
                    // No audio service. Reset cached files if necessary.
                    int numTracks = activity.playlist.size();
                    // Same file checks as above, without any player-state updates.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        // Check if audio item has cache item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String path = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(path)) {
                            // Got cached file. Validate
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                // Using external cache. Check if file exists
                                if (!(cacheDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    // File has been deleted. Reset
                                    activity.audioCacheService.setItemFlag(path, false);
                                    showViews = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if file exists
                                if (cacheDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.NONE);
                                showViews = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // All done
            return new Boolean(showViews);
        }

        /**
         * Redraws rows on the main thread when anything changed and the task was not cancelled;
         * the Boolean is unboxed in the condition.
         */
        @Override
        protected final void onPostExecute(Object object)
        {
            // Update views if necessary
            Boolean result = (Boolean) object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Nothing to do
        }
    }


    //
    // Fields
    //

    // Constants
    protected static final int DIALOG_MUSIC_INFO = 2;
    /**
     * Managed dialog IDs: the progress dialog while a lookup runs and the info dialog that shows
     * its result.
     */
    protected static final int DIALOG_GET_INFO = 3;

    // Static data fields
    private static boolean firstStart = true;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper adChecker = new MivorioActivity.ActivityHelper();

    // Immutables
    private final Handler handler = new Handler();

    // State fields
    private int controlsBackgroundColor;
    private int displayRotation = -1;
    /**
     * True when the track arrays make the playlist expandable; gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Feature switches for the context menu: the three sound options start off, and share and the
     * share menu start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Instance fields
    private Playlist playlist;
    /**
     * Set on connect and nulled in onDestroy; most paths check it for null because it stays unset
     * until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set while a bind is in flight; together with serviceBound it keeps onStart and playTrack
     * from binding twice.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Keeps the refresh menu item; set for expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Views
    private CacheBinding cacheTask;
    private SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu runs, or when refresh is removed; both spinner methods check
     * it.
     */
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to TrackLabels.getLabel in the share fallbacks; starts at -1.
     */
    int selectedTrackIndex = -1;
    /**
     * Starting color for both tints until applyThemeColors resolves the theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Autoplay row from the launching intent; -1 means none or already consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingPermissionRequest holds a CONTEXT constant and pendingPermissionTrack a row while the
     * permission chain runs; both return to -1 when it ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The single toast reused by showToast.
     */
    private Toast toast = null;

    // Track info fields
    boolean showingTrackInfo;
    /**
     * The lookup started by onPrepareDialog, kept for cancellation and cleared by the track-info
     * helpers.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved while it shows and applied after its text is laid
     * out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    // UI state fields
    private boolean refreshSpinning;
    private String statusText;
    /**
     * Compared by isDifferentFromLastBad and kept across recreation; volatile, so a write from any
     * thread is visible to later reads.
     */
    volatile String lastBadHtml;

    // Blink fields
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                // Each tick flips currentTimeView between visible and invisible; titleVisible
                // holds the state to apply next.
                @Override
                public final void run()
                {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            }
    );
    /**
     * Starts false, so the first tick makes the label invisible.
     */
    private boolean titleVisible = false;

    // Threads
    private CacheSyncTask cacheSyncTask;


    //
    // Service connections
    //

    /** Defines callbacks for audio service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connect, takes the service from the binder's reference, refreshes the UI and
        // reconciles the playlists. A non-empty service list that is the same playlist replaces
        // ours, so both share one object; an empty or missing service list receives ours. Any
        // autoplay request is then honoured.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get audio service from connection
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Check playlist
            refreshPlaybackUi();
            // A service paused on this playlist makes the elapsed time blink straight away.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                startTitleBlink();
            if (playlist != null && audioService != null) {
                // If service has a playlist, check it against ours
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list for another playlist is left in place, and ours is not
                // pushed in that case.
                if (serviceList != null && serviceList.size() != 0) {
                    // Check to see if it's the same list we have
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Same list, use the service's
                        playlist = serviceList;
                        // With one shared object, index changes made by the service show in the
                        // list without copying.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // Apply playlist to service
                    audioService.setPlaylist(Audio179559.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto play
                if (autoPlayTrack >= 0) {
                    // Start playback now
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as refreshList: the requested row starts only when the service is
                    // stopped or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play first track
                    playTrack(0);
                    // Here the first track starts without the stopped-or-paused check that
                    // refreshList applies.
                    autoPlayPending = false;
                }
            }

            // Update UI
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy or the
        // next connect.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clear communication
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, then points it at this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get cache service from connection
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set cache files
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clear service
            cacheBound = false;
            // cacheTask is cleared together with the binding.
            cacheTask = null;
        }
    };
}
