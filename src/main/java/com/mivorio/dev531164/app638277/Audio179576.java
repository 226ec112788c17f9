/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with offline copies handled by a bound AudioCacheService. The playlist either
 * comes straight from resource arrays or, when it is expandable, is loaded, expanded and saved as
 * Audio179576_playlist.json by the Audio179576_PlaylistManager service. That service hands its
 * result back through its static current playlist plus a local PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds both services and registers
 * the local receivers, and onStop saves an expandable playlist, unbinds and unregisters, so
 * service and broadcast state is only live between the two. Shuffle and repeat modes persist in
 * shared preferences and are pushed onto both the activity's playlist and the service's; the
 * per-row context menu adds track info, sharing, and setting a track as a system sound behind the
 * permission steps.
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

import com.mivorio.dev531164.app638277.AudioService.PlayerState;
import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.RepeatMode;
import com.mivorio.dev531164.app638277.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own context-menu and
 * item-click listener for PlaylistAdapter; refreshTrackList passes this for all three roles when
 * it creates the adapter.
 */
public class Audio179576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // context menu groups
    private static final int MENU_RINGTONE_GROUP = 1;
    /**
     * The group id selects the action in onContextItemSelected, and each menu item's id carries
     * the playlist position of the row. All values must stay distinct, because both switches there
     * dispatch on the group id alone.
     */
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int MENU_CONTEXT_CACHE_FILE_GROUP = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int MENU_CONTEXT_CANCEL_GROUP = 13;
    private static final int MENU_CONTEXT_PLAY_BUTTON_GROUP = 14;
    private static final int MENU_CONTEXT_PLAY_LINK_GROUP = 15;
    private static final int MENU_CONTEXT_PAUSE_BUTTON_GROUP = 16;
    private static final int MENU_CONTEXT_STOP_BUTTON_GROUP = 17;
    private static final int MENU_CONTEXT_RESTART_BUTTON_GROUP = 18;
    private static final int MENU_CONTEXT_DELETE_GROUP = 19;

    // permission request codes
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * These codes double as the pending sound type: setRingtoneWithPermission switches on them to
     * pick RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and
     * onRequestPermissionsResult matches them when the storage permission answer comes back.
     * REQUEST_CODE_SYSTEM_WRITE_SETTINGS is only used with the system write-settings screen and
     * checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Static, so it is shared by every instance of this activity; shouldShowAds is its only caller
     * here and asks it with the key "none".
     */
    private static MivorioActivity.ActivityHelper sHelper = new MivorioActivity.ActivityHelper();

    private static boolean firstRun = true;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text. The scroll position
	 * restored in refreshTrackList is a separate local variable with the same name and does not
	 * change this field.
	 */
	int listIndex = -1;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The value -1 in either field means nothing is pending. They hold the requested sound type
	 * and track position while the user is away on the write-settings screen or answering the
	 * storage permission prompt, so onActivityResult or onRequestPermissionsResult can finish the
	 * action.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Comes from Playlist.isExpandable or from saved instance state. When true, onStop saves the
	 * playlist through the manager and onRestart reloads or re-expands it; when false the playlist
	 * is built once from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * each place that acts on it clears it afterwards, so it fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again on the next onPause.
	 */
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
    // player fields
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the text last put in the track title view, even while the view itself is missing. It
	 * is saved as "StatusText" and compared with R.string.no_track to tell a real title from the
	 * placeholder.
	 */
	private String trackTitle;
	/**
	 * A single Toast is reused by showToast, so quickly repeated shuffle or repeat messages
	 * replace each other instead of queueing.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection callback
	 * does not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheServiceTask;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Null until onCreateOptionsMenu has run, and null when the refresh item was removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested while no menu item existed yet;
     * onCreateOptionsMenu replays it and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * accentColor and toolbarTint share the same start value until applyThemeColor resolves them.
     * Play, pause, prev, next and the time and title texts use accentColor; the shuffle and repeat
     * indicators use toolbarTint while their mode is off and accentColor while it is on.
     */
    private int accentColor = -536870913;
    private int toolbarTint = -536870913;
    private View trackInfoView;
    /**
     * The scroll offset and the trackInfo strings below are the content of track info dialog 2.
     * showTrackInfo fills them, onPrepareDialog displays them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it. A true value restored in onCreate makes loadPlaylist use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The running track info lookup behind progress dialog 3; it is cancelled by cancelling that
     * dialog or by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info dialog 3 is fetching. It is the hand-off from onContextItemSelected to
     * onPrepareDialog, and it is saved as "GettingTrackInfo".
     */
    AudioItem pendingInfoItem;
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so runnables posted to it may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * isNewBadHtml treats a stream whose URI equals this value as known: dialog 3 then shows empty
     * metadata instead of starting a MetadataTask. The value survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra, where -1 means no request;
     * onServiceConnected or refreshTrackList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service; it is bound in onStart, in playTrack when not yet
     * bound, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef leads to the AudioService; the
            // null checks that follow cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and play/pause buttons as soon as the service
            // is known, since before this point updateSeekBar can only show the empty state.
            updateSeekBar();
            // A paused service on this playlist restarts the blinking time display that onStop
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty copy of the same playlist, so the
                // activity adopts that object and both share current index and modes; it holds a
                // different non-empty playlist, which is left alone; or it holds nothing, so it
                // receives the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy if it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback always starts from position 0 and auto-resume stays off, the
                        // same pair of settings used wherever this activity hands a playlist to
                        // the service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets the activity's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The requested track only plays when the service is stopped, or paused on another
                // playlist, so a track already playing or paused on this list is not restarted.
                // For example, AutoPlayTrack 3 while the service is paused on this same playlist
                // plays nothing and still resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redraws both mode indicators once the service exists, using the modes read by
            // getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService and bindRequested keep their values until
            // onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound in onStart whenever it is not already bound and
     * unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at its data file before asking it to load this activity's
            // own cache file; the two calls run in this order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio179576_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheServiceTask is cleared along with the flag when the connection drops.
            cacheServiceTask = null;
        }
    };

    // toggles the current time display while playback is paused
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when blinkVisible is true and hides it otherwise, then
            // flips the flag, so successive ticks alternate; stopBlinking forces the view visible
            // again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A colour of -1 keeps the current toolbar colour and leaves the controls background
     * untouched; the text colour is always forwarded, and -1 there makes applyThemeColor resolve
     * it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int color, int text) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(text);
    }

    /**
     * Entries are added only for a valid position, and every entry uses that position as its item
     * id so onContextItemSelected knows the row. Track info needs a non-null item; the ringtone
     * entry also needs a device with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(MENU_RINGTONE_GROUP,  position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_GROUP,  position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_GROUP,  position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_GROUP,  position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    @Override
    public final String[] getActivityClasses() {
		// The activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

    /*
     * Play the selected item when the user selects an item from the list.
     */
	@Override
	public final void onItemClick(int position) {
        // A negative position is ignored before anything changes, so no track index is set and no
        // analytics event is sent.
        if (position < 0) return;

		// start playing selected item
        playTrack(position);

        // report the event
        String eventName = getAnalyticsEvent();
        String eventAction = getString(R.string.Audio179576_activity_title);
        // The event is sent with fixed category, action and label strings.
        Analytics.trackEvent("Audio", "Play", "Audio179576");
    }

    @Override
    protected final String getActivityTitle() {
		return getString(R.string.Audio179576_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown when the shared helper reports the key "none" as enabled.
		return sHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
        // Loads a content ad into contentAdLayout after the superclass has loaded its own ads.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Called when the user returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not used, because the permission is
	 * re-read through canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SYSTEM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// With the permission granted and an action still pending, the flow continues to
				// the storage permission check in setRingtoneWithPermission; a refusal clears the
				// pending action.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /*
     * Handles clicks on the player controls.
     */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		// Play, pause and stop act only when the service is known; otherwise they fall through and
		// do nothing. Prev and next either command the service or, when the service plays another
		// playlist, only move the local selection.
		int control = v.getId();
		if (control == R.id.play) {
			// The activity's playlist is handed to the service before the play intent, so the
			// index in the intent refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist plays index 0; otherwise the playlist's current index is sent,
				// for example 4 after the user moved the selection to the fifth row.
				int src = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", src);
				intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(intent);
				
	            // report the event
	            String eventName = getAnalyticsEvent();
	            String eventAction = getString(R.string.Audio179576_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179576");
                return;
			}
		}
		else if (control == R.id.pause) {
			// Pause and stop are sent as start commands carrying the service's own action strings.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (control == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (control == R.id.prev) {
		    // isPlayingThisPlaylist also guarantees a non-null audioService for the intent below.
		    if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
		}
		else if (control == R.id.next) {
		    if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without playback on this playlist, only the local current index moves and
                    // the list is redrawn so the highlighted row changes; nothing starts playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		}
        else if (control == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so the button toggles between
            // exactly the two values.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (control == R.id.indicator_repeat) {
            // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast at each step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group id
     * selects the action. The first switch returns for every group it handles; in the second, only
     * the play groups and a started cache download break out to the analytics event at the end.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Items without a position id go to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

        int type = item.getGroupId();
        switch (type) {
            case MENU_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // Without write-settings access, the user is first sent to the system screen
                    // and onActivityResult resumes the request; with access,
                    // setRingtoneWithPermission goes on to the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, id);
                    }
                }
                return true;
            case MENU_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, id);
                    }
                }
                return true;
            case MENU_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, id);
                    }
                }
                return true;
            case MENU_SHARE_GROUP:
                if (shareAllowed) {
                    Intent intent = null;
                    // The share text is built for the long-pressed row, not for the playing track,
                    // and is sent through an ACTION_SEND chooser as plain text.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // An empty built text is replaced by a "listening to" line around the
                            // label for listIndex.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, listIndex));
                            }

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
            case MENU_CONTEXT_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The isLiveStream result is discarded here. The live-stream decision is made in
                        // onPrepareDialog.
                        audioItem.type.isLiveStream();
                        // onPrepareDialog(3) picks up this item and starts the lookup; it is also
                        // saved in onSaveInstanceState under "GettingTrackInfo".
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                break;
        }

        // Playback and cache actions. The row's position is compared with the service's current
        // index where the action only makes sense for the playing track.
        switch (type) {
			case MENU_CONTEXT_PLAY_BUTTON_GROUP:
			case MENU_CONTEXT_PLAY_LINK_GROUP:
				playTrack(id);
				break;
			case MENU_CONTEXT_PAUSE_BUTTON_GROUP: {
                if (audioService != null && playlist != null) {
                    // Pause only applies when the service holds this playlist and the row is its
                    // current track; for example, with the current index at 2, pausing from row 5
                    // does nothing.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case MENU_CONTEXT_STOP_BUTTON_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case MENU_CONTEXT_RESTART_BUTTON_GROUP: {
				boolean command = false;
                if (audioService != null && playlist != null) {
                    // A restart on the playing track seeks the service to 0 and also resets the
                    // stored cache progress. On any other row only the cache progress is reset,
                    // and only when the cache service is bound.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        command = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        command = true;
                    }
					// The list is redrawn only when a progress record was actually reset, so the
					// rows show the new position.
					if (command) {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					        adapter.notifyDataSetChanged();
                        }
                    }
				}
				return true;
			}
            case MENU_CONTEXT_CACHE_FILE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each download's PendingIntent separate, so an
                        // earlier pending play intent is not replaced by this one.
                        int requestId = IdGenerator.next();
                        Intent audioIntent = createAudioIntent(audioItem, id, playlist);
                        // The PendingIntent re-plays the track through createAudioIntent once the
                        // cache service fires it; FLAG_IMMUTABLE stops the receiver from changing
                        // its extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // Without a bound cache service, the same download is requested by
                            // starting the service with the DOWNLOAD action and the URI, autoplay
                            // flag and PendingIntent as extras.
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Leaves the switch so the play event is recorded; items that are not
                        // downloadable, or are live streams, return without it.
                        break;
                    }
                }
                return true;
            }
            case MENU_CONTEXT_CANCEL_GROUP: {
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // startService fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case MENU_CONTEXT_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without autoplay: a bound service is called directly,
                        // otherwise the DOWNLOAD action is started with AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_CONTEXT_DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The cached file is removed through the bound service or, failing that,
                        // by starting the service with the DELETE action.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
			default:
				// Unknown groups are passed on to the superclass.
				return super.onContextItemSelected(item);
        }

        // report the event
        String eventName = getAnalyticsEvent();
        String eventAction = getString(R.string.Audio179576_activity_title);
        // Reached only by the play groups and by a started cache download.
        Analytics.trackEvent("Audio", "Play", "Audio179576");
        return true;
	}

	/**
	 * Builds the player controls and list, restores saved state, then either starts the
	 * asynchronous playlist load or builds a fixed playlist from resources. The services are not
	 * bound yet; that happens in onStart, so playback work here is limited to remembering
	 * autoPlayTrack.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers, which only see broadcasts
        // sent inside this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the title
		setActivityTitle(R.string.Audio179576_activity_title);

		// set up listeners for player button clicks
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated from a ViewStub; if inflation yields nothing the stub is
		// hidden so it takes no space.
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking over
            // the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached in fields and reused by updatePlayPauseButtons and
        // applyThemeColor's lookups.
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

		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null) {
			control.setOnClickListener(this);
		}
		control = (ImageButton) findViewById(R.id.next);
		if (control != null) {
			control.setOnClickListener(this);
		}
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's size does not depend on adapter contents, so adapter updates skip a
		// relayout of the view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        boolean hadPendingInfo = false;
		// These keys must match the ones written in onSaveInstanceState; a missing key yields
		// null, false or 0.
		if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    // The key spells "LastBad7Html" in both places and must stay identical.
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadPendingInfo = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    trackTitle = savedInstanceState.getString("StatusText");
		    // The saved title is shown at once so the player bar is not blank until the service
		    // connects.
		    if (trackTitle != null) {
		    	setTrackTitleText(trackTitle);
		    }
		    refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
		    // Only the index extra is kept; -1 means no auto-play request.
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation, so automatic play of track 0 only happens where other code
		// sets it.
		autoPlayPending = false;

		// check if we're initializing
		if (!Audio179576_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179576_track_types, R.array.Audio179576_track_files);
            // An expandable playlist arrives asynchronously: the manager answers with
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
            if (playlistExpandable) {
                // make sure the user can refresh the playlist
                needRefreshAction = true;

                // this should load the playlist, then expand it if necessary
                long maxAge = (showingTrackInfo || hadPendingInfo) ? 0L : 86400000L;
                // The maximum age is 0 while track info was showing or being fetched before
                // recreation, and 86400000 ms (24 hours) otherwise.
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the resources, passing shuffle and repeat modes that match what is showing
                PlaylistExpander expander = new PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, with the current stored shuffle and repeat modes, and shows it
                // immediately.
                expander.path = "Audio179576/playlist_638277_531164_179576";
                expander = expander.fromResources(this, R.array.Audio179576_track_files, R.array.Audio179576_track_titles, R.array.Audio179576_track_descriptions, R.array.Audio179576_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The built playlist is not handed to the service here; onServiceConnected does
                // that once the service is bound.
                playlist = expander.build();

    			refreshTrackList();
            }
        } else {
		    // the activity was re-created or restarted while the playlist was loading or expanding.
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the resources; after recreation the values
                // restored from the bundle stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179576_track_types, R.array.Audio179576_track_files);
            }
            // An expansion still running resumes the refresh animation; the EXPANDED or ERROR
            // broadcast stops it later.
            if (Audio179576_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
		}

		// let the user control playback volume (i.e., music stream volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is read only when a default display is available; otherwise the field stays
        // -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The value -1 makes applyThemeColor take the accent colour from the toolbar theme.
        applyThemeColor(-1);
	}
	
	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
	 * is fetched. Each is built once here and refilled by onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			// The inflated view is kept in a field because onPrepareDialog fills its text views
			// and onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		 	dialog = new android.support.v7.app.AlertDialog.Builder(this)
		 			.setTitle(R.string.track_info_dialog_title)
		 			.setView(trackInfoView)
		 			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	showingTrackInfo = false;
						}
					})
		 			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
			    		public void onCancel(DialogInterface dialog) {
			    			// called when dialog is cancelled (back button)
				    		showingTrackInfo = false;
						}
					})
		 			.create();
			break;
        case 3:
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // a fresh one; the listener acts only while a task is running.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
		default:
			dialog = super.onCreateDialog(id);
            break;
		}

		return dialog;
	}

	/**
	 * The share item always shows as an action. The refresh item is kept only when the playlist
	 * can be refreshed, and a refresh animation requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is only set here, so start and stop animation calls made before this
        // point are remembered through refreshAnimating.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		// The inflater and menu are passed to the superclass's createOptionsMenu, whose result is
		// returned.
		return super.createOptionsMenu(inflater, menu);
    }

    /**
     * A running lookup is cancelled so it does not report back to a destroyed activity, and the
     * service and item references are dropped.
     */
    @Override
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

		super.onDestroy();
	}

	/**
	 * handled marks items fully processed here; anything left unhandled goes to the superclass,
	 * whose false result is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		
		switch (itemId) {
		case R.id.share: {
            // build the message to share
            String shareText = "";
            // Sharing prefers what the service is playing: the now-playing text inside the
            // "listening to" string, then the track URL. For example, title Song and a URL give
            // the formatted Song line, a space and the URL.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With the service idle, the playlist's selected track is shared instead,
                // formatted by buildShareText.
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildShareText(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, listIndex));
            }

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		}
        case R.id.refresh: {
            // The scroll position is saved before expandPlaylist replaces the list, so
            // refreshTrackList can scroll back to it.
            savePlaybackState();
            expandPlaylist();

            // report the event
            String eventName = getAnalyticsEvent();
            String eventAction = getString(R.string.Audio179576_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio179576");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
            break;
        }
		case R.id.goto_current_track:
			goToCurrentTrack();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
        // The shuffle choices leave handled false, so these items are also passed to the
        // superclass, whose answer decides the return value.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        default:
            break;
		}

		// For unhandled items, a false answer from the superclass is returned as false; every
		// other path returns true.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

	    return true;
	}

	/**
	 * The scroll position, player state and current track are written on every pause, so they are
	 * stored before the activity can be stopped or destroyed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        savePlaybackState();

        // this will be overridden by onRetainCustomNonConfigurationInstance() if we're retaining instance state
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * lookup for pendingInfoItem, which reports back through showTrackInfo or an error runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
			    TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title is replaced by the track_has_no_title string rather
                    // than left blank.
                    String emptyTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(emptyTitle);
                }

				// The same pattern repeats for artist, album, year, shoutcast and description: a
				// non-empty value shows its heading, divider line and text, and an empty or null
				// value hides all three.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be limited to the old content height.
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
        case 3: {
            // Live streams query stream metadata, assets are read through an AssetFileDescriptor,
            // and other items are fetched remotely; each task reports through a listener built
            // with this activity and the item.
            AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // get the track info in a separate task since it can take time
                if (audioItem.type.isLiveStream()) {
                    // handle a live stream from a shoutcast server
                    if (isNewBadHtml(audioItem.uri)) {
                        // A stream URI that differs from lastBadHtml gets a MetadataTask; the URI
                        // equal to lastBadHtml skips the network and shows empty metadata at once.
                        this.pendingInfoItem = audioItem;
                        Audio179576ItemListener callback = new Audio179576ItemListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        // TrackMetadata2.empty() makes showTrackInfo show only the item's own
                        // title and description.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    // handle an asset or a file from the web
                    this.pendingInfoItem = audioItem;
                    Audio179576MetadataListener listener = new Audio179576MetadataListener(this, audioItem);
                    // For assets, the opened file descriptor is passed to the task so the lookup
                    // itself runs off the main thread.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String targetFile = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example,
                            // folder music and URI a.mp3 open music/a.mp3, while a null or empty
                            // folder opens a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                targetFile = folder + "/" + targetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(targetFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the lookup state and posts an error runnable
                            // instead of leaving the progress dialog waiting.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio179576ErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is treated as a
                        // remote file and looked up by its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }
            // Reached only when there is no pending item; a toast runnable is posted and the
            // failure is counted in analytics.
            if (uiHandler != null) {
                uiHandler.post(new Audio179576ToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            break;
        }
        default:
            break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffle = item.getSubMenu();
			if (shuffle != null) {
			    item = shuffle.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			    if (item != null) {
                    item.setChecked(true);
			    }
			}
		}
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeat = item.getSubMenu();
            if (repeat != null) {
                int itemId;
                RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (mode) {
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
                item = repeat.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Answers to the storage permission request made in setRingtoneWithPermission. The request
     * code selects the sound type, and the track comes from pendingPermissionTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A cancelled request arrives with empty arrays and sets nothing.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every answer, including unknown codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning to a stopped activity re-syncs an expandable playlist: EXPANDED status triggers a
     * new expansion and SAVED status reloads the file with a 24-hour maximum age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		// only try to expand the playlist if it can be expanded
		if (playlistExpandable) {
			// refresh the ad
			AdLoader.refresh();

			// Any other status leaves the current playlist as it is.
			PlaylistStatus status = Audio179576_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on a configuration change after onPause has cleared retainingInstance, so the flag ends
	 * up true.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// need to retain the current activity state and resume on top of it
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; they must stay identical in both places.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as a reason to load with a maximum age of 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	/**
	 * Binds the services and registers the receivers that onStop releases, so each guard here
	 * relies on onStop having reset its field.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // The stored player type is re-read each start so a preference change since the last stop
        // takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindRequested) {
            // bind to the local audio service
            bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheServiceBound) {
            // The cache service is bound on every start where it is not bound; onStop unbinds it
            // again.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		// Receives the playlist manager's load, save, expand and error results for this activity's
		// playlist.
		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// make sure the seekbar is there and working
		updateSeekBar();
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds both services and unregisters the
	 * receivers, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio179576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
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

        // The cached title view and seek bar are dropped, so the next lookup finds them again;
        // progressRunnable stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Blinking stops while the activity is not visible; onServiceConnected restarts it for a
        // paused track.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }

		stopRefreshAnimation();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /*
	 * Expand the playlist from the default track files, titles, and descriptions and save it to the
	 * default filename after expanding
	 */
	private void expandPlaylist() {
        // The manager receives a playlist built from an expander holding only path, source, modes
        // and class name, plus the resource array ids to expand. The result arrives later as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179576_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio179576/playlist_638277_531164_179576";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService so the playlist is already in the manager's static slot when the
        // request arrives.
        Audio179576_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179576_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179576_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179576_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179576_track_types);
		// SAVE_AFTER_EXPANDING makes the manager write the result to the same file that
		// loadPlaylist reads.
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179576_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/*
	 * Binds the RecyclerView to the current playlist adapter.
	 */
	private void refreshTrackList() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179576));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
		}

		// The scroll position comes from the activity's private preferences, written by
		// savePlaybackState, and defaults to 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scroll back to the saved position
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // instruct the service to play the selected track
        if (playlist != null && audioService != null) {
            // The same auto-play rule as onServiceConnected: a requested track plays only when the
            // service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (!autoPlayPending) {
                return;
            } else {
                // With auto-play pending and no specific track, track 0 plays under the same
                // condition.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
	}

	/**
	 * A named preferences file, separate from the activity-private preferences used for the scroll
	 * position; it stores PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		ShuffleMode shuffleMode = preferences != null ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        // Whenever preferences are available the stored or default value wins; the playlist and
        // service are consulted only when getPrefs returns null.
        if (shuffleMode != null) {
            return shuffleMode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
	}

    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        RepeatMode repeatMode = preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode != null) {
            return repeatMode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Only runs once the layout manager exists, so nothing is written before onCreate sets it up.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
            // Remember where we are scrolled to
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list, so 0 is stored
            // instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Clears the saved info dialog scroll offset, so the next display starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then builds the dialog text on the main thread, closes the
     * progress dialog and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        infoTask = null;
		pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not only dismissed, so a later lookup
					// creates a fresh one.
					removeDialog(3);
					String description = "";
					// The empty metadata is compared by reference, so only the object returned by
					// TrackMetadata2.empty() counts as empty.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String newLine = System.getProperty("line.separator");
						String text = metadata.getSongTitle();
						if (text.length() > 0) {
							// A current song title is placed below the item title with a blank
							// line; for example, title Station and song Song give Station, two
							// line breaks, then Song.
							text = audioItem.title + newLine + newLine + text;
						} else {
							text = audioItem.title;
						}
                        trackInfoTitle = text;
						// A non-zero status selects the online text, 0 the offline text, followed
						// by one line each for listeners, peak, maximum listeners and bitrate.
						text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
						description = text;
					} else {
                        trackInfoTitle = audioItem.title;
					}
					// Artist, album and year are blank for these items, so onPrepareDialog hides
					// their rows.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The label records whether the stream URI differs from lastBadHtml.
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
            });
        }
    }

    /**
     * Without a menu item the request is only remembered and onCreateOptionsMenu replays it; with
     * one, the item's action view is expanded.
     */
    void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
            refreshAnimating = true;
        }
	}

	/**
	 * Collapses the refresh item's action view when it exists and always clears the pending
	 * request.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
	}

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isCellularPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Records the pending action first so a permission answer can finish it. If storage permission
     * is missing, a rationale dialog or the system prompt takes over and
     * onRequestPermissionsResult completes it; otherwise the sound is set now.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        // Setting a sound needs WRITE_EXTERNAL_STORAGE in addition to write-settings access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when the
                                // user confirms, which is the type stored above unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio179576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
                return;
            }
            // No rationale needed, so the system prompt opens directly with the sound type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // With permission already granted, the request code maps straight to a RingtoneManager
        // type, and the pending action is cleared afterwards.
        switch (type) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Explains the need first; OK opens the system write-settings page for this package, and
     * cancel, negative or back clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener buttonListener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Attaches the given playlist to the audio service, keeping the current track position when the service
     * already plays the same playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service already holds another version of this playlist, its current track is
        // carried over to the new copy before the service switches to it. A different playlist in
        // the service leaves the service untouched, unless it is equal to the activity's current
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Index carry-over only runs when the service's playlist differs from the
                // activity's current one; with equal playlists only the player state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // preserve the current position
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is kept when its item still matches the playing
                    // item. Otherwise the playing item is searched in the new playlist, first as
                    // an item and then by URI; for example, a stale index 4 with the item found at
                    // 6 in the new list gives 6.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new copy takes over the service's playing, paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist, then the SAVE
     * request names the file; a PLAYLIST_SAVED broadcast leads to no action in the receiver.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.action.SAVE", null, this, Audio179576_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179576_playlist.json");
        Audio179576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * it.
	 */
	private void setTrackTitleText(String text) {
        trackTitle = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Resets the seek bar and the current time to the start; the total time is left as it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}
	
	/**
	 * Needs the current time view to have been found; the view is forced visible so blinking never
	 * leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 resolves the accent from the toolbar theme's text colour; if that theme attribute is
	 * missing, accentColor keeps its previous value. toolbarTint is the theme's secondary colour
	 * for that accent, or the accent itself.
	 */
	private void applyThemeColor(int themeAccent) {
	    if (themeAccent == -1) {
	        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
	            themeAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	            accentColor = themeAccent;
	        }
        } else {
            accentColor = themeAccent;
        }
        toolbarTint = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
	}

    /**
     * Exactly one of the two buttons is visible: pause while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts as not playing here when it plays another playlist.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Brings the whole player bar in line with the service; it is called after binding, on the
	 * Playing state, after a playlist load, and after playTrack.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service or another playlist playing, the bar shows the empty state and the
			// list is redrawn so no row stays marked as playing.
			if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar maximum is the track duration, so progress values are positions
					// in the same unit.
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

                    // The title is refreshed from the service only when no title is known or the
                    // placeholder is shown; playTrack nulls trackTitleView to force this.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
					String ct = "0:00";
					// A position of -1 is shown as 0 and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						ct = TimeFormatter.format(position);
					} else {
						position = 0;
						seekBar.setProgress(position);
					}
					setCurrentTimeText(ct);

					duration = audioService.getDuration();
					ct = "0:00";
					if (duration != -1) {
						ct = TimeFormatter.format(duration);
					}
					setTotalTimeText(ct);

					// start updating the progress bar
					if (audioService.isPlaying()) {
						// A playing service starts the one-second progress loop in
						// progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Drags by the user seek only while the
				// service still holds this playlist, while the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// change the playback position indicator
							if (audioService != null) {
					            if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
							}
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
		}
	}
	
	/**
	 * Sets the current index on the activity's playlist, then starts playback of that index
	 * through the service; without a bound service only the selection changes.
	 */
	private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter; a null result, for example before the adapter
        // exists, starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateSeekBar's title condition true, so the new
            // track's title is fetched from the service.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected then refreshes the bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

	private void goToCurrentTrack() {
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds "audio_event": "Audio" lowercased, followed by "_event".
	 */
	private static String getAnalyticsEvent() {
	 	return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; setAsSound only receives the three handled
	 * types.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Updates the seek bar and time once per second and re-posts itself only while the service is
	 * playing. It stops once the service or the seek bar is gone, which onDestroy and onStop
	 * cause.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
            if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// are we still playing?
				if (audioService.isPlaying()) {
					// continue updating the progress bar
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

    /**
     * Builds the play intent handed to the cache service for autoplay after a download. It names
     * the track index, playlist id, manager action prefix and optional title, and carries a
     * PendingIntent for a manager LOAD of Audio179576_playlist.json.
     */
    private Intent createAudioIntent(AudioItem audioItem, int index, Playlist playlist) {
        String title = audioItem.title;
        Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179576_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
        }
        Intent playlistIntent = Audio179576_PlaylistManager.createLoadIntent(this, "Audio179576_playlist.json");
        // The nested PendingIntent gets its own fresh request code so it does not collide with the
        // outer one.
        intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * The manager's answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the maximum age travels in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.action.LOAD", null, this, Audio179576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179576_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the indicator,
     * stores the mode and shows the optional toast. Switching to SEQUENTIAL only changes the mode
     * field here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist currentPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When the service holds the same object, or a list already in the same order, it
                // was shuffled just above and is not shuffled again; a different order gets its
                // own shuffle.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode reads back on every later call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The drawable stays the same; only the tint shows the mode, toolbarTint when off and
     * accentColor when on.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Formats "title (artist, album, year)" with only the non-empty parts, then adds the URL and
     * wraps everything in the "listening to" string. For example, title T, artist A and album B
     * give "T (A, B)" plus a space and the URL when the item has one.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                // Without artist, album or year no parentheses are added, so the text is just the
                // title.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += audioArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + audioAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += audioAlbum;
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += audioYear;
                        }
                    }
                    trackTitle += ")";
                }
                shareText = trackTitle;
                if (audioItem.hasUrl()) {
                    String url = audioItem.uri;
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += url;
                }
            } else {
                // Without a title only the URI is used, and a missing URI leaves an empty string
                // inside the "listening to" text.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ by tint; ONE_TRACK switches to the
     * repeat-one drawable.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the activity's playlist, then to the indicator and
     * preferences; the optional message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks, in order, mounted external storage, a valid item, that it is not a live stream, and
     * a phone for ringtones; only then does SetRingtoneService get the item, folder and type. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with the sound type's name in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone; only the ringtone
                    // needs one.
                    if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service's RINGTONE_SET and ERROR broadcasts arrive at
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Empty or null text shows nothing; otherwise the one shared toast is updated and shown.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Null is never new; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
    
    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and
     * with the player state, then redraws the list if anything changed. It reads activity fields
     * from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object,CacheItem,Boolean> {
    	/**
    	 * Must be assigned before execute, since doInBackground dereferences it immediately.
    	 */
    	Audio179576 activity;
    	
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			
    		// don't sync with the cache database if we don't have a playlist
    		// and an active connection to the cache service yet
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

            // The cache policy is read once per run, so a change mid-run takes effect on the next
            // run.
            boolean cacheEnabled = CachePolicy.isCacheEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
			
            // With the player service available, play status is also synced; otherwise only the
            // pin and file checks below run.
            if (activity.audioService != null) {
    			boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    			// The empty item stands in when another playlist is playing; isCurrentItem is only
    			// used together with isPlayingThisPlaylist, which is false in that case.
    			AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    			int count = activity.playlist.size();
    			// Cancellation is checked before each track, so onStop's cancel ends the loop
    			// within one iteration.
    			for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String url = audioItem.uri;
    				boolean isCurrentItem = audioItem.matches(currentItem);
    				// Only tracks the cache service already knows about get their records
    				// adjusted.
    				if (activity.audioCacheService.isDownloaded(url)) {
    					// the cache service knows about this track, so we need to at least update the record based on the play service
    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
    					if (cacheItem.cached) {
    					    boolean isFileInCache = false;
                            // With the cache disabled the file is treated as missing, so a pinned
                            // track is unpinned even if its file exists.
                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                if (file.exists()) {
                                    isFileInCache = true;
                                }
                            }
                            if (!isFileInCache) {
                                // the item is pinned but the file is missing, so unpin the item
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // if the cache is enabled and the file exists, pin the item
                            boolean isFileInCache = false;
                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                if (file.exists()) {
                                    isFileInCache = true;
                                }
                            }
                            // A downloaded but unpinned track is pinned when its file exists and
                            // reset to NONE when it does not; either way the list needs redrawing.
                            if (isFileInCache) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
    					
    					// The state was read before the updates above, so a track just reset to
    					// NONE is still seen with its earlier state here.
    					CacheItem.CacheState cacheState = cacheItem.state;
    					// Queued tracks are downloaded only when auto-download is on and the track
    					// can be downloaded and is not a live stream.
    					if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(audioItem.uri);
                            }
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
    						// stop playing if we're not playing any more
    						if (!isPlayingThisPlaylist || !isCurrentItem) {
    							// A record still marked playing or streaming is set to STOPPED
    							// once this track is no longer the one playing on this playlist.
    							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
    							changed = true;
    						}
    					}
    				}
    				// The current track's record follows the player: STREAMING or PLAYING while
    				// playing, PAUSED while paused; a stopped player leaves it unchanged.
    				if (isPlayingThisPlaylist && isCurrentItem) {
    					// update the play status of the current item
    		    		if (activity.audioService.isPlaying()) {
    		    			CacheItem.CacheState playStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
    						activity.audioCacheService.setItemStatus(url, playStatus);
    						changed = true;
    		    		} else if (activity.audioService.isPaused()) {
    		    			CacheItem.CacheState playStatus = CacheItem.CacheState.PAUSED;
    						activity.audioCacheService.setItemStatus(url, playStatus);
    						changed = true;
    		    		}
    				}
    			}
            } else {
                // Without the player service only the file and pin checks run; play status is left
                // as it is.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String url = audioItem.uri;
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean isFileInCache = false;
                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                if (file.exists()) {
                                    isFileInCache = true;
                                }
                            }
                            if (!isFileInCache) {
                                // the item is pinned but the file is missing, so unpin the item
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // if the cache is enabled and the file exists, pin the item
                            boolean isFileInCache = false;
                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                if (file.exists()) {
                                    isFileInCache = true;
                                }
                            }
                            if (isFileInCache) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
			
			return new Boolean(changed);
		}
		
		/**
		 * The list is redrawn only for a run that was not cancelled and changed at least one
		 * record.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			boolean changed = result.booleanValue();
			
			if (!isCancelled() && changed) {
				// redisplay the list since we've changed the status of an item
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        }
			}
		}
    }
    
    /**
     * Listens to the player's local broadcasts and updates the bar and list, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this activity's bar does not show
            // that playlist's state.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; a null or unknown name makes
                // valueOf throw.
                PlayerState state = PlayerState.valueOf(s);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets progress before
                        // playback actually begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player resets the progress and clears a real title, while the
                    // no_track placeholder stays.
                    case Stopped:
                        resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updateSeekBar reads the new duration and position and restarts the progress
                    // loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                
                // Every state change redraws the list so the row for the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time to the position carried in the broadcast, 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; a real text is blanked
                // while the player is stopped and a real title is still showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped
                            && trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch; TRACK_CHANGED makes no change. A
				// non-null error message replaces the track title.
				String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results: a loaded or expanded playlist replaces the activity's,
     * a missing file starts an expansion, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Whether the service plays this playlist is decided before the playlist is replaced,
			// and a service with no playlist also counts as playing it.
			if ("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // check if we're playing the current playlist
				boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// save the playlist properties so we can re-apply them to the new playlist
                RepeatMode repeatMode = getRepeatMode();
                // The stored modes are captured here and re-applied, so the loaded file's own
                // modes do not override the user's choice.
                ShuffleMode shuffleMode = getShuffleMode();

                // use the playlist that was loaded by the related playlist manager service
                Playlist loadedPlaylist = Audio179576_PlaylistManager.getCurrentPlaylist();
                // A null hand-off from the manager leaves the current playlist and display
                // unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Attaching before refreshing the list keeps the service's current track on
                    // the new copy, so the right row is highlighted.
                    attachPlaylistToService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back so the file carries the re-applied
                    // modes.
                    savePlaylist();

                    // The service is switched to the new copy even when attachPlaylistToService
                    // left it alone, as long as it was on this playlist or had none.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // make sure the seekbar is there and working
                    updateSeekBar();

                    // A paused track on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
			} else if ("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there's no playlist stored yet so start expanding one from the default
				expandPlaylist();
            } else if ("com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if we're playing the current playlist
                boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // save the playlist properties so we can re-apply them to the new playlist
                RepeatMode repeatMode = getRepeatMode();
                // Same mode capture as for a loaded playlist; the expansion already saved itself,
                // so no savePlaylist follows.
                ShuffleMode shuffleMode = getShuffleMode();

                // use the playlist that was expanded by the related playlist manager service
                Playlist expandedPlaylist = Audio179576_PlaylistManager.getCurrentPlaylist();
                // A null hand-off still stops the animation below.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // As with a load, the service gets the expanded copy when it was on this
                    // playlist or had none.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // stop the animation to indicate that we're done refreshing the track list
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app638277.Audio179576.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws on an
				// unknown name; a missing extra leads to no action.
				String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// An expansion failure ends the refresh animation; save and load errors lead
					// to no change here.
					case ERROR_EXPANDING:
						// stop the animation to indicate that we're done expanding
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
