/*
 * Presents one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist comes from
 * one of two places: it is built directly from resource arrays, or Audio179565_PlaylistManager
 * loads, expands and saves it, passes it back through its static current-playlist slot, and
 * announces the result with local broadcasts that PlaylistManagerReceiver handles. Player state,
 * position, now-playing text and errors come back through AudioServiceReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters, so the screen
 * reacts only between those two calls. Shuffle and repeat choices are stored in shared preferences
 * and copied to both the activity's playlist and the service's. Per-track context actions cover
 * track info, sharing, setting a sound, and cache download, stop, delete and reset.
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

@SuppressWarnings({ "unchecked", "deprecation" })
public class Audio179565 extends MivorioActivity 
       implements View.OnClickListener,
                  PlaylistAdapter.ContextMenuListener,
                  PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    // Shared by every instance of this activity; shouldShowAds asks it whether ads are enabled
    // under the key "none".
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    
    // Handles the player service's local broadcasts. It is registered in onStart and unregistered
    // in onStop, so it runs only while the activity is started, and it works on the views found by
    // the lazy setters below.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped, errors and position updates included, unless the service
            // holds the same playlist as this screen. This also returns when no service is bound
            // or no playlist exists yet, so another screen's playback never shows here.
            if (!isPlayingThisPlaylist())
                return;
            
            // The state arrives as an enum constant name. valueOf throws IllegalArgumentException
            // for an unknown name and NullPointerException if the extra is missing, so the sender
            // must always include a valid PlayerState name.
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String newState = 
                		intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                
                AudioService.PlayerState state = 
                		AudioService.PlayerState.valueOf(newState);
                switch (state) {
                case Paused:
                    // Passing false always shows play and hides pause. Blinking the current time
                    // is the only visual mark of the paused state, and stopTitleBlink undoes it in
                    // every other state.
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    
                    break;
                    
                case Playing:
                    // updateSeekBar reads the duration and position again and posts
                    // progressUpdater, which restarts the once-per-second position poll that stops
                    // whenever the player is not playing.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                    
                case Preparing:
                    // A new track is loading, so its title is taken from the service and the
                    // position is zeroed before a duration is known. The pause button is shown
                    // because updatePlayPauseButtons(true) shows pause whenever this playlist is
                    // the service's.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                    
                case Stopped:
                    // onStop sets seekBar to null, so a Stopped broadcast after a restart finds
                    // the bar again before zeroing it.
                    if (seekBar == null) {
                        seekBar = 
                            (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    // The title is blanked only when it shows something other than the no-track
                    // placeholder, so a screen that was never playing keeps that placeholder.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    
                    break;

                default:
                    break;
                }
                

                // Every state change redraws the whole list so rows can show the current track's
                // new state. recyclerView is set in onCreate and used here without a null check.
                RecyclerView rv = recyclerView;
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which updateSeekBar
                // takes from getDuration, and TimeFormatter turns it into the clock text. The
                // update is skipped until the seek bar has been found.
                if (seekBar != null) {
                    int pos = 
                    	intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText (TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.
                    getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                
                // Empty or missing text becomes the no-track placeholder. Non-empty text is
                // blanked when the service is already Stopped and the title shows something else,
                // so a late text broadcast cannot bring back a title that the Stopped branch
                // cleared.
                if ((text == null) || 
                    (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlayerState.Stopped) &&
                           (statusText != null) &&
                           !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Registered in onStart for the two result actions of SetRingtoneService. Both branches have
    // empty bodies, so a success or an error result leaves the screen unchanged.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    // Handles the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
    // expandPlaylist and savePlaylist. The playlist itself is not in the intent; it is read from
    // the manager's static getCurrentPlaylist. There is no branch for PLAYLIST_SAVED, so a
    // finished save changes nothing on screen.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no playlist or holds the same list as the old activity playlist, and
                // afterwards the comparison would be made against the new object instead.
                boolean playerCurrentlyUsed = 
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences first so the user's stored choice overrides
                // whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio179565_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The field is assigned before syncServicePlaylist, which relies on playlist
                    // and its argument being the same object.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the merged modes back. savePlaylist also registers this playlist as
                    // the manager's current one before sending SAVE.
                    savePlaylist();
                    
                    // When the service was idle or on this list, it is handed the new object so
                    // the service and the screen share one index and state. startPosition is reset
                    // to 0.
                    if (playerCurrentlyUsed) {
                       audioService.setPlaylist(playlist);
                       audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    
                    // updateSeekBar does not start the blink, so a paused player on this playlist
                    // has it restarted here after the reload.
                    if ((audioService != null) && 
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == 
                         AudioService.PlayerState.Paused))
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the playlist is rebuilt from the
                // resource arrays through an EXPAND request.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // asked the manager to save after expanding. The refresh spinner is stopped even
                // when the manager holds no playlist.
                boolean playerCurrentlyUsed = 
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio179565_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (playerCurrentlyUsed) {
                       audioService.setPlaylist(playlist);
                       audioService.startPosition = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name, and valueOf throws on an unknown one. Only
                // an expansion error stops the spinner that expandPlaylist started; load and save
                // errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_SAVING:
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
     * Brings a newly loaded playlist in line with the playlist the service
     * is using and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. In that case the service keeps its
        // current list and startPosition.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before isEqualTo and isSamePlaylist below.
                Playlist.prepare();
                // When the service's list equals the activity's, nothing has to be carried over.
                // Otherwise the method continues only if the new list is the same list as the
                // service's; a different list returns early, leaving the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first by item and then by URI. For example, if the playing item moved
                    // from row 3 to row 5, indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning the item was not found or nothing is playing, leaves
                    // the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the playlist so savePlaylistPosition stores
                // the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, or the playlists are equal, or the index
            // was carried over; startPosition is reset so the service starts from the head of its
            // queue.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Joins the title with the non-empty artist, album and year, in that order, inside parentheses
    // separated by ", ", then appends the URL when the item has one. An untitled item uses its URI
    // alone. For example, title "Song", no artist, album "A" and year "1999" give "Song (A,
    // 1999)". The result is always passed through the listening_to format string.
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        
        if (audioItem != null) {
            if ((audioItem.title != null) &&
                (audioItem.title.length() > 0)) 
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                nowPlayingText = audioItem.title;
                
                // The parenthesis is opened only when at least one part exists, so "Song ()"
                // cannot occur.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + album;
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + year;
                            }
                        }
                    }
                    
                    nowPlayingText = nowPlayingText + ")";
                }
                
                // The URL is added after a single space, and only in the titled branch; the
                // untitled branch already shows the URI alone.
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if ((audioItem.uri != null) &&
                       (audioItem.uri.length() > 0)) 
            {
                nowPlayingText = audioItem.uri;
            }
        }
        
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    // Asks the playlist manager service to read the saved JSON file. maxAge is in milliseconds;
    // callers pass 1000 * 60 * 60 * 24 = 86,400,000 (one day) or 0. The answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.action.LOAD",
                null,
                this, 
                Audio179565_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", 
        		"Audio179565_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		maxAge);

        startService(intent);
    }
    
    // Fills the trackInfo fields that onPrepareDialog reads when the info dialog is shown.
    private void showTrackInfo(AudioItem audioItem, TrackMetadata2 info) {
        String newLine = System.getProperty("line.separator");
        
        // TrackMetadata2.empty() is compared by reference and marks a failed or skipped metadata fetch.
        if ((info != null) && (info != TrackMetadata2.empty())) {
            // When the metadata has a song title, it follows the item title after a blank line,
            // for example "Station", newline, newline, "Current Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    audioItem.title + newLine + newLine + info.getSongTitle() :
                    audioItem.title;
            
            // The listener and bitrate lines come from the stream status values in TrackMetadata2.
            trackInfoShoutcast = 
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // No usable metadata, so the dialog shows the item title only and hides the stream
            // status section, because that text is empty.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // whatever the metadata holds.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    // With the offset at 0, the next onPrepareDialog scrolls the description back to the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Can be called from a lookup callback. It clears the pending lookup at once, then posts the
    // dialog work to handler, which was created with the activity and so runs the work on the
    // activity's thread.
    void displayTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so onCreateDialog builds a
                    // fresh one next time. showingTrackInfo is set before showDialog because
                    // onPrepareDialog returns early while it is false.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    showTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Returns false for a null URL. When lastBadHtml is null, any non-null URL gives true.
    private boolean isNotLastBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }
    
    // Maps a RingtoneManager type to its display name. Any other type throws
    // IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString (resId);
    }
    
    // Lowercases "Audio" and appends a suffix, which gives "audio_event".
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }
    
    // The item whose info is being fetched. It is set when the wait dialog is requested, cleared
    // when the lookup ends or is cancelled, and saved in the instance state so the lookup can
    // start again after recreation.
    AudioItem pendingItem;
    // The running info lookup. It is cancelled when the wait dialog is cancelled and in onDestroy.
    TrackInfoTask infoTask;
    // Compared with item URIs before a live-stream lookup; a match skips the network fetch. Marked
    // volatile so a write from another thread is seen on the main thread. It is saved and restored
    // with the instance state.
    volatile String lastBadHtml;
    // Remembers a refresh-spinner request made before the options menu existed;
    // onCreateOptionsMenu starts the spinner once the item is available.
    private boolean startProgressOnReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
    // playlist can be expanded.
    private boolean needRefreshAction;
    // Comes from Playlist.isExpandable. It chooses between loading and building in onCreate,
    // enables the save in onStop, and enables the reload in onRestart.
    private boolean playlistExpandable;
    
    protected LinearLayoutManager layoutManager;
    
    // When true, the next playlist refresh or service connection starts track 0. onCreate sets it
    // to false.
    private boolean autoPlayPending;
    // True between onRetainCustomNonConfigurationInstance and the next onPause.
    private boolean retainingConfig;
    // True while the track info dialog is meant to be visible. It is cleared by that dialog's OK
    // and cancel handlers and saved across recreation.
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
   
    // The playlist this screen shows. onServiceConnected may replace it with the service's own
    // object when both are the same list, so the two share index and state.
    private Playlist playlist;
    private CacheBinding cacheInfo;
    // The description scroll offset restored when the info dialog is prepared. onSaveInstanceState
    // reads it from the view only while the dialog is showing.
    int trackInfoScrollY;
    // The texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads
    // them, and they survive recreation through the saved instance state.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Inflated in onCreateDialog; null until the info dialog has been created once.
    private View trackInfoView;
    
    private void expandPlaylist() {
        // Uses the application context so the request does not depend on this activity instance.
        final Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179565_PlaylistManager.class);

        // The expander builds an empty playlist shell with the same path, source, modes and class
        // name that onCreate uses. It is registered as the manager's current playlist before
        // startService, so the manager can fill it from the resource arrays named in the extras.
        Playlist.PlaylistExpander expander = 
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio179565/playlist_638277_531164_179565";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179565_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179565_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179565_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179565_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179565_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", 
        		"Audio179565_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file. This is why the
        // PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }
    
    // Builds the adapter on first use and otherwise gives it the new playlist. It then restores
    // the scroll row saved by savePlaylistPosition and handles any pending autoplay. Without a
    // RecyclerView nothing happens.
    private void refreshPlaylistView() {
        RecyclerView rv = this.recyclerView;
        if (rv == null) {
            return;
        }
        
        if (rv.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter (
                    this, 
                    this, 
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio179565);
            rv.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        
        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack comes from the launch intent. The track starts only if the service is
            // stopped, or paused on a different list, so a track already playing is not restarted.
            // Either way the request is used up. For example, AutoPlayTrack=2 with the service
            // stopped gives playTrack(2).
            if (autoPlayTrack >= 0) {
                boolean playlistAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistAlreadyLoaded))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no explicit track, a pending autoplay starts from row 0 under the same
                // stopped or paused condition.
                if (!autoPlayPending) {
                    return;
                }
                
                boolean playlistAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistAlreadyLoaded))
                {
                    playTrack(0);
                }
            }

            // Cleared only when both the playlist and the service exist, so the request survives
            // until the service connects.
            autoPlayPending = false;
        }
    }

    // A store shared under a fixed name, kept apart from the per-activity getPreferences store
    // that holds the list position.
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", 
                MODE_PRIVATE);
    }
    
    // The stored name wins, and OFF is used when nothing is stored. valueOf never returns null and
    // throws on an unknown name, so the fallback through playlist, service and OFF runs only when
    // the preferences object itself is null.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        
        return mode;
    }
    
    // Works like getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return mode;
    }

    // The activity's list is reshuffled every time SHUFFLE is chosen. The service's list is
    // reshuffled only when its order differs from the activity's, so a list already in the same
    // order is not shuffled a second time. The mode is then shown, stored and announced.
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
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on the very
                // next call, for example from onPrepareOptionsMenu.
                editor.commit();
            }
        }

        // The menu handlers pass null, so only the toolbar toggle shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // The service gets the mode through its setter and the activity's playlist through its field.
    // The indicator and stored preference follow, so all three agree.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    // Stores the first fully visible row, or 0 when none is fully visible, for refreshPlaylistView
    // to scroll back to. It also stores the player state and the current track index. Nothing is
    // saved before onCreate creates layoutManager.
    private void savePlaylistPosition() {
    	if (layoutManager != null) {
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisible == RecyclerView.NO_POSITION) {
    		    firstVisible = 0;
    		}
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", firstVisible);
    				if (playlist != null) {
    					editor.putString("playerState", playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
    	}
    }
    
    // The shared gate for the receivers, the seek bar, previous/next and the play/pause buttons.
    // It is true only when a service is bound, a playlist exists and both hold the same list.
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && 
               (playlist != null) && 
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Refreshed in onStart from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // True when there is no TelephonyManager or when the phone type is anything but NONE. A device
    // reporting NONE can neither add nor use the ringtone entry.
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // One Toast is reused, so a new message replaces the text on screen instead of queueing behind
    // the last one.
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    // Passed to TrackLabels.getLabel when the share text comes out empty.
    int currentIndex = -1;

    // Replaced by applyThemeColors, which onCreate calls with -1, and by applyColors. The
    // update*Indicator methods read the accent and secondary values.
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int barColor;
    
    private boolean cacheBound;
    private AudioCacheService cacheService;
    
    // Stops a second bind of playerConnection while one is pending. onStop clears it together with
    // serviceBound so the next onStart binds again.
    private boolean bindRequested = false;
    
    private boolean serviceBound = false;
    private AudioService audioService;
    // Receives the player service. Connecting adopts the service's matching playlist, fills an
    // empty service, runs any pending autoplay and refreshes the controls.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. Its get may yield null, which is why
            // the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            updateSeekBar();
            
            // Resumes the paused blink for this playlist, because updateSeekBar above does not
            // start it.
            if ((audioService != null) && 
                isPlayingThisPlaylist() &&
                (audioService.getState() == 
                 AudioService.PlayerState.Paused))
            {
                startTitleBlink();
            }
            
            if ((playlist != null) &&
                (audioService != null))
            {
                // An empty service gets this playlist without auto resume. A service already
                // holding the same list has its object adopted, so the screen and the player share
                // one index and state, and the adapter is pointed at it. A service on a different
                // list is left alone.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null ||
                    existingPlaylist.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // Use the service's playlist if
                        // it matches the activity's playlist
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // recyclerView comes from onCreate and is used here without a null check.
                        RecyclerView rv = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                
                // Same autoplay rule as refreshPlaylistView, but a pending autoplay with no
                // explicit track plays row 0 without the stopped or paused check.
                if (autoPlayTrack >= 0) {
                    boolean playlistAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !playlistAlreadyLoaded))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            
            // Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService still refers to the old service object.
          serviceBound = false;
        }
    };
    
    // Switches the cache service to its working file, then asks it to load this activity's own
    // cache file, in that order.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179565_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private void updatePlayPauseButtons(boolean force) {
        // The argument is combined with isPlayingThisPlaylist. true shows pause only when the
        // service holds this list, and false always shows play. Both buttons are looked up lazily
        // because onStop does not keep them.
        boolean playing = 
                (force &&
                 isPlayingThisPlaylist());
        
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

    // The stored file name is turned into a path by the cache service. The result is false when no
    // cache service is bound or the name is null or empty.
    private boolean cachedFileExists(String path) {
        return (cacheService != null) &&
               (path != null) &&
               (path.length() > 0) &&
               new File(cacheService.getFilePath(path)).exists();
    }

    // Context menu group ids; the item id carries the track index. Groups 1 to 3 also double as
    // the request codes 1 to 3 in the permission flow.
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_CACHE_NOW = 12;
    private static final int CONTEXT_CACHE_STOP = 13;
    private static final int CONTEXT_CACHE_DELETE = 19;
        
    // Ids passed to showDialog, onCreateDialog and onPrepareDialog.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
        
    // The sound request waiting across the settings screen and the permission prompt; -1 means
    // none. Every outcome path resets both.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    // the item is not a live stream, and, for ringtones, that a phone is present. The first
    // failure shows a long toast and returns. Otherwise the item, folder and type go to
    // SetRingtoneService.
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast t = Toast.makeText(this, text, duration);
            t.show();
            return;
        }
        
        if (playlist == null) {
            CharSequence text = getString(R.string.error_no_playlist);
            int duration = Toast.LENGTH_LONG;
            Toast t = Toast.makeText(this, text, duration);
            t.show();
            return;
        }
        
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            CharSequence text = getString(R.string.error_could_not_get_selected_item);
            int duration = Toast.LENGTH_LONG;
            Toast t = Toast.makeText(this, text, duration);
            t.show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast t = Toast.makeText(this, text, duration);
            t.show();
            return;
        }
        
        if (!hasCellularPhone() && 
            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) 
        {
            CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
            int duration = Toast.LENGTH_LONG;
            Toast t = Toast.makeText(this, text, duration);
            t.show();
            return;
        }
        
        // Find and copy audio file to external storage
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    // Created during construction, so runnables posted to it run on the activity's main thread.
    private final Handler handler = new Handler();

    
    // SEQUENTIAL sets the shuffle icon and the secondary tint. SHUFFLE keeps the current drawable
    // and takes the accent tint. Any other value restores the icon with the secondary tint and
    // returns before the shared tint line.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
        
    // OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
    // ALL_TRACKS the repeat icon, both in the accent color applied after the switch.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    // Each of these flags gates both a context menu entry and its handler in
    // onContextItemSelected. With the values set here, the ringtone, notification and alarm
    // entries are not added, and sharing is.
    private boolean alarmAllowed = false;
    
    private int autoPlayTrack = -1;
    
    private boolean notificationAllowed = false;
    
    private boolean ringtoneAllowed = false;
    
    private boolean shareAllowed = true;

    // Decides in onCreateOptionsMenu whether the share item stays and is pinned to the action bar.
    private boolean showShareAction = true;

    // Flipped on every blink tick, so the time text alternates between visible and invisible.
    private boolean titleBlinkVisible = false;

    // Blinks the current time text while playback is paused.
    private Blinker titleBlinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick does nothing until the current time view has been found by
            // setCurrentTimeText.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void startTitleBlink() {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only once the view is known and then forces it visible, so a blink stopped halfway
        // never leaves the time hidden.
        if ((titleBlinkTimer != null) && (currentTimeView != null)) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Polls the service position, updates the bar and the time, and reposts itself on the seek bar
    // every 1000 ms while the player is playing. The chain ends at the first tick after playback
    // stops, and does nothing while seekBar is null.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                
                int pos = audioService.getPosition();
                
                // A position of -1 shows "0:00", and the bar is handed -1 as its progress.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private SeekBar seekBar;
    
    // Always looks the seek bar up again. With this playlist active it enables the bar, sets max,
    // position and times, starts polling, attaches the drag listener and sets the buttons.
    // Otherwise it disables the bar and resets everything to the no-track state.
    private void updateSeekBar() {
    	seekBar = 
    		(SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's title replaces the current one only when the title view is
                    // unknown or the placeholder is showing, so text set by the receivers stays.
                    if ((titleView == null) || 
                        (statusText == null) || 
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle (audioService.getNowPlayingText());
                    }
                    
                    int pos = audioService.getPosition();
                    String timeText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    
                    // getDuration is read again here; -1 shows "0:00" as the total.
                    int total = audioService.getDuration();
                    timeText = "0:00";
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // Attached again on every call. Only user drags move playback, and only while this
                // playlist is the service's. The time text follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
            
                // The buttons follow the service's live playing flag, as filtered by
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle (getString(R.string.no_track));
                
                stopTitleBlink();
                
                // recyclerView comes from onCreate and is used without a null check.
                RecyclerView rv = recyclerView;
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // Registers this playlist as the manager's current one before sending SAVE, because the
    // manager reads the playlist from there rather than from the intent, and writes it to the JSON
    // file.
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.action.SAVE",
                null,
                this, 
                Audio179565_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", 
        		"Audio179565_playlist.json");

        Audio179565_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    private TextView currentTimeView;
    
    // The view is looked up once and kept.
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    // Sets the index on the activity's list, takes the item from the adapter, hands the list to
    // the service, and sends the play action with TRACK_INDEX. Nothing is played while the adapter
    // or the service is missing, for example before refreshPlaylistView has run.
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = 
                adapter != null ? adapter.getItem(index) : null;
        
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = 
               new Intent(
            	    audioService.getPlayAction(), 
                    null,
                    Audio179565.this, 
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
            // startService keeps the player running after this activity unbinds in onStop.
            startService(intent);
                
            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            
            // This branch runs when audioService survives a disconnect, because
            // onServiceDisconnected keeps the reference. It binds again with the same intent, and
            // onServiceConnected refreshes the controls once the bind completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateSeekBar();
            }
        }
    }
    
    // The last title text, kept even when the view is missing. It is compared with the no-track
    // placeholder and saved across recreation.
    private String statusText;

    private TextView titleView;

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = 
                (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivorio.dev531164.app638277.MivorioActivity#applyColors(int, int)
     */
    @Override
    protected final void applyColors(int barColor, int accentColor) {
        // -1 leaves the bar color unchanged. The accent value goes to applyThemeColors, where -1
        // means the accent comes from the theme.
        if (barColor != -1) {
            this.barColor = barColor;

            LinearLayout bottomBar = 
                    (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(this.barColor);
            }
        }

        applyThemeColors(accentColor);
    }


    private void applyThemeColors(int accentColor) {
        /*
         * Determine the accent color for the text and button images,
         * either from the toolbar theme or from the passed color.
         */
        if (accentColor == -1) {
            // Use the appropriate special icon color for the current theme.
            int themeResId = 
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Zero means no toolbar theme is set, and accentColor keeps its previous value.
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            // Use the provided color.
            this.accentColor = accentColor;
        }
        
        // The secondary color defaults to the accent color unless
        // a toolbar theme is set.
        secondaryColor = this.accentColor; 
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId),
                    this.accentColor);
        }
        
        // Play, pause, title, current time, previous, next and total time take the accent color.
        // The shuffle and repeat indicators take the secondary color, which update*Indicator later
        // sets again for each mode.
        ImageView iv =  (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv =  (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        iv =  (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv =  (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv =  (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv =  (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }


    
    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityClasses()
     */
    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes string array.
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityType()
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack (position);
        
        getEventName();
        getString(R.string.Audio179565_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179565");
    }
    
    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityTitle()
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio179565_activity_title);
    }
    
    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#shouldShowAds()
     */
    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }
    
    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#setContentLayout()
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app638277.MivorioActivity#loadAds()
     */
    @Override
    public final void loadAds() {
        // Runs the base class loading first, then loads a content-placement ad into
        // contentAdLayout, as onCreate also does.
        super.loadAds();
        
        final LinearLayout adLayout = 
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Code 50 comes back from the write-settings screen opened by requestSettingsPermission. If
       // writing is now allowed, the remembered request moves on to the storage step; otherwise it
       // is dropped. super always receives the result.
       if (requestCode == 50) {
           if (canWriteSettings()) {
              if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                  requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
              }
           } else {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
           }
       }
        
       super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            
            // Play does not check isPlayingThisPlaylist. It gives this list to the service and
            // starts the list's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    Intent intent = new Intent(
                            audioService.getPlayAction(), 
                            null,
                            Audio179565.this, 
                            audioService.getClass());
                    int index = playlist != null ? 
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                        
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio179565_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179565");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                   Intent intent = new Intent(
                          audioService.getPauseAction(), 
                          null,
                          Audio179565.this, 
                          audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                   Intent intent = new Intent(
                           audioService.getStopAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves to the previous track. Otherwise only
                // the activity's own index moves and the list is redrawn, with no playback.
                // Without a playlist a long toast is shown. Next works the same way below.
                if (isPlayingThisPlaylist()) {
                   Intent intent = new Intent(
                           audioService.getPreviousAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                   startService(intent);
                } else {
                   if (playlist != null) {
                       playlist.previous();
                       RecyclerView rv = recyclerView;
                       RecyclerView.Adapter adapter = rv.getAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   } else {
                      CharSequence text = getString(R.string.error_no_playlist);
                      int duration = Toast.LENGTH_LONG;
                      Toast t = Toast.makeText(this, text, duration);
                      t.show();
                   }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                   Intent intent = new Intent(
                           audioService.getNextAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                   startService(intent);
                } else {
                   if (playlist != null) {
                       playlist.advance(Playlist.AdvanceReason.MANUAL);
                       RecyclerView rv = recyclerView;
                       RecyclerView.Adapter adapter = rv.getAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   } else {
                       CharSequence text = getString(R.string.error_no_playlist);
                       int duration = Toast.LENGTH_LONG;
                       Toast t = Toast.makeText(this, text, duration);
                       t.show();
                   }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each with a toast. Repeat cycles OFF,
                // then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as the item id and the action as the group id; see
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 is not treated as a track row, so the item goes to the base class.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            
            switch (groupId) {
                case CONTEXT_RINGTONE:
                    // Sound requests pass through two gates: write-settings permission on API 23
                    // and later, then the storage permission. Codes 1, 2 and 3 travel with the
                    // request and are turned back into sound types in
                    // requestStoragePermissionAndSet and onRequestPermissionsResult.
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, trackIndex);
                        } else {
                            requestStoragePermissionAndSet(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, trackIndex);
                        } else {
                            requestStoragePermissionAndSet(2, trackIndex);
                        }
                        return true;
                    }

                    break;
                    
                case CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, trackIndex);
                        } else {
                            requestStoragePermissionAndSet(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                    
                // The share text comes from buildNowPlayingText, and TrackLabels is the fallback
                // when that text is empty.
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem (trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                CharSequence text = getString(R.string.error_could_not_get_selected_item);
                                int duration = Toast.LENGTH_LONG;
                                Toast t = Toast.makeText(this, text, duration);
                                t.show();
                            }
                        } else {
                            CharSequence text = getString(R.string.error_no_playlist);
                            int duration = Toast.LENGTH_LONG;
                            Toast t = Toast.makeText(this, text, duration);
                            t.show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                    
                // Only stores the item and requests the wait dialog. The actual lookup starts in
                // onPrepareDialog with the DIALOG_WAIT_TRACK_INFO id.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    
                    break; 
                    
                // Caches the track and starts it when the download is done. A PLAY intent for
                // AudioService carries the track index, playlist id, manager prefix, title and a
                // pending reload intent, and is wrapped in an immutable PendingIntent. Each
                // PendingIntent gets a fresh IdGenerator request code, because PendingIntent
                // identity ignores extras.
                case CONTEXT_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if ((audioItem != null) &&
                           audioItem.isDownloadable() &&
                           !audioItem.type.isLiveStream())
                        {
                            int requestId = IdGenerator.next();
                            
                            Playlist cachePlaylist = Audio179565.this.playlist;
                            String audioTitle = audioItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev531164.app638277.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", 
                                    trackIndex);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 
                                    0);
                            if (cachePlaylist != null) {
                                serviceIntent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", 
                                        cachePlaylist.id);
                            }
                            serviceIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio179565_PlaylistManager.getActionPrefix());
                            if ((audioTitle != null) &&
                                !audioTitle.isEmpty())
                            {
                                serviceIntent.putExtra(
                                       "com.mivorio.dev531164.app638277.extra.TITLE", 
                                       audioTitle);
                            }
                            Intent loadIntent = Audio179565_PlaylistManager.
                                    createLoadIntent(this, "Audio179565_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            final PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, 
                                    requestId, 
                                    serviceIntent, 
                                    PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through a DOWNLOAD intent with autoplay
                                // set.
                                if (cacheService != null) {
                                    cacheService.download(
                                      audioItem.uri, 
                                      false, 
                                      true, 
                                      autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), 
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", 
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", 
                                            true);
                                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", 
                                            autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio179565_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio179565");
                                return true;
                            } else {
                                CharSequence text = getString(R.string.error_unable_to_start_audio_service);
                                int duration = Toast.LENGTH_LONG;
                                Toast t = Toast.makeText(this, text, duration);
                                t.show();
                                return true;
                            }
                        }
                    }
                    
                    break;

                // Downloads without autoplay, either through the bound cache service or through a
                // DOWNLOAD intent with AUTOPLAY set to false.
                case CONTEXT_CACHE_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if ((audioItem != null) &&
                           audioItem.isDownloadable() &&
                           !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", 
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", 
                                        false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    
                    break;
                    
                // Cancelling needs a bound cache service. Without one the case breaks and still
                // returns true at the end.
                case CONTEXT_CACHE_STOP:
                    if ((playlist != null) &&
                        (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    
                    break;

                case CONTEXT_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", 
                                    audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    
                    break;
                    
                // Play and resume both go through playTrack for the selected row.
                case CONTEXT_PLAY:
                case CONTEXT_RESUME:
                    playTrack (trackIndex);

                    getEventName();
                    getString(R.string.Audio179565_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179565");
                    return true;
                           
                case CONTEXT_PAUSE:
                    // Acts only when the row is the service's current track in this same list;
                    // other rows fall through and still return true.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(
                           audioService.getPauseAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                        startService(intent);
                        return true;
                    }
                        
                    break;
                    
                case CONTEXT_STOP:
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(
                           audioService.getStopAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                        startService(intent);
                        return true;
                    }
                        
                    break;
                    
                // On the service's current row, playback is rewound with seekTo(0) and the cached
                // progress for that URI is zeroed. On any other row only the cached progress is
                // zeroed, which needs a bound cache service. The list is redrawn when something
                // changed.
                case CONTEXT_RESET:
                    if ((audioService != null) &&
                        (playlist != null))
                    {
                        boolean updateList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                        {
                           audioService.startPosition = 0;
                           audioService.setAutoResume(false);
                           audioService.seekTo(0);
                           if (cacheService != null) {
                               cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                           }
                           updateList = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView rv = recyclerView;
                            RecyclerView.Adapter adapter = rv.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    
                    break;
               
                default:
                    return super.onContextItemSelected(item);
            }

            // Any group that breaks out of the switch ends here and reports the item as handled.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem (trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle (selectedItem.title);

                menu.add(CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneAllowed && 
                hasCellularPhone())
            {
                menu.add(CONTEXT_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share menu
        if (showShareAction) {
            MenuItem shareMenuItem = 
                    menu.findItem (R.id.share);
            
            if (shareMenuItem != null) {
            	// Always request the Share action button
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	
            	if (shareMenuItem != null) {
            		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = 
                menu.findItem (R.id.refresh);
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // Hands the inflated menu to the base class's createOptionsMenu together with the
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    // Expands the refresh item's action view. With no item yet it records the request, which
    // onCreateOptionsMenu picks up.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }
    
    // The pending flag is cleared whether or not an item exists, so a stopped spinner is not
    // restarted later by onCreateOptionsMenu.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

    	startProgressOnReady = false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
       // The info dialog is built once and reused by showDialog, and onPrepareDialog fills it on
       // each show. Both OK and cancel clear showingTrackInfo so it is not shown again after
       // recreation.
       switch (id) {
          case DIALOG_TRACK_INFO:
          {
               LayoutInflater factory = LayoutInflater.from(this);
               trackInfoView = factory.inflate(R.layout.audio_track_info, null);

               return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, 
                                           int which) {
                     showingTrackInfo = false;
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                 }
               }).create();
          }   


          // An indeterminate wait dialog. Cancelling it cancels the lookup, clears the pending
          // item and removes the dialog, so the next showDialog creates it again and starts a new
          // lookup.
          case DIALOG_WAIT_TRACK_INFO:
          {
              ProgressDialog dialog = new ProgressDialog(this);
              dialog.setMessage(getString(R.string.getting_track_info));
              dialog.setIndeterminate(true);
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (infoTask != null) {
                          infoTask.cancel(true);
                          infoTask = null;
                          pendingItem = null;
                          removeDialog(DIALOG_WAIT_TRACK_INFO);
                      }
                  }
              });
              return dialog;
          }
          
          default:
             return super.onCreateDialog(id);
      }
    }
    
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) 
    {
    	// The same listener receives OK and Cancel; callers tell them apart by the button
    	// constant.
    	new android.support.v7.app.AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok, onClickListener)
    	.setNegativeButton (android.R.string.cancel, onClickListener)
    	.setOnCancelListener(onCancelListener)
        .create().show();
    }
    
    // Records the pending request, then asks for storage permission, with an explanation first
    // when the system advises one. The request code is passed to the prompt so
    // onRequestPermissionsResult can map it back. With permission already granted, codes 1 to 3
    // call setAsSound at once and the pending request is cleared.
    private void requestStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                   Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                     this, 
                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                               // Uses the stored pendingRequestCode, because the dialog button may
                               // be pressed after other requests changed it.
                               ActivityCompat.requestPermissions(
                                       Audio179565.this, 
                                       new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                       },
                                       pendingRequestCode);
                               break;
                               
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                                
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
                  }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio179565.this, 
                        new String[] {
                               Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings gate, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
        		Settings.System.canWrite(this);
    }
    
    // Explains the need, then on OK opens the system write-settings screen for this package with
    // request code 50. The flow continues in onActivityResult. Cancel, dismissal and any other
    // button drop the pending request.
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(
            getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                            startActivityForResult(intent, 50);
                            break;
                               
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                                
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
            }
        );
    }
    

    
    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference. Unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
       
        boolean processed = false;
        
        switch (itemId) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: 
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The list position is stored before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();
        
                getEventName();
                getString(R.string.Audio179565_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179565");
                Analytics.trackEvent("Audio", "Refresh", null);
                
                processed = true;
                break;
                
            case R.id.share:
            	String nowPlayingText = "";

                // With a track loaded, the text is "listening to" plus the service's title, unless
                // that title is the placeholder, followed by the item URL when the item has one.
                // Without one, it is built from the playlist's current item. TrackLabels fills in
                // when both give nothing.
                if ((audioService != null) &&
                    audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(
                        getString(R.string.no_track)))
                    { 
                        nowPlayingText = getString(
                        		R.string.listening_to, 
                           trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) &&
                        audioItem.hasUrl())
                    {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && 
                        (playlist.getCurrentIndex() != -1))
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                
                if (nowPlayingText.length() == 0) {
                   nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                
                processed = true;
                break;
                
            // The shuffle items leave processed false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            	
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            	
            case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists; otherwise they
				// are passed to super.
				if (playlist != null) {
                   setRepeatMode(Playlist.RepeatMode.OFF, null);
                   processed = true;
                } else {
                	processed = false;
                }

            	break;
            	
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                 } else {
                 	processed = false;
                 }
                 
            	break;
            	
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                 } else {
                 	processed = false;
                 }
            	break;

            case R.id.stop:
            	if (audioService != null) {
                   Intent stopIntent = new Intent(
                           audioService.getStopAction(), 
                           null,
                           Audio179565.this, 
                           audioService.getClass());
                       startService(stopIntent);
            	}
            	
            	processed = true;
            	
            	break;

            default:
                break;
        }
        
        if (!processed) {
        	if (super.onOptionsItemSelected(item)) {
        		processed = true;
        	}
        }
        
        return processed;
    }

    @Override
    protected void onPause() {
        // Stores the scroll row and the track state each time the activity leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Returns early when the dialog is not meant to be showing or its view was never inflated.
        if (id == DIALOG_TRACK_INFO) {
           if ((!showingTrackInfo) || (trackInfoView == null)) {
        	   return;
           }
           
            TextView tv = 
                 (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title falls back to the track_has_no_title text.
                tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : 
                     getString (R.string.track_has_no_title));
            }

            // Each section is shown with its heading and rule line only when its text is
            // non-empty; otherwise all three views are hidden. Artist, album and year are always
            // empty after showTrackInfo.
            View artistHeading = 
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = 
                    trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && 
                (trackInfoArtist.length() > 0)) 
            {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View albumHeading = 
                trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) &&
                (trackInfoAlbum.length() > 0)) 
            {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View yearHeading = 
                trackInfoView.findViewById(R.id.year_heading);
            View yearLine = 
                trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) &&
                (trackInfoYear.length() > 0)) 
            {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View shoutcastHeading = 
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = 
                trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) 
                   trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) &&
                (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = 
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = 
                trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) 
                trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) &&
                (trackInfoDescription.length() > 0)) 
            {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away could be limited by the old content height.
                        scrollView.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        scrollView.scrollTo(0, trackInfoScrollY);
		                    }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            // Starts the lookup that fits the pending item: metadata for a live stream, asset info
            // for a bundled file, and remote info for anything else.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                    // dialog at once with empty metadata.
                    if (isNotLastBadHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // The listener receives the activity and the item, and the lookup's result
                        // comes back through it.
                        MetadataTask remoteInfoTask = new MetadataTask(new Audio179565ItemListener(this, audioItem));
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        displayTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                    return;
                }

                pendingItem = audioItem;

                 if (audioItem.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(new Audio179565MetadataListener(this, audioItem));
                     infoTask = assetTask;
                     try {
                         String url = audioItem.uri;
                         // The asset path is prefixed with the playlist folder when there is one.
                         // For example, folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                         String folderName = playlist != null ? playlist.folder : null;
                         if ((folderName != null) &&
                             (!"".equals(folderName))) {
                             url = folderName + "/" + url;
                         }
                         AssetFileDescriptor afd = getAssets().openFd(url);
                         assetTask.execute(new AssetFileDescriptor[] { afd });
                     } catch (IOException e) {
                         e.printStackTrace();
                         infoTask = null;
                    	 pendingItem = null;
                         if (handler != null) {
                             handler.post (new Audio179565ErrorRunnable(this, audioItem));
                         }
                     }
                     return;
                 }

                 RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179565MetadataListener(this, audioItem));
                 infoTask = remoteTask;
                 remoteTask.execute(new String[] { audioItem.uri });
            } else {
                // No pending item, for example when the dialog is prepared again after recreation,
                // posts a toast runnable and records the error event.
                if (handler != null) {
                    handler.post(new Audio179565ToastRunnable(this));
                  }
                Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Highlight/checkmark current shuffle mode
        MenuItem shuffleSubMenu = 
            menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu subMenu = shuffleSubMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Ticks the submenu entry for the current mode. Any repeat mode other than
                // ALL_TRACKS or ONE_TRACK ticks the off entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Highlight/checkmark current repeat mode
        MenuItem repeatSubMenu = 
            menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu subMenu = repeatSubMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                         id = R.id.repeat_mode_all;
                         break;
                         
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                        
                    default:
                        break;
                }
                
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        boolean result = super.onPrepareOptionsMenu(menu);
        
        return result;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) 
    {
        // Codes 1, 2 and 3 come from requestStoragePermissionAndSet; a grant sets the matching
        // sound for pendingTrackIndex. Other codes go to super. The pending request is cleared
        // after every result, other codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
                
            case 2:
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
               
            case 3:
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed. An EXPANDED manager status rebuilds the list
        // from resources, and a SAVED status loads the file if it is at most one day old
        // (86,400,000 ms). Any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179565_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks a configuration change in progress; onPause clears it.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // A pending lookup is saved so onCreate can show the wait dialog again.
        if (pendingItem != null) { 
           outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise no offset is saved, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
	            trackInfoScrollY = sv.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The stored player type is read again on each start.
        playerType = 
            PodcastPreferences.getPlayerType(this);

        // Binds with a START action only when neither bound nor already binding. bindRequested
        // stays set until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            Intent intent = new Intent(
                    "com.mivorio.dev531164.app638277.audio.action.START",
                    null,
                    this, 
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, which rules out double
        // registration. LocalBroadcastManager delivers only in-process broadcasts.
        if (serviceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
	        // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it, so it
	        // passes the playlist check and does nothing.
	        intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        serviceReceiver = new AudioServiceReceiver();
	        if (serviceReceiver != null) {
	            broadcastManager.registerReceiver(serviceReceiver, intentFilter);
	        }
        }

        if (ringtoneReceiver == null) {
	        IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
	        ringtoneIntentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
	        ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
	        }
        }

        if (playlistReceiver == null) {
	        IntentFilter audioPlaylistIntentFilter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        audioPlaylistIntentFilter.addAction("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        audioPlaylistIntentFilter.addAction("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        audioPlaylistIntentFilter.addAction("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        audioPlaylistIntentFilter.addAction("com.mivorio.dev531164.app638277.Audio179565.PlaylistManager.broadcast.ERROR");
            audioPlaylistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, audioPlaylistIntentFilter);
	        }
        }

        // Runs before the service connection completes, so the bar starts disabled with the
        // no-track title until onServiceConnected refreshes it.
        updateSeekBar();
    }
    
    // Background reconciliation of the cache service's records with this playlist. It updates the
    // cached flags against the files on disk, starts queued downloads, marks other tracks stopped,
    // and sets the current track's state. host must be assigned before execute, because
    // doInBackground reads through it.
    final class CacheSyncTask extends AsyncTask {
        Audio179565 host;
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean needNotifyChange = false;

            if ((currentPlaylist != null) &&
                (host.cacheService != null)) 
            {
                // When caching is disabled, every cached flag is cleared, because keepFile needs
                // both caching and an existing file.
                boolean saveFiles = CachePolicy.isCacheEnabled();
                
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                
                if (host.audioService != null) {
                    // The service's current item is used only when the service holds this list.
                    // Otherwise AudioItem.empty() is passed to matches instead.
                    boolean isPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int playlistSize = host.playlist.size();
                    for (int i = 0; 
                         (i < playlistSize) && !isCancelled();
                         i++) 
                    {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        String url = audioItem.uri;
                            
                        boolean isCurrent = audioItem.matches(currentItem);
                        // A flagged item whose file is gone, or whose caching is disabled, loses
                        // its flag. An unflagged DOWNLOADED item is flagged when its file is kept,
                        // and reset to NONE otherwise.
                        if (host.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean keepFile = 
                                        saveFiles &&
                                        host.cachedFileExists(cacheItem.fileName);
                                if (!keepFile) {
                                    host.cacheService.setItemFlag(url, false);
                                    needNotifyChange = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = 
                                            saveFiles &&
                                            host.cachedFileExists(cacheItem.fileName);
                                    if (keepFile) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                
                                    needNotifyChange = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items start
                            // downloading. Otherwise PLAYING or STREAMING records for anything but
                            // the current track of this list become STOPPED.
                            if (autoDownload &&
                                (cacheState == CacheItem.CacheState.QUEUED)) 
                            {
                                if (audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) 
                                {
                                    host.cacheService.downloadFile(audioItem.uri);
                                }
                             } else {
                                if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                     (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlaylist || 
                                     !isCurrent))
                                {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needNotifyChange = true;
                                }
                            }
                        }
                            
                        // The current row of this list takes STREAMING or PLAYING while the
                        // service plays, and PAUSED while it is paused.
                        if (isPlaylist && isCurrent) {
                            if (host.audioService.isPlaying()) {
                                host.cacheService.setItemStatus(url, 
                                        host.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : 
                                                CacheItem.CacheState.PLAYING);
                                needNotifyChange = true;
                            } else if (host.audioService.isPaused()) {
                                host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                needNotifyChange = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag reconciliation runs; no download or
                    // play state is touched.
                    int playlistSize = host.playlist.size();
                    for (int i = 0; 
                         (i < playlistSize) && !isCancelled();
                         i++) 
                    {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        String url = audioItem.uri;
                            
                        if (host.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean keepFile = 
                                        saveFiles &&
                                        host.cachedFileExists(cacheItem.fileName);
                                if (keepFile) {
                                    continue;
                                }
                                host.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean keepFile = 
                                        saveFiles &&
                                        host.cachedFileExists(cacheItem.fileName);
                                if (keepFile) {
                                    host.cacheService.setItemFlag(url, true);
                                } else {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            
                            needNotifyChange = true;
                        }
                    } 
                } 
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(needNotifyChange);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            boolean needNotifyChange = ((Boolean)result).booleanValue();

            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && needNotifyChange && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
      }
    }
    
    // Each field is null whenever its receiver is not registered; onStart and onStop rely on that.
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Set in onCreate, before onStart registers any receiver with it.
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask syncTask;
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves only expandable playlists, and not while the manager is already saving or
        // expanding, so two writes to the file do not overlap.
        if (playlistExpandable && !Audio179565_PlaylistManager.isSavingOrExpanding(this)) 
        {
            savePlaylist();
        }
        
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
           unbindService(playerConnection);
           serviceBound = false;
           bindRequested = false;
        }
        if (cacheBound) {
           unbindService(cacheConnection);
           cacheBound = false;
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
        
        // Dropped so setTrackTitle and updateSeekBar look the views up again after a restart.
        titleView = null;
        seekBar = null;

        if (titleBlinkTimer != null) {
            titleBlinkTimer.stop();
        }

        // The spinner and its pending request are cleared; onCreate or a later expand turns them
        // on again.
        stopRefreshAnimation();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = 
            LocalBroadcastManager.getInstance(this);


        setActivityTitle(R.string.Audio179565_activity_title);

        // The stub is replaced by the music controls layout. NO_ID lets the inflated view keep the
        // id from its own layout. An inflation that returns null hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
           vs.setLayoutResource(R.layout.music_controls);
           vs.setInflatedId(View.NO_ID);
           View v = vs.inflate();
           if (v == null) {
                vs.setVisibility(View.GONE);
           }
        }

        if (playButton == 
            null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton ==
            null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton iv =  (ImageButton) findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv =  (ImageButton) findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv =  (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv =  (ImageButton) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        
        recyclerView = 
                (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean getTrackInfo = false;
        // Restores the dialog texts and flags. getTrackInfo is true when the info dialog was
        // showing or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = 
                savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = 
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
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
               setTrackTitle (statusText);
            }
            
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. refreshPlaylistView or onServiceConnected plays the track once
            // both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // If the manager is idle, an expandable playlist is loaded from its file, allowing one day
        // of age, or 0 while track info is being restored; otherwise the list is built straight
        // from the resource arrays. If the manager is busy, its broadcast delivers the playlist
        // later.
        boolean expandPlaylist = !Audio179565_PlaylistManager.isLoadingOrExpanding(this);
        if (expandPlaylist) {
            playlistExpandable = 
                    Playlist.isExpandable(this, 
                        R.array.Audio179565_track_types, 
                        R.array.Audio179565_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                      !showingTrackInfo &&
                      !getTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                Playlist.PlaylistExpander expander = 
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio179565/playlist_638277_531164_179565";
                expander = expander.
                fromResources(this, 
                    R.array.Audio179565_track_files, 
                    R.array.Audio179565_track_titles, 
                    R.array.Audio179565_track_descriptions, 
                    R.array.Audio179565_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are worked out again; with saved state they came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = 
                        Playlist.isExpandable(this, 
                            R.array.Audio179565_track_types, 
                            R.array.Audio179565_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            /*
             * The playlist is already expanding...
             */
            if (Audio179565_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adLayout = 
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
        
        WindowManager wm = 
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }
    
    private int displayRotation = -1;
    
    @Override
    protected void onUserLeaveHint () {
    }
}
