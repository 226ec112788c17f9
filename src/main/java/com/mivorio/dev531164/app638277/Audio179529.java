/*
 * Shows a track list in a RecyclerView with a player bar, and plays it through AudioService while
 * AudioCacheService keeps offline copies. The list either comes straight from resource arrays or,
 * when expandable, goes through Audio179529_PlaylistManager. That manager is driven by intents and
 * answers with local broadcasts, after which the loaded list is handed to the bound service.
 * Broadcasts from the service move the seek bar, time texts, play and pause buttons and the
 * blinking time text, but only while the service plays this activity's list. Context-menu actions
 * lead to sharing, the track-info dialogs with their background lookups, cache downloads, and a
 * two-step permission flow for setting a sound. Both services and the three receivers are bound or
 * registered in onStart and released in onStop, so code that reads audioService or cacheService
 * checks them for null first.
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
 * Acts as its own click listener for the control bar and as the adapter's context-menu and
 * item-click listener, so PlaylistAdapter calls back into onCreateItemContextMenu and onItemClick
 * with a row position.
 */
public class Audio179529 extends MivorioActivity
                   implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean firstResume = true;
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
	
	// Color scheme settings
	private int accentColor;
	
	/**
	 * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onSaveInstanceState
	 * writes them and onCreate reads them back, so the dialog content survives recreation.
	 * onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical offset of the track-info dialog's scroll view. It is captured on save and reapplied
	 * by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for each new
	 * lookup so a new track starts at the top.
	 */
	int trackInfoScrollY;
	
	/**
	 * A background of -1 keeps the control bar's current color. The foreground always goes on to
	 * applyThemeColors, where -1 instead means take the text color from the toolbar theme.
	 */
	@Override protected final void applyColors(int background, int foreground) {
		if (background != -1) {
			accentColor = background;
			LinearLayout controls = (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(foreground);
	}

	@Override protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}
    @Override protected final void setContentLayout() { setContentView(com.mivorio.dev531164.app638277.R.layout.audio_main); }

	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio179529_activity_title);
	}

	/**
	 * Runs the base loading first and then fills the content ad slot of this layout; onCreate
	 * fills the same slot directly as well.
	 */
	@Override public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Shared by refreshList, which scrolls to the saved row, and savePosition, which records the
	 * first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Passed to TrackLabels.getLabel when a share text has come out empty.
	 */
	int listIndex = -1;
	
	/**
	 * Set in serviceConnection.onServiceConnected and cleared only in onDestroy. It is null until
	 * the first bind completes, so callers check it first; after onStop it still holds the last
	 * reference even though the binding is gone.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection. When it is null, download and delete actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	
	/**
	 * Our track list. After onServiceConnected or syncServicePlaylist it can be the very object
	 * the service holds, so changing it here, such as its shuffle order or current index, also
	 * changes the service's list.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when set and
	 * removes it otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * Deferred spinner request: startRefreshAnimation sets it when the menu does not exist yet,
	 * and onCreateOptionsMenu consumes it once refreshMenuItem is found.
	 */
	private boolean refreshing;
	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it, and onCreate
	 * uses it to request a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private boolean leavingForConfig;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true the list
	 * goes through the manager's load, expand and save cycle; when false it is built directly from
	 * resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, whichever of refreshList and onServiceConnected first finds both a playlist and a
	 * service starts track 0.
	 */
	private boolean autoPlayPending;
	private View trackInfoView;
	/**
	 * The item and the async task of the running track-info lookup. The progress dialog's
	 * onPrepareDialog reads pendingItem, and it is parcelled on save so it can be read again after
	 * recreation. The progress dialog's cancel handler cancels pendingTask.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
    /**
     * Each receiver is registered with the local broadcast manager in onStart and set back to null
     * after unregistering in onStop. The null checks stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheBinding pendingUnused;
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared with item URIs by isNewHtml; a live stream whose URI equals it skips the network
     * lookup. Declared volatile so a value written on another thread is seen by the UI thread
     * without locking.
     */
    volatile String lastBad7Html;
	
	/**
	 * Remember which sound type and track a permission or write-settings request is for across the
	 * system round trip. A value of -1 means nothing is pending; completions and cancellations
	 * reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the one on screen rather than queuing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Control tints. applyThemeColors recomputes both, and the indicator updates use primaryTint
	 * for an active mode and secondaryTint for an inactive one.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
    /**
     * bindPending marks a bindService call still waiting for onServiceConnected, so onStart does
     * not bind twice. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    
    /**
     * These flags gate both the context-menu entries and their handlers; with these initial values
     * only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    
    /**
     * Phase of the blink. The runnable shows the current-time text when this is true and hides it
     * when false, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Each tick toggles the visibility of the current-time text. It is started while this list is
     * paused and stopped by stopTitleBlink, which also forces the text visible so it is not left
     * hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() { public void run() {
    	if (currentTimeView != null) {
    		currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
    		titleVisible = ! titleVisible;
    	}
    }});
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background lookups touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position while playing and reschedules itself one second later only while
     * isPlaying is true, so pausing ends the loop without a cancel. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() 
    {public void run() {
		if (audioService == null) {
			return;
		}
    	if (seekBar != null) {
    		int pos = audioService.getPosition();
    		if (pos != -1) {
        		seekBar.setProgress(pos);
        		setCurrentTimeText(TimeFormatter.format(pos));
    		} else {
        		seekBar.setProgress(pos);
    			setCurrentTimeText("0:00");
    		}
    		if (audioService.isPlaying()) {
    			seekBar.postDelayed(progressRunnable, 1000L);
    		}
    	}
    }};
	
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when the extra is absent. Whichever of
     * refreshList and onServiceConnected uses it resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
	
	/**
	 * The order of steps matters. The control stub is inflated before listeners are attached, and
	 * saved state is restored before the playlist load is chosen, because an open or pending
	 * track-info dialog changes the requested max age to 0.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(com.mivorio.dev531164.app638277.R.string.Audio179529_activity_title);
        
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from the music_controls
        // layout instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev531164.app638277.R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(com.mivorio.dev531164.app638277.R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	if (stub.inflate() == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        // Each field is checked for null before the lookup so a button already found is not
        // searched again; updatePlayPauseButtons does the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev531164.app638277.R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the size of the list view itself,
        // so it can skip relayout of the container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean gettingTrackInfo = false;
        // Only on recreation. It restores the dialog text, the spinner and refresh flags and the
        // expandable flag, and pushes statusText back into the title view right away.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBad7Html = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = pendingItem != null;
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        
        // When the manager is idle, an expandable list is requested from it and any other list is
        // built synchronously from the four resource arrays. When the manager is still busy from
        // an earlier instance, no new request is sent; its result arrives through the receiver
        // registered in onStart.
        if (! Audio179529_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio179529_track_types, R.array.Audio179529_track_files);
	        // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. When the
	        // track-info dialog is open or a lookup is pending, 0 is passed instead.
	        if (playlistExpandable) {
	            needRefreshAction = true;
	            // Load the playlist 
	    		loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : (24L * 60L * 60L * 1000L));
	        }
	        else {
				// Non-expandable path: the expander is filled from the resource arrays, tagged
				// with this class name and the stored shuffle and repeat modes, and then built.
				// refreshList attaches the result to the adapter at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179529/playlist_638277_531164_179529";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio179529_track_files, R.array.Audio179529_track_titles, R.array.Audio179529_track_descriptions, R.array.Audio179529_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.className = this.getClass().getName();
				playlist = filled.build();
	        	refreshList();
	        }
        }
        else {
	        // Only a fresh start recomputes expandability; after recreation the value restored
	        // from the bundle is kept.
	        if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio179529_track_types, R.array.Audio179529_track_files);
	        	needRefreshAction = playlistExpandable;
	        }
	        // If the manager is still busy expanding, the spinner is resumed, so the refresh action
	        // keeps showing progress.
	        if (Audio179529_PlaylistManager.isExpanding(this)) {
	        	startRefreshAnimation();
			}
        }
        
		// The hardware volume keys adjust the music stream while this activity is in front, even
		// when nothing is playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
		
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * Sets primaryTint from color, or from the toolbar theme's text color when color is -1; the
	 * previous value is kept if no toolbar theme resolves. It then derives secondaryTint from
	 * primaryTint. Play, pause, prev, next and the title and time texts take the primary tint. The
	 * shuffle and repeat indicators take the secondary one until the indicator updates recolor
	 * them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryTint = ThemeUtils.getTextColor(themeContext);
			}
		}
		else {
			primaryTint = color;
		}
		// secondaryTint stays equal to primaryTint when the toolbar theme attribute does not
		// resolve.
		secondaryTint = primaryTint;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			secondaryTint = ThemeUtils.getSecondaryColor(themeContext, primaryTint);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
	}

	/**
	 * Writes the same keys that onCreate reads back. The scroll offset is read live from the
	 * dialog's scroll view only while the dialog is open; otherwise no TrackInfoScrollY is written
	 * and onCreate defaults it to 0.
	 */
	@Override public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingItem != null) {
			out.putParcelable("GettingTrackInfo", pendingItem);
		}
		out.putString("LastBad7Html", lastBad7Html);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        out.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", refreshing);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a repeated
     * onStart without onStop between does not bind or register twice. refreshPlayerUi runs before
     * the new binding connects, so it uses whatever audioService reference is already held;
     * onServiceConnected refreshes again.
     */
    @Override protected void onStart() {
    	super.onStart();
    	streamType = PodcastPreferences.getPlayerType(this);

    	if (! serviceBound && ! bindPending) {
    		bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        // AudioServiceReceiver ignores them unless the service is playing this activity's list.
        if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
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
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
	    		filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
	    		filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
	    	// Results of the playlist manager arrive here: loaded, not loaded, saved, expanded or
	    	// error.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    		filter.addAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		filter.addAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		filter.addAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    		filter.addAction("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.ERROR");
	    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
	    }

    	refreshPlayerUi();
	}
	
	/**
	 * Coming back from the background, an expandable playlist picks up what the manager finished
	 * meanwhile. An EXPANDED status runs expansion again, and a SAVED status reloads the file with
	 * a one-day age limit.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio179529_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the playlist
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync task, unbinds both services and unregisters the receivers.
	 * titleView and seekBar are dropped so they are looked up again on the next start; the blink
	 * and the spinner are stopped.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio179529_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Clearing bindPending together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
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
        titleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshAnimation();
	}

	/**
	 * Cancels a running track-info lookup and drops the service reference that onStop leaves in
	 * place.
	 */
	@Override protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Stores the list scroll position and the playback state each time the activity leaves the
	 * foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePosition();
		leavingForConfig = false;
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * The platform calls this only when the activity is recreated for a configuration change, so
	 * the flag marks that case; onPause resets it.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		leavingForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected final String getActivityType() {
		return "Audio";
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), the per-activity file that holds the list position and player
     * state.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Preferences take priority and default to OFF when the key is missing, so the playlist and
     * service fallbacks are reached only when no preferences object is returned. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
    		mode = Playlist.RepeatMode.valueOf(name);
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
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
    		mode = Playlist.ShuffleMode.valueOf(name);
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
     * Writes the first fully visible row to the activity's own preferences, plus the playlist's
     * player state and current index when a playlist exists. refreshList reads listIndex back to
     * restore the scroll position. commit writes synchronously, so the values are stored before
     * the caller continues.
     */
    private void savePosition() {
    	if (layoutManager == null) {
    		return;
    	}
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no item is completely visible
		if (pos == -1) {
			pos = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", pos);
				if (playlist != null) {
					ed.putString("playerState", playlist.playerState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

    /**
     * True only when both sides exist and Playlist.isSamePlaylist matches our list with the
     * service's; most updates driven by the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) write-settings access comes with installation, so only M and later call
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
		// Permission check must be done at runtime in M
    	boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. If the menu has not
     * been created yet, refreshing records the request and onCreateOptionsMenu calls back here
     * once refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshing = false;
    	}
    	else {
    		// Start it once the menu item exists
    		refreshing = true;
    	}
    }

    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshing = false;
    }
       
    /**
     * When shareVisible is true, the share item is forced into the action bar with its share icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is true, and
     * keeping its reference here is what lets a deferred startRefreshAnimation run.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev531164.app638277.R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
	        MenuItem item = menu.findItem(com.mivorio.dev531164.app638277.R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null) {
		        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	item.setIcon(com.mivorio.dev531164.app638277.R.drawable.ic_share_black_24dp);
	        	}
	        }
        }
        else {
	        menu.removeItem(com.mivorio.dev531164.app638277.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.refresh);
            if (refreshing) {
            	startRefreshAnimation();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev531164.app638277.R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens. SEQUENTIAL
     * maps to shuffle off and any other mode to shuffle on. Repeat ONE_TRACK and ALL_TRACKS map to
     * their own entries and anything else to off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(com.mivorio.dev531164.app638277.R.id.shuffle_mode);
        if (miShuffle != null) {
        	SubMenu subMenu = miShuffle.getSubMenu();
        	if (subMenu != null) {
        		Playlist.ShuffleMode mode = getShuffleMode();
        		int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
        			? R.id.shuffle_mode_off
        			: R.id.shuffle_mode_on;
        		MenuItem item = subMenu.findItem(id);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }

       	MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
       	if (miRepeat != null) {
       		SubMenu subMenu = miRepeat.getSubMenu();
       		if (subMenu != null) {
       			Playlist.RepeatMode mode = getRepeatMode();
       			int id = R.id.repeat_mode_off;
       			switch (mode) {
       				case ONE_TRACK:  id = R.id.repeat_mode_single; break;
       				case ALL_TRACKS:  id = R.id.repeat_mode_all; break;
       				default: break;
       			}
        		MenuItem menuItem = subMenu.findItem(id);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
       		}
       	}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Cases that set handled return true. The others, after their case runs, are passed to the
	 * base class, whose result is returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.refresh: {
                // Save the current list position & expand the playlist again
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio179529_activity_title);
        		Analytics.trackEvent("Audio", "Refresh", "Audio179529");
        		Analytics.trackEvent("Audio", "Refresh", null);
        		handled = true;
        		break;
        	}
        	case R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        		break;
        	}
        	case R.id.shuffle_mode_on: {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	}
        	case R.id.shuffle_mode_off: {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	}
        	// Repeat changes need a playlist; with none, the item is left to the base class.
        	case R.id.repeat_mode_off: {
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	}
        	case R.id.repeat_mode_single: {
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        	}
        	case R.id.repeat_mode_all: {
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	}
        	// Sends the service's own stop action to it through startService. The item counts as
        	// handled even when no service is bound.
        	case R.id.stop: {
        		if (audioService != null) {
    	   			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	   			startService(intent);
        		}
                handled = true;
        		break;
        	}
        	// Builds the share text in order of preference. First comes the service's now-playing
        	// text plus the current item's URI when the service has a track. Next comes
        	// describeTrack of the playlist's current item, and last the listening_to string
        	// around TrackLabels' label. For example, now-playing "Song A" with URI u gives the
        	// listening_to text for "Song A", a space, then u.
        	case R.id.share: {
                String shareStr = "";
                if (audioService != null && audioService.hasTrack()) {
                	// Add playlist description(title) and stream URL
                    String desc = audioService.getNowPlayingText();
                	// The no_track placeholder is not worth sharing, so it is skipped and only the
                	// URI remains.
                	if (desc != null && desc.length() > 0 && ! desc.equals(getString(R.string.no_track))) {
                		shareStr = getString(R.string.listening_to, desc);
                	}
                	AudioItem streamItem = audioService.getCurrentItem(); 
                	if (streamItem != null && streamItem.hasUrl()) {
                		if (shareStr.length() > 0) {
                			shareStr += " ";
                		}
                    	shareStr += streamItem.uri;
                	}
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                	AudioItem playItem = playlist.getCurrentItem();
                	shareStr = describeTrack(playItem);
                }
                if (shareStr.length() == 0) {
                	String title = TrackLabels.getLabel(this, listIndex);
                	shareStr = getString(R.string.listening_to, title);
                }
                // Offer to share link via text message, email, Twitter, etc.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(shareIntent);
        		handled = true;
        		break;
        	}
        }
        if (! handled) {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	}
        	return false;
        }
        return true;
    }

	/**
	 * Gives the manager a playlist built with only the path, source, modes and class name, then
	 * starts an EXPAND request with the four resource array ids. SAVE_AFTER_EXPANDING asks for the
	 * result to be written to Audio179529_playlist.json, the file loadPlaylist reads. The spinner
	 * runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179529_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio179529.this);
		expander.path = "Audio179529/playlist_638277_531164_179529";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio179529_PlaylistManager.setCurrentPlaylist(expander.build());
        
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179529_track_files);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179529_track_titles);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179529_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179529_track_types);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179529_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }
    
	/**
	 * Asks the manager to read the saved JSON file with the given max age. The answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.LOAD", null, this, Audio179529_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179529_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the request starts;
	 * only the file name travels in the intent.
	 */
	private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.action.SAVE", null, this, Audio179529_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179529_playlist.json");
        Audio179529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Creates the adapter on the first call and later swaps the playlist into it. It then restores
     * the saved scroll row and starts any requested auto-play. Auto-play runs only when the
     * service is stopped, or paused on a different list, so a paused track of this list is not
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
        	return;
        }
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(Audio179529.this, Audio179529.this, 
	        		this, playlist, R.layout.audio_list_row_audio179529));
        }
        else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
	       	int groupPos = prefs.getInt("listIndex", 0);
	       	if (layoutManager != null) {
	       		layoutManager.scrollToPosition(groupPos);
	       	}
    	}
	    // Needs both a playlist and a service; otherwise auto-play waits for onServiceConnected.
	    // The early return below leaves autoPlayPending untouched when nothing was requested.
	    if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
	    		boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && ! isActive)) {
	    			playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    	}
	    	else if (autoPlayPending) {
	    		boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && ! isActive)) {
	    			playTrack(0);
	    		}
	    	}
	    	else {
	    		return;
	    	}
	    	autoPlayPending = false;
	    }
    }

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A null URI is never new; any other URI is new unless it equals lastBad7Html. For example,
	 * while lastBad7Html is null every non-null URI counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && ! url.equals(lastBad7Html);
	}
	
	// Ends the pending lookup, as showTrackInfo does first.
	void endTrackInfoLookup() {
		pendingTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending lookup at once, then does the view work through the handler, so it can be
	 * called from any thread. It removes the progress dialog (3), fills the dialog fields and
	 * shows the track-info dialog (2). With real metadata, the title gains the song title after a
	 * blank line and a status block lists online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		pendingTask = null;
		pendingItem = null;
   		if (handler != null) {
			handler.post(new Runnable(){
				public void run() {
		   			removeDialog(3);
		   	        String status = "";
		        	String sep = System.getProperty("line.separator");
		        	// TrackMetadata2.empty() is compared by reference, so only that shared
		        	// instance, or null, counts as having no metadata.
		        	if (metadata != null && metadata != TrackMetadata2.empty()) {
		        		if (metadata.getSongTitle().length() > 0) {
		        			trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
		        		}
		        		else {
		        			trackInfoTitle = item.title;
		        		}
		        		// A nonzero metadata.status reads as online and zero as offline; the
		        		// status lines are joined with the platform line separator.
		        		status = getString(metadata.status != 0
		        					? R.string.metadata_status_online
		        					: R.string.metadata_status_offline) + sep +
		        				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
		        				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
		        				getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
		        				getString(R.string.metadata_bitrate, metadata.bitrate);
		        	}
		        	else {
		        		trackInfoTitle = item.title;
		        	}
		        	trackInfoShoutcast = status;
		        	// Artist, album and year are blanked, so onPrepareDialog hides their sections;
		        	// only the title, status and description sections can show after this lookup.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
		        	trackInfoDescription = item.description;
		        	trackInfoScrollY = 0;
		   			showingTrackInfo = true;
		   			showDialog(2);
	        		Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
		   	});
		}
	}
	
    /**
     * Managed dialogs: id 3 is the indeterminate progress dialog shown while track info loads, and
     * id 2 is the track-info view. The info layout is inflated here and kept in trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
    	switch (id) {
	        case 3: {
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	// Cancelling the progress dialog cancels and clears the running lookup.
	        	// removeDialog discards the cached dialog instead of keeping it for reuse.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
			    			pendingTask.cancel(true);
			    			pendingTask = null;
				    		pendingItem = null;
			    			removeDialog(3);
						}
					}
				});
	        	return progressDialog;
	        }
	        case 2: {
		    	LayoutInflater inflater = LayoutInflater.from(this);
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			// OK and cancel both clear showingTrackInfo, so onPrepareDialog and
		    			// onSaveInstanceState treat the dialog as closed.
		    			@Override public void onClick(DialogInterface dialog,
		    					int whichButton) {
		    				showingTrackInfo = false;
		    			}
		    	    })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    			@Override public void onCancel(DialogInterface dialog) {
		    				showingTrackInfo = false;
		    			}
		    	    })
		            .create();
	        }
	   }
      	return super.onCreateDialog(id);
     }
    
    /**
     * Runs on every showDialog. For id 2 it copies the track-info fields into the view, showing
     * each heading, divider and text only when its string is non-empty. For id 3 it starts the
     * lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    		case 2: {
    			if (showingTrackInfo && trackInfoView != null) {
    	        	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    	        	if (titleText != null) {
	    		    	// A null or empty title shows the track_has_no_title string instead.
	    		    	String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    	        		? trackInfoTitle
	    	        		: getString(R.string.track_has_no_title);
	    	        	titleText.setText(title);
    	        	}
    	        	
    	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
    	        	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
    	        	
    	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
    	        	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
    	        	
    	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
    	        	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
    	        	
    	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    	        	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
    	        	
    	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    	        	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
    	        	        // The scroll is posted so it runs after the new text is laid out;
    	        	        // scrolling earlier would be limited to the old content height.
    	        	        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    	        	        if (scrollView != null) {
		    	        	scrollView.post(new Runnable()
		    	        	{
		    	        		public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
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
    			}
	        	break;
	        }
	        case 3: {
        		// Works from a local copy of pendingItem. With no item, a toast is posted and the
        		// error is logged instead of starting a lookup.
        		final AudioItem item = pendingItem;
        		if (item == null) {
        			if (handler != null) {
        				handler.post(new Audio179529ToastRunnable(this));
        			}
        			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        			return;
        		}
        		// Live streams with a new info URL go through MetadataTask. Streams whose URL is
        		// already marked skip the network and show the basic info at once.
        		if (item.type.isLiveStream()) {
        			if (isNewHtml(item.uri)) {
            			pendingItem = item;
	        			MetadataTask metadataTask = new MetadataTask(new TrackLookupListener(this, item));
	        			// pendingTask is set before execute, so a cancel from the progress dialog
	        			// can reach the task as soon as it starts.
	        			pendingTask = metadataTask;
	        			metadataTask.execute(new String[] { item.uri });
	        			return;
        			}
        			// This stream's info page is already known to be unusable
        			showTrackInfo(item, TrackMetadata2.empty());
        			return;
        		}
        		// Items that are not live streams take one of two tasks: AssetInfoTask for items
        		// inside the app's assets, and RemoteInfoTask for the rest.
        		pendingItem = item;
        		// Asset tracks are opened from the APK's assets. The path is prefixed with the
        		// playlist's asset folder when there is one; for example, folder "sounds" and file
        		// "a.mp3" give "sounds/a.mp3". If openFd fails, the pending state is cleared and
        		// the track info shows the title and description only.
        		if (item.isAsset()) {
	        		AssetInfoTask assetTask = new AssetInfoTask(new Audio179529MetadataListener(this, item));
	        		pendingTask = assetTask;
		        	try {
		        		String fileName = item.uri;
		        		String assetFolder = playlist != null ? playlist.folder : null;
		        		String url = ((assetFolder == null) || "".equals(assetFolder))
		        			? fileName
		        			: (assetFolder + '/' + fileName);
		        		// openFd runs on this thread and can throw IOException; a compressed
		        		// asset, for example, cannot be opened as a file descriptor.
		        		assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
		        		return;
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        		pendingTask = null;
		        		pendingItem = null;
		        		if (handler != null) {
		        			handler.post(new AssetErrorRunnable(this, item));
		        		}
		        		return;
		        	}
        		}
        		// Any other item passes its URI to RemoteInfoTask, with the same listener type as
        		// the asset case.
        		RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179529MetadataListener(this, item));
        		pendingTask = remoteTask;
        		remoteTask.execute(new String[] { item.uri });
	        	break;
	        }
	        default:
	    }
    }
    
    /**
     * On connect it takes the service from the binder's serviceRef, refreshes the controls and
     * reconciles the two lists. If the service already holds the same non-empty list, the activity
     * adopts the service's object. If the service holds none or an empty one, our list is pushed
     * to it. Pending auto-play then runs, and the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	@Override public void onServiceConnected(ComponentName name, IBinder binder) {
    		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		serviceBound = true;
    		refreshPlayerUi();
    		// A paused session of this list brings back the blinking time text.
    		if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
    			startTitleBlink();
    		}
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
    					// Use the service's copy so both share the current position
    					playlist = servicePlaylist;
    					audioService.startPosition = 0;
    					audioService.setAutoResume(false);
    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(servicePlaylist);
    					}
    				}
    			}
    			else {
    				audioService.setPlaylist(playlist);
    				audioService.startPosition = 0;
    				audioService.setAutoResume(false);
    			}
    			if (autoPlayTrack >= 0) {
    				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
    				// Same start rule as refreshList: the service is stopped, or paused on another
    				// list.
    				if (audioService.isStopped() || (audioService.isPaused() && ! isActive)) {
    					playTrack(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    			}
    			else if (autoPlayPending) {
    				// autoPlayPending plays track 0 here without the stopped-or-paused check that
    				// refreshList applies.
    				playTrack(0);
    				autoPlayPending = false;
    			}
    		}
    		updateModeIndicators();
    	}

    	// The platform calls this when the service's process is lost. audioService keeps its old
    	// value, so only serviceBound records the loss.
    	@Override public void onServiceDisconnected(ComponentName name) {
    		serviceBound = false;
    	}
    };

    /**
     * On connect it tells the cache service to switch to audio_cache.dat and requests a load of
     * this activity's Audio179529_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override public void onServiceConnected(ComponentName name, IBinder binder)
	    {
	    	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
	    	cacheBound = true;
	    	cacheService.switchFile("audio_cache.dat");
	    	cacheService.requestLoad("Audio179529_cache.dat");
	    }
	    
	    @Override public void onServiceDisconnected(ComponentName name)
	    {
	        cacheBound = false;
	        pendingUnused = null;
	    }
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns manager results into UI state. LOADED and EXPANDED take the manager's current
	 * playlist, reapply the stored modes, sync it into the service, and refresh the list and
	 * indicators. LOADED also saves and refreshes the player controls. NOT_LOADED falls back to
	 * expansion. EXPANDED and an ERROR_EXPANDING status stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before playlist is replaced. It stays true only when
				// the service exists and has either no playlist or one matching our old list, so a
				// service playing some other list is not switched here.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio179529_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio179529_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus,
			// and only ERROR_EXPANDING has an effect, stopping the spinner. A name that matches no
			// constant makes valueOf throw.
			if (! "com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app638277.Audio179529.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Drops every broadcast unless the service is playing this activity's list, so playback of
	 * another list never touches these controls. STATE_CHANGED maps each player state to buttons,
	 * blink and seek bar and then redraws the rows. POSITION_CHANGED moves the seek bar, and the
	 * text and error broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
	            String callbackStateName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				// A missing STATE extra gives null, and valueOf rejects an unknown or null name
				// with an exception.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(callbackStateName);
				switch (state) {
					// Preparing resets the position to 0:00 and already shows the pause button
					// before sound starts.
					case Preparing: {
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
					}
					case Playing: {
			        	refreshPlayerUi();
			        	updatePlayPauseButtons(true);
			        	stopTitleBlink();
						break;
					}
					// Paused shows the play button and starts the time text blinking.
					case Paused: {
			        	updatePlayPauseButtons(false);
			        	startTitleBlink();
						break;
					}
					// Stopped clears the title unless it already shows no_track. The seek bar is
					// looked up again because onStop may have dropped it.
					case Stopped: {
			        	if (seekBar == null) {
			        		seekBar = (SeekBar)findViewById(R.id.seekbar);
			        	}
			        	if (seekBar != null) {
			        		seekBar.setProgress(0);
			        	}
			        	setCurrentTimeText("0:00");
			        	updatePlayPauseButtons(false);
			        	stopTitleBlink();
			        	if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
				        	setTrackTitle("");
			        	}
						break;
					}
					default:
						break;
				}
				// The rows are redrawn after every state change so they show the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
			        adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when it is missing.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(pos);
		        	setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. Non-empty text while the player is stopped becomes
				// empty unless the title already shows no_track, which matches the Stopped
				// handling above.
				String text = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getState() == AudioService.PlayerState.Stopped
					&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Records the text in statusText even when the view is missing, so it still reaches
	 * onSaveInstanceState. The view is looked up lazily and cached.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
	}
	
	/**
	 * Lazy lookup cached in currentTimeView. The blinker also reads this field, so the time text
	 * blinks only after it has been looked up once.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
	}

	/**
	 * Always looks up the seek bar again, since onStop clears it. With the service on this list,
	 * it enables seeking, sets the maximum to the duration, shows position and total (-1 reads as
	 * 0:00), restarts the one-second poll when playing, and installs a listener. Otherwise every
	 * control returns to idle with the no_track title.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when the title is unset
				// or shows no_track, so an error message set earlier stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String time;
				if (pos != -1) {
					seekBar.setProgress(pos);
					time = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// fromUser filters out the setProgress calls made by the poll and the receiver, so
				// only user drags reach seekTo.
				@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override public void onStartTrackingTouch(SeekBar bar) {}

				@Override public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTitleBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		// The current track is carried over only when the service's list differs from ours but is
		// the same list as newPlaylist. Its index is kept when the service list's item at that
		// index is the service's current item. Otherwise that item is searched in newPlaylist with
		// indexOf, then by URI. For example, a service index of -1 and the item at position 2 in
		// newPlaylist make 2 current.
		Playlist current = audioService.getPlaylist();
		if (current != null) {
			Playlist.prepare();
			if (! current.isEqualTo(playlist)) {
				if (! current.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = current.getCurrentIndex();
				if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index that is not valid for newPlaylist, such as -1 from a failed search,
				// leaves newPlaylist's current index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The service's player state is copied onto the new list whenever the service had a
			// list.
			newPlaylist.playerState = audioService.getState();
		}
		// Unless the early return above ran, the service ends up holding newPlaylist and starts
		// from position 0.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Marks index as current, then asks the service to play it with a play-action intent that
	 * carries TRACK_INDEX. It returns early when the adapter has no item at that index or no
	 * service is known. When the binding is gone it binds again with the same intent; otherwise
	 * the controls refresh at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
        	? adapter.getItem(index) : null;
        if (audioItem == null) {
        	return;
        }
        if (audioService == null) {
        	return;
        }
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
		startService(intent);
		// titleView is dropped so the next setTrackTitle looks the view up again.
		titleView = null;
		if (! serviceBound) {
			bindPending = true;
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlayerUi();
		}
	}
	
	/**
	 * Play sends the playlist's current index, or 0 without a playlist, after handing our list to
	 * the service. Prev and next go to the service when it plays this list; otherwise they only
	 * move our list's current index and redraw the rows. The shuffle indicator toggles between two
	 * modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with
	 * a toast.
	 */
	@Override public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
   			if (audioService == null) {
   				return;
   			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
   			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
   			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
   			startService(intent);
    		getEventName();
    		getString(R.string.Audio179529_activity_title);
    		Analytics.trackEvent("Audio", "Play", "Audio179529");
		}
		else if (id == R.id.pause) {
   			if (audioService != null) {
   				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
   			}
		}
		else if (id == R.id.stop) {
   			if (audioService != null) {
   				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
   			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
   				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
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
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
   				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
			        adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to our list and separately to the service's list. When shuffle turns on,
	 * the service list is shuffled only if hasSameOrder reports a different order from ours, so a
	 * list already matching ours keeps that order. The mode name is stored under PLAYLIST_MODE.
	 * Menu calls pass a null statusText, so no toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)
			? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = ! servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		editor.commit();
        	}
    	}
		if (statusText != null && statusText.length() > 0) {
	        showToast(statusText);
		}
	}
	
    /**
     * Null or empty text shows nothing; otherwise the single reusable toast gets the new text.
     */
    private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
		if (toast != null) {
	    	toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Repeat goes through the service's setter rather than through its playlist. Our list and the
	 * REPEAT_MODE preference are updated too, and menu calls pass null so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
    	}
		if (statusText != null && statusText.length() > 0) {
	        showToast(statusText);
		}
	}
	
	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle icon and dim it with secondaryTint.
	 * SHUFFLE keeps the current drawable and applies primaryTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_shuffle_black_24dp));
		    	button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
		    	button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_shuffle_black_24dp));
		    	button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in secondaryTint. ONE_TRACK switches to the
	 * repeat-one icon and ALL_TRACKS to the plain icon, both in primaryTint. In ALL_TRACKS the
	 * second setColorFilter replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button == null) {
			return;
		}
		switch (mode) {
			case OFF: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_black_24dp));
		    	button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_one_black_24dp));
		    	button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_black_24dp));
		    	button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    	button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
		    	button.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_black_24dp));
		    	button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Request codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2 and
	 * 4, the same mapping as its granted branch. Only a first result of PERMISSION_GRANTED
	 * proceeds, and the pending request is cleared afterwards in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(pendingTrackIndex, 1);
	            }
	    		break;
	    	}
        	case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(pendingTrackIndex, 2);
	            }
        		break;
        	}
        	case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(pendingTrackIndex, 4);
	            }
        		break;
        	}
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
	    }
		pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}
	
	/**
	 * Request 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * permission is now granted and a request is pending, the storage-permission step follows;
	 * otherwise the pending request is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
		    		pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Items carry the row position as their item id and the action as their group id, as
	 * onCreateItemContextMenu adds them. Groups 1 to 3 set a sound after two permission steps,
	 * write-settings first and then storage. An id of -1 and unknown groups go to the base class,
	 * and each handled group returns true even when it did nothing.
	 */
	@Override public boolean onContextItemSelected(MenuItem selectedMenuItem) {
		int index = selectedMenuItem.getItemId();
	 	if (index == -1) {
	 		return super.onContextItemSelected(selectedMenuItem);
	 	}
		switch (selectedMenuItem.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				return true;
			}
	    	// Builds the share text with describeTrack, falls back to the listening_to label when
	    	// that is empty, and shows a toast when the item or the playlist is missing.
	    	case 4: {
	    		if (shareAllowed) {
			 		Intent intent = null;
	                if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(index);
	                	if (audioItem != null) {
	                        String shareStr = describeTrack(audioItem);
	                        if (shareStr.length() == 0) {
	                        	String title = TrackLabels.getLabel(this, listIndex);
			                	shareStr = getString(R.string.listening_to, title);
	                        }

			                // Offer to share link via text message, email, Twitter, etc.
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, shareStr);
	                	}
	                	else {
	                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                	}
	                }
	                else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if (intent != null) {
	                	startActivity(intent);
	                	return true;
	                }
	    		}
	            return true;
	    	}
	    	// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
	    	// the lookup.
	    	case 6: {
	    		if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
		    		    audioItem.type.isLiveStream();
	     	    		pendingItem = audioItem;
	     	            showDialog(3);
	            	}
	    		}
            	return true;
	    	}
	    	case 11: {
	    		// Download the track and play it when the download is complete
				if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
	            		// Two PendingIntents are built, each with its own IdGenerator request code
	            		// so they do not replace one another. One replays this track in
	            		// AudioService and carries the playlist id, manager prefix, title and a
	            		// nested PendingIntent that reloads the playlist file; the other wraps
	            		// that play intent for the download. FLAG_IMMUTABLE stops the sender from
	            		// changing their extras.
	            		int requestCode = IdGenerator.next();
	            		String title = audioItem.title;
	            		Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
	            		playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
	            		playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
	            		if (playlist != null) {
	            			playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", playlist.id);
	            		}
	            		playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179529_PlaylistManager.getActionPrefix());
	            		if (title != null && ! title.isEmpty()) {
	            			playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
	            		}
	            		Intent loadIntent = Audio179529_PlaylistManager.createLoadIntent(this, "Audio179529_playlist.json");
	            		playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
	            				PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
	            		PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	            		if (playPendingIntent == null) {
	            			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	            			return true;
	            		}
	            		// With the cache service bound, the download starts directly. Otherwise
	            		// the same request goes by intent, with AUTOPLAY true and the
	            		// PendingIntent in AUTOPLAY_INTENT.
	            		if (cacheService != null) {
	            			cacheService.download(audioItem.uri, false, true, playPendingIntent);
	            		}
	            		else {
	            			Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            			intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
	            			intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
	            			intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playPendingIntent);
	            			startService(intent);
	            		}
	            		getEventName();
	            		getString(R.string.Audio179529_activity_title);
	            		Analytics.trackEvent("Audio", "Play", "Audio179529");
	            	}
				}
				return true;
	    	}
	    	case 12: {
				if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	// Download only. It uses the same eligibility as group 11, downloadable and
	            	// not a live stream, with AUTOPLAY false on the intent path.
	            	if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
		            	if (cacheService != null) {
		            		cacheService.downloadFile(audioItem.uri);
		            		return true;
		            	}
						Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			   			intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
			   			intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
				        startService(intent);
				        return true;
	            	}
				}
				return true;
	    	}
	    	case 13: {
				// Cancelling needs the bound cache service; this group has no intent fallback.
				if (playlist != null && cacheService != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
	            		cacheService.cancelDownload(audioItem.uri);
	            		return true;
	            	}
				}
            	return true;
	    	}
	    	case 14:
	    	case 15: {
	    		// Both group ids play the row through playTrack and log a play event.
	    		playTrack(index);
	    		getEventName();
	    		getString(R.string.Audio179529_activity_title);
	    		Analytics.trackEvent("Audio", "Play", "Audio179529");
	    		return true;
	    	}
	    	case 16: {
	    		// Pause and stop act only when the service plays this list and the chosen row is
	    		// its current track.
	    		if (audioService != null && playlist != null
	    			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
		    		return true;
	    		}
	    		return true;
	    	}
	    	case 17: {
	    		if (audioService != null && playlist != null
	    			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		    		return true;
	    		}
	    		return true;
	    	}
	    	case 18: {
	    		// Start the track over from the beginning
	    		if (audioService != null && playlist != null) {
					// For the current track of this list the service seeks to 0 and the cached
					// progress is reset. For any other row only the cached progress is reset,
					// which needs the cache service. Rows are redrawn when either changed.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
					        adapter.notifyDataSetChanged();
					        return true;
						}
					}
	    		}
	    		return true;
	    	}
	    	case 19: {
				if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
		            	// With the cache service bound, the cached file is deleted directly;
		            	// otherwise a DELETE intent carries the URI.
		            	if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
		        		Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
				        startService(intent);
			            return true;
	            	}
				}
				return true;
	    	}
	    	default:
	    		return super.onContextItemSelected(selectedMenuItem);
	    }
	}

	/**
	 * Item ids are the row position and group ids pick the action in onContextItemSelected. Track
	 * info (group 6) is added only when the item exists, and the ringtone entry also needs
	 * telephony. Only groups 1, 2, 3, 4 and 6 are added here.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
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
	
	@Override public final void onItemClick(int position)
	{
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
        	return;
        }
        playTrack(position);
		getEventName();
		getString(R.string.Audio179529_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio179529");
	}

	/**
	 * Forces the time text visible after stopping, since the blinker may have left it hidden.
	 * Nothing happens until the time view has been looked up.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream, and that telephony exists for a ringtone
	 * (type 1). Passing all checks, it hands the item, folder and type to SetRingtoneService. type
	 * must be 1, 2 or 4, or getSoundTypeName throws when a toast needs it.
	 */
	private void setAsSound(int index, int type) {
		// Check if external storage is available
		String extStoreState = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(extStoreState)) {
    		Toast.makeText(this, 
    			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
    			Toast.LENGTH_LONG).show();
			return;
		}
		// Check the playlist
		if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(index)) {
			audioItem = playlist.getItem(index);
		}
		if (audioItem == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
    		Toast.makeText(this, 
    			getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
    			Toast.LENGTH_LONG).show();
			return;
		}
		// Do we have telephony to receive calls in case of problems?
		boolean hasTelephony = hasTelephony();
		if ((! hasTelephony) && (type == 1)) {
    		Toast.makeText(this, 
    			R.string.unable_to_set_ringtone_on_wifi,
    			Toast.LENGTH_LONG).show();
			return;
		}
		// Launch the service to download and set the Ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

    /**
     * The same listener gets both buttons and tells them apart by its button argument;
     * cancelListener covers the back key and taps outside.
     */
    private void showConfirmDialog(String message, 
        	DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this); 
       	builder.setMessage(message) 
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending request first so the asynchronous paths can read it. If the permission
     * is missing, a rationale dialog comes before the system request when the platform advises
     * one. If it is already granted, the alert id is mapped 1→1, 2→2, 3→4, setAsSound runs at once
     * and the pending state clears.
     */
    private void requestStoragePermission(int alertId, int track)
    {
		// Permission check must be done at runtime
    	pendingRequestCode = alertId;
    	pendingTrackIndex = track;
    	if (ContextCompat.checkSelfPermission(this,
    				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		// Without explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			// Yes, offer to explain
    			showConfirmDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener() {
            	    	public void onClick(DialogInterface dialog, int button) {
            	    		switch (button) {
        	    				case DialogInterface.BUTTON_POSITIVE: {
        	    					// Uses pendingRequestCode as the request code, so
        	    					// onRequestPermissionsResult maps it the same way as the
        	    					// request sent without a rationale.
        	    					ActivityCompat.requestPermissions(Audio179529.this, 
        	    						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
        	    		    		break;
        	    				}
        	    				case DialogInterface.BUTTON_NEGATIVE:
        	    				default: {
        		    	    		pendingRequestCode = -1;
        		    				pendingTrackIndex = -1;
        	    		    		break;
        	    				}
            	    		}
            	    	}
            		},
            	    new DialogInterface.OnCancelListener() {
    	    	    	public void onCancel(DialogInterface dialog) {
    	    	    		pendingRequestCode = -1;
    	    				pendingTrackIndex = -1;
    	    	    	}
    	    		});
    		}
    		else {
				// No, try without explanation
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alertId);
    		}
    	}
    	else {
    		switch (alertId) {
    			case 1: {
    		    	setAsSound(track, 1);
    		    	break;
    			}
	    		case 2: {
	    			setAsSound(track, 2);
	    	    	break;
    			}
	    		case 3: {
	    			setAsSound(track, 4);
	    	    	break;
    			}
    		}
	    	pendingRequestCode = -1;
			pendingTrackIndex = -1;
    	}
    }
    
    /**
     * Opens this package's write-settings screen with request code 50, and onActivityResult
     * resumes from there. Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int button) {
    	    		switch (button) {
	    				case DialogInterface.BUTTON_POSITIVE: {
    						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
    						intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
    						startActivityForResult(intent, 50);
    						break;
    			    	}
    					case DialogInterface.BUTTON_NEGATIVE:
						default: {
	    		    		pendingRequestCode = -1;
	    		    		pendingTrackIndex = -1;
    		    			break;
    					}
    	    		}
    	    	}
    		},
    		new DialogInterface.OnCancelListener() {
    	    	public void onCancel(DialogInterface dialog) {
    	    		pendingRequestCode = -1;
    	    		pendingTrackIndex = -1;
    	    	}
    		});
    }
    
    /**
     * Maps the sound-type values 1, 2 and 4 to their string names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
    	int id = 0;
    	switch (type) {
    		case 1: {
    			id = R.string.ringtone;
    			break;
    		}
    		case 2: {
    			id = R.string.notification_sound;
    			break;
    		}
    		case 4: {
    			id = R.string.alarm_sound;
    			break;
    		}
    		default: {
        		throw new IllegalArgumentException("Invalid type: " + type);
    		}
    	}
        return getString(id);
    }
    
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service plays this list; play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(enablePlay ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(enablePlay ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Formats the title followed by album, artist and year in parentheses, using only the parts
	 * present, separated by commas. It then appends a space and the URI when hasUrl is true. For
	 * example, title "T", artist "A", year "Y" and no album give "T (A, Y)". Without a title only
	 * the URI, or nothing, is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String shareStr = "";
	    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
	    	String album = audioItem.album;
	    	String artist = audioItem.artist;
	    	String year = audioItem.year;
	        boolean hasAlbum = album != null && album.length() > 0;
	        boolean hasArtist = artist != null && artist.length() > 0;
	        boolean hasYear = year != null && year.length() > 0;
	        if (hasAlbum || hasArtist || hasYear) {
	        	shareStr = audioItem.title + " (";
	        	if (hasAlbum) {
	        		shareStr += album;
	        		if (hasArtist) {
	        			shareStr += ", " + artist;
	        		}
	        		if (hasYear) {
	        			shareStr += ", " + year;
	        		}
	        	}
	        	else if (hasArtist) {
	        		shareStr += artist;
	        		if (hasYear) {
	        			shareStr += ", " + year;
	        		}
	        	}
	        	else {
	        		if (hasYear) {
	        			shareStr += year;
	        		}
	        	}
	        	shareStr += ")";
	        }
	        else {
	        	shareStr = audioItem.title;
	        }
	        if (audioItem.hasUrl()) {
	        	if (shareStr.length() > 0) {
	        		shareStr += " ";
	        	}
            	shareStr += audioItem.uri;
	        }
	    }
	    else {
            String url = (audioItem != null) ? audioItem.uri : null;
            if (url != null && url.length() > 0) {
            	shareStr = audioItem.uri;
            }
	    }
	    return getString(R.string.listening_to, shareStr);
	}
	
    /**
     * Runs off the UI thread and reconciles each track's cache record with the files on disk and
     * with playback. A file counts as present only when caching is enabled. A cached flag without
     * a file is cleared; a DOWNLOADED record gains the flag when its file exists and drops to NONE
     * otherwise. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	/**
    	 * The activity whose playlist, services and list the task reads. doInBackground
    	 * dereferences it, so it must be set before execute.
    	 */
    	Audio179529 owner;
    	
        @Override protected Object doInBackground(Object[] args)
        {
        	boolean updated = false;
        	Playlist tracks = owner.playlist;
			if (tracks != null && owner.cacheService != null) {
				boolean keepFiles = CachePolicy.isCacheEnabled();
				boolean addToQueue = CachePolicy.isAutoDownloadEnabled();
	            if (owner.audioService != null) {
		            boolean playing = tracks.isSamePlaylist(owner.audioService.getPlaylist());
					// When this list is not the one playing, AudioItem.empty() is compared instead
					// of the service's current item.
					AudioItem playItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
	            	int size = tracks.size();
	            	// isCancelled is checked on each step, so cancel(true) from onStop ends the
	            	// walk between tracks.
	            	for (int i = 0; i < size && ! isCancelled(); i++) {
	            		AudioItem track = tracks.getItem(i);
	            		if (track == null) {
	            			continue;
	            		}
	            		String url = track.uri;
	    				boolean isPlaying = track.matches(playItem);
	                    if (owner.cacheService.isDownloaded(url)) {
			            	CacheItem cacheItem = owner.cacheService.getCacheItem(url);
			            	if (cacheItem.cached) {
			            	    boolean exists = keepFiles && owner.cacheService != null
			            	    	&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			            	    	&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
			                    if (! exists) {
			                    	owner.cacheService.setItemFlag(url, false);
			                    	updated = true;
			                    }
			            	}
			            	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                    boolean exists = keepFiles && owner.cacheService != null
			                    	&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			                    	&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
			                    if (exists) {
			                    	owner.cacheService.setItemFlag(url, true);
			                    }
			                    else {
			                    	owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
			                    }
			                    updated = true;
			            	}
			            	CacheItem.CacheState state = cacheItem.state;
	                        // With auto-download on, queued downloadable non-stream tracks start
	                        // downloading. PLAYING or STREAMING records of any track that is not
	                        // the one being played are set to STOPPED.
	                        if (addToQueue && state == CacheItem.CacheState.QUEUED) {
	                            if (track.isDownloadable() && ! track.type.isLiveStream()) {
	                            	owner.cacheService.downloadFile(track.uri);
	                            }
	                        }
	                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	                        	&& (! playing || ! isPlaying)) {
	                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
	                            updated = true;
	                        }
	                    }
	                    // The track being played gets STREAMING or PLAYING while sound runs and
	                    // PAUSED while paused.
	                    if (playing && isPlaying) {
	                        CacheItem.CacheState state;
	                        if (owner.audioService.isPlaying()) {
	                        	state = owner.audioService.isStreaming()
	                        		? CacheItem.CacheState.STREAMING
	                            	: CacheItem.CacheState.PLAYING;
	                        }
	                        else {
	                        	// A stopped player leaves the record as it is; continue skips the
	                        	// status write.
	                        	if (! owner.audioService.isPaused()) {
	                        		continue;
	                        	}
	                        	state = CacheItem.CacheState.PAUSED;
	                        }
	                        owner.cacheService.setItemStatus(url, state);
	                        updated = true;
	                    }
	                }
	            }
	            else {
	            	// Without a service only the file checks run, and no playback state is
	            	// written.
	            	int size = tracks.size();
	            	for (int i = 0; i < size && ! isCancelled(); i++) {
	            		AudioItem track = tracks.getItem(i);
	            		if (track == null) {
	            			continue;
	            		}
	            		String url = track.uri;
	                    if (owner.cacheService.isDownloaded(url)) {
			            	CacheItem cacheItem = owner.cacheService.getCacheItem(url);
			            	if (cacheItem.cached) {
			            	    boolean exists = keepFiles && owner.cacheService != null
			                    	&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			            	    	&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
			                    if (! exists) {
			                    	owner.cacheService.setItemFlag(url, false);
			                    	updated = true;
			                    }
			                }
			                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                    boolean exists = keepFiles && owner.cacheService != null
			                    	&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			                    	&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
			                    if (exists) {
			                    	owner.cacheService.setItemFlag(url, true);
			                    }
			                    else {
			                    	owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
			                    }
			                    updated = true;
			                }
	                    }
	                }
	            }
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
	        // The flag is boxed for the untyped AsyncTask result, and onPostExecute unboxes it.
	        return new Boolean(updated);
        }
        
        @Override protected void onCancelled() {
        }
        
        /**
         * Skips the redraw after cancellation or when nothing changed.
         */
        @Override protected void onPostExecute(Object result)
        {
        	boolean updated = ((Boolean)result).booleanValue();
        	if (! isCancelled() && updated && owner.recyclerView != null) {
        		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }
    }
    
}
