/*
 * Runs an audio player screen. It gets a Playlist and shows it in a RecyclerView through
 * PlaylistAdapter. It controls playback by sending action intents to a bound AudioService, and it
 * reads that service's state back into the seek bar, time labels, title and play/pause buttons.
 * Saved and expanded playlists come from Audio179551_PlaylistManager, which is started with LOAD,
 * SAVE and EXPAND intents and answers with local broadcasts. A bound AudioCacheService holds
 * per-track download state, which a background task reconciles and the context menu uses. onStart
 * binds both services and registers three local receivers, and onStop undoes all of that, so
 * broadcasts reach this screen only between those two calls.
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

/**
 * The activity is its own click listener for every control button. It is also the adapter's
 * context-menu and item-click listener, so a tap on a PlaylistAdapter row arrives in onItemClick
 * and a long press arrives in onCreateItemContextMenu. All of these callbacks share the playlist,
 * audioService and audioCacheService fields.
 */
public class Audio179551 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event". It needs no state, which
     * is why it is static.
     */
    private static String logPlayEvent() {
        return ( "Audio" ).toLowerCase() + "_event";
    }

    private static boolean firstRun = true;

    /**
     * Static, so one instance is shared by every instance of this activity. shouldShowAds asks it
     * about the key "none" for this activity.
     */
    private static ActivityHelper helper = new ActivityHelper();

    // UI
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when cacheServiceConnection connects, and cleared when it disconnects or in onStop.
     * onStart binds the cache service only while this is false, which keeps a started activity
     * from binding twice.
     */
    private boolean cacheConnected;
    /**
     * Direct reference to the in-process cache service, taken from its binder. It is null until
     * the first connection. Each use in this class either checks it or falls back to starting the
     * cache service with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheServiceRef;
    /**
     * Taken from the binder in audioServiceConnection. onStop clears serviceBound but leaves this
     * reference in place, so a non-null value does not by itself mean the service is bound right
     * now.
     */
    private AudioService audioService;
    private boolean serviceBound = false;                   // Is the audio service bound?
    private boolean serviceBinding = false;                 // Is the audio service being bound?
    /**
     * Looked up in onCreate. playTrack, refreshControls, onClick and the receivers use it without
     * a null check, so all of them depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Flag to indicate that refresh progress should be displayed when available.
    // Need to track because onCreateOptionsMenu may be called after menu item is needed.
    private boolean startProgressWhenReady;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. A loaded or expanded playlist from the manager replaces it
     * as a whole object. When the service already holds the same playlist, it is swapped for the
     * service's copy, so any reference to the old object stops tracking later changes.
     */
    private Playlist playlist;
    /**
     * Starts at -1. It is read only to label share text through TrackLabels when no other subject
     * could be built.
     */
    int selectedIndex = -1;

    /**
     * Obtained first thing in onCreate. onStart and onStop use it to register and unregister the
     * three receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Context menu helpers
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this carries one sound request across the write-settings
     * screen and the permission dialogs: code 1, 2 or 3 plus the list position. A value of -1 in
     * either field means no request is pending.
     */
    private int pendingIndex = -1;
    /**
     * Group ids handled by the nested switch in onContextItemSelected. They lie in 11 to 19, apart
     * from groups 1 to 6, which onCreateItemContextMenu adds itself, so the two ranges never
     * collide.
     */
    private static final int MENU_ITEM_GROUP_PLAY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY_FROM_BEGINNING = 14;
    private static final int MENU_ITEM_GROUP_PLAY_FROM_LAST_POSITION = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_RESTART = 18;
    private static final int MENU_ITEM_GROUP_DELETE = 19;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * OR-ing the two literals gives 0xDFFFFFFF. applyThemeColor overwrites this when it is given a
     * color, or when the toolbar_theme attribute resolves to a style, so the initial value
     * survives only if neither applies.
     */
    private int primaryColor = 0xDF000000 | 0x1FFFFFFF;
    /**
     * Set only when applyColors receives a top text color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int musicControlsColor;
    /**
     * Starts with the same value as primaryColor. applyThemeColor first copies primaryColor into
     * it and then derives it from the toolbar style when one resolves. The shuffle and repeat
     * indicators use this color while their mode is off.
     */
    private int secondaryColor = 0xDF000000 | 0x1FFFFFFF;

    /**
     * These flags control both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these defaults, the menu offers only share and, for
     * a valid item, track info.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the action bar. When false, it
     * removes the share item from the menu.
     */
    private boolean showShareItem = true;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. It
     * chooses between loading a saved playlist and building one directly, and it enables the save
     * in onStop and the reload in onRestart. It is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once a playlist and the service are both present. refreshAdapter
     * or onServiceConnected, whichever sees both first, plays it and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is used once and then reset to -1, so a later refresh or reconnect does not start the
     * track again.
     */
    private int autoPlayTrack = -1;

    /**
     * Visibility phase of the current-time label during blinking. The blink runnable flips it on
     * each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. showTrackInfo and the track info error paths route
     * UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Background cache scan. onStop cancels it and drops the reference, so a scan never outlives
     * the started state.
     */
    private PlaylistInfoTask playlistInfoTask;
    /**
     * Display rotation read in onCreate. It stays -1 if no default display is returned.
     */
    private int rotation = -1;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    private View trackInfoView;

    // Last stream URL whose metadata request failed.
    // No new request is made for it.
    volatile String lastBadHtml;

    /**
     * Item whose info is being looked up. It is set before showDialog(3), saved as a parcelable so
     * a recreated activity knows a lookup was under way, and cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup. The progress dialog's cancel listener cancels it and, only
     * while this is non-null, also removes the dialog.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Text for the track info dialog. setTrackInfo fills these fields, onPrepareDialog binds them
     * to views, and they are kept in the saved state. An empty or null field hides its row in the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description. onSaveInstanceState captures it from the live dialog and
     * onPrepareDialog reapplies it, and each newly shown dialog resets it to 0.
     */
    int trackInfoScroll;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString( R.string.Audio179551_activity_title );
    }

    @Override
    protected final boolean shouldShowAds() {
        // The result comes entirely from the shared helper, queried with the key "none" for this
        // activity.
        return helper.isEnabled( this, "none" );
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the music_controls stub, the recycler and the content ad
        // container, because onCreate looks up each of them by id.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final void applyColors( final int topTextColor, final int navigateTextColor ) {
        // -1 means no top color was supplied, so the control bar background is left unchanged.
        if ( topTextColor != -1 ) {
            musicControlsColor = topTextColor;

            // After onCreate inflates the stub with an inflated id of -1, this id finds the
            // controls root only if the music_controls layout gives its own root that id.
            LinearLayout musicControlsLayout =
                ( LinearLayout ) findViewById( R.id.music_controls );
            if ( musicControlsLayout != null )
                musicControlsLayout.setBackgroundColor( musicControlsColor );
        }

        // Runs in every case. A navigateTextColor of -1 makes applyThemeColor fall back to the
        // toolbar theme color.
        applyThemeColor( navigateTextColor );
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Must happen before onStart, which registers the three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        // Set the activity title on the top bar.
        // The parameter must be a string resource defined in the strings.xml resource file.
        setActivityTitle( R.string.Audio179551_activity_title );

        // Inflate the music controls layout.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        // The stub is absent if the layout has no music_controls entry. In that case the controls
        // below are looked up directly and may all be null.
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // -1 equals View.NO_ID, which tells ViewStub not to assign a new id, so the inflated
            // root keeps the id from its own layout.
            stub.setInflatedId( - 1 );
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // The null checks let updatePlayPauseButtons look these buttons up later if they are
        // missing now. Each button registers this activity as its listener, and onClick tells them
        // apart by view id.
        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );

        if ( playButton != null )
            playButton.setOnClickListener( this );

        // Pause button
        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );

        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        final ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        final ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        final ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        final ImageButton repeatButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // The layout must provide this view. The next lines and playTrack use it without checking
        // for null.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on the frequent notifyDataSetChanged calls in this class.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Track info is shown or being fetched.
        boolean trackInfoPending;
        // Restores the values written by onSaveInstanceState. Each key read here must match the
        // key written there, or the value silently comes back as null, false or 0.
        if ( savedInstanceState != null ) {
            // trackInfoPending starts as whether the info dialog was showing. It also becomes true
            // when a lookup item was saved, so either case later forces a zero max age on the
            // playlist load.
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // The lookup item is put in the bundle only while it is non-null, so here null means
            // no lookup was in progress.
            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( pendingTrackInfoItem != null )
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScroll = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            // Reapplies the saved title through setTrackTitle, which writes the same text back
            // into statusText and into the view if it exists.
            if ( statusText != null )
                setTrackTitle( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            trackInfoPending = false;

        // Intent may contain parameters.
        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the extra is absent, which leaves autoplay of a particular track off.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", - 1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared on every creation, so only autoPlayTrack can carry a playback request from the
        // launching intent.
        pendingAutoPlay = false;

        // When no manager work is running, the activity chooses how to get its playlist: an
        // expandable list is loaded from its saved file, and a fixed list is built right away from
        // the resource arrays.
        if ( ! Audio179551_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // No saved playlist.
            playlistExpandable =
                Playlist.isExpandable( this,
                    R.array.Audio179551_track_types, R.array.Audio179551_track_files );

            // Setting needRefreshAction makes onCreateOptionsMenu keep the refresh item, so only
            // expandable lists get one.
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the info dialog was showing or
                // a lookup was pending, zero is passed instead.
                long maxAge = showingTrackInfo || trackInfoPending
                    ? 0
                    : 86400000L;
                loadPlaylist( maxAge );
            }
            else {
                // New playlist built from the resource arrays.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander( this );
                // expandPlaylist sets the same path, source, modes and class name, so both routes
                // build playlists with matching settings.
                expander.path = "Audio179551/playlist_638277_531164_179551";
                Playlist.PlaylistExpander xmlExpander =
                    expander.fromResources(
                        this,
                        R.array.Audio179551_track_files,
                        R.array.Audio179551_track_titles,
                        R.array.Audio179551_track_descriptions,
                        R.array.Audio179551_track_types );
                // The modes come from the stored preferences, so a rebuilt list starts in the
                // shuffle and repeat state the user last chose.
                xmlExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                xmlExpander.shuffleMode = getShuffleMode();
                xmlExpander.repeatMode = getRepeatMode();
                xmlExpander.className = getClass().getName();
                // build() returns the playlist directly, so refreshAdapter can show it without
                // waiting for a manager broadcast.
                playlist = xmlExpander.build();

                refreshAdapter();
            }
        }
        else {
            // A manager is already loading or expanding, and its broadcast will deliver the
            // playlist. Only a fresh start needs playlistExpandable recomputed, because a
            // recreated activity restored it above.
            if ( savedInstanceState == null ) {
                playlistExpandable =
                    Playlist.isExpandable( this,
                        R.array.Audio179551_track_types, R.array.Audio179551_track_files );

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress now, or defers it through startProgressWhenReady if the
            // options menu has not been built yet.
            if ( Audio179551_PlaylistManager.isExpanding( this ))
                showRefreshAction();
        }

        // Listen to media volume keys.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Loads the content ad into its container here; loadAds later repeats the same call after
        // the base class reloads its own ads.
        final LinearLayout contentAdLayout =
            ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdLoader.loadAd( this, contentAdLayout, AdConfig.AdPlacement.CONTENT );


        // Remember the display rotation.
        Display display = (( WindowManager ) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        // getDefaultDisplay can return null, and in that case rotation keeps its initial -1.
        if ( display != null )
            rotation = display.getRotation();

        // Passing -1 makes applyThemeColor take the colors from the toolbar theme, so the controls
        // inflated above are tinted before the first draw.
        applyThemeColor( - 1 );
    }

    // Updates cache states of the playlist items in the background.
    final class PlaylistInfoTask extends AsyncTask {

        /**
         * Walks every playlist item and brings its cache record in line with the files on disk
         * and, when a service exists, with what that service is playing. It runs off the main
         * thread and checks isCancelled on each iteration, so the cancel in onStop stops the walk
         * early.
         */
        @Override
        protected final Object doInBackground( final Object[] params ) {

            boolean updated = false;
            // Without both a playlist and the cache service there is nothing to reconcile, so the
            // task reports that nothing changed.
            if ( playlist == null || audioCacheService == null )
                return new Boolean( updated );

            // Both policies are read once per run, so a policy change during the walk takes effect
            // only on the next scan.
            boolean autoCache = CachePolicy.isCacheEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

            // With a service, cache states are also matched against playback. The else branch only
            // fixes the cached flag and the DOWNLOADED state.
            if ( audioService != null ) {
                // When the service is on another playlist, currentItem is AudioItem.empty(). The
                // same-item block below is skipped in that case anyway, because currentPlaylist is
                // false.
                boolean currentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                AudioItem currentItem = currentPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();

                int n = playlist.size();
                for ( int i = 0; i < n && ! isCancelled(); i ++ ) {
                    AudioItem item = playlist.getItem( i );
                    // Null entries are skipped, so a sparse playlist does not stop the scan.
                    if ( item == null )
                        continue;

                    final String itemId = item.uri;
                    boolean same = item.matches( currentItem );

                    boolean downloaded = audioCacheService.isDownloaded( itemId );

                    if ( downloaded ) {
                        CacheItem cacheItem = audioCacheService.getCacheItem( itemId );

                        // A cached item keeps its flag only when auto-caching is on and its file
                        // still exists. For example, with auto-cache off and the file present, the
                        // flag is cleared and updated becomes true.
                        if ( cacheItem.cached ) {
                            if ( ! ( autoCache && isCachedFile( cacheItem.fileName )) ) {
                                audioCacheService.setItemFlag( itemId, false );
                                updated = true;
                            }
                        }
                        else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                            // A downloaded item without the flag becomes cached when auto-caching
                            // is on and the file exists; otherwise its state drops back to NONE.
                            // Either outcome needs a redraw.
                            if ( autoCache && isCachedFile( cacheItem.fileName )) {
                                audioCacheService.setItemFlag( itemId, true );
                            }
                            else {
                                audioCacheService.setItemStatus( itemId, CacheItem.CacheState.NONE );
                            }
                            updated = true;
                        }

                        // state comes from the cacheItem fetched before the updates above.
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued items are restarted only under auto-download, and only when they
                        // are downloadable and not live streams. A queued live stream stays
                        // queued.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED ) {
                            // Restart queued item.
                            if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                audioCacheService.downloadFile( item.uri );
                            }
                        }
                        else if (( state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING ) && (
                                ! currentPlaylist || ! same )) {
                            // A row still marked PLAYING or STREAMING is marked STOPPED unless it
                            // is the service's current item on this playlist.
                            audioCacheService.setItemStatus( itemId, CacheItem.CacheState.STOPPED );
                            updated = true;
                        }
                    }

                    if ( currentPlaylist && same ) {
                        // Same item.
                        CacheItem.CacheState state = null;
                        // The current item's status comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise. This runs
                        // whether or not the item was downloaded.
                        if ( audioService.isPlaying() ) {
                            state = audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                        }
                        else if ( audioService.isPaused() ) {
                            state = CacheItem.CacheState.PAUSED;
                        }

                        if ( state != null ) {
                            audioCacheService.setItemStatus( itemId, state );
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Service is gone.
                int n = playlist.size();
                // Same flag reconciliation as above. continue skips the updated flag when nothing
                // changed: either a cached item whose file is still there under auto-cache, or an
                // item in any state other than cached or DOWNLOADED.
                for ( int i = 0; i < n && ! isCancelled(); i ++ ) {
                    AudioItem item = playlist.getItem( i );

                    if ( item == null )
                        continue;

                    final String itemId = item.uri;

                    if ( audioCacheService.isDownloaded( itemId )) {
                        CacheItem cacheItem = audioCacheService.getCacheItem( itemId );

                        if ( cacheItem.cached ) {
                            if ( autoCache && isCachedFile( cacheItem.fileName ))
                                continue;

                            audioCacheService.setItemFlag( itemId, false );
                        }
                        else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                            if ( autoCache && isCachedFile( cacheItem.fileName )) {
                                audioCacheService.setItemFlag( itemId, true );
                            }
                            else {
                                audioCacheService.setItemStatus( itemId, CacheItem.CacheState.NONE );
                            }
                        }
                        else
                            continue;

                        updated = true;
                    }
                }
            }

            // The Boolean is boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean( updated );
        }

        /**
         * Runs on the main thread. It redraws the whole list only when something changed and the
         * task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute( final Object result ) {
            Boolean updated = ( Boolean ) result;
            if ( ! isCancelled() && updated && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * There is nothing to undo on cancel, because doInBackground writes only to the cache
         * service and the redraw happens only in onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * After the base class reloads its ads, this reloads the content ad in the same container that
     * onCreate used.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdLoader.loadAd( this, contentAdLayout, AdConfig.AdPlacement.CONTENT );
    }

    /**
     * Shows the current playlist, restores the saved scroll position and then carries out any
     * pending autoplay. It runs after onCreate builds a fixed playlist and after each load or
     * expand broadcast.
     */
    private void refreshAdapter() {
        if ( recyclerView == null )
            return;

        // The adapter is created once. After that it only receives the new playlist, so the same
        // adapter object keeps its three listener references.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                R.layout.audio_list_row_audio179551 ));
        }
        else {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // listIndex is written by saveListPosition on pause and before a refresh. The default 0
        // scrolls to the top on first use.
        SharedPreferences settings = getPreferences( MODE_PRIVATE );
        if ( settings != null ) {
            int listIndex = settings.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        if ( playlist != null && audioService != null ) {
            // Autoplay needs both the playlist and the service. If either is missing, the flags
            // stay set for onServiceConnected to use.
            if ( autoPlayTrack >= 0 ) {
                boolean sameTrack = playlist.isSamePlaylist( audioService.getPlaylist() );

                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist is left alone. For example,
                // paused with sameTrack false means playTrack runs.
                if ( audioService.isStopped() || audioService.isPaused() && ! sameTrack )
                    // Auto play correct track.
                    playTrack( autoPlayTrack );

                // Reset even when nothing was played, so the request is used at most once.
                autoPlayTrack = - 1;
                pendingAutoPlay = false;
            }
            else if ( pendingAutoPlay ) {
                boolean sameTrack = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() || audioService.isPaused() && ! sameTrack )
                    // Auto play correct track.
                    playTrack( 0 );

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Starts the manager with LOAD for the fixed file name and the given max age. The answer
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR through playlistManagerReceiver, so
     * that receiver must be registered for the result to reach this screen.
     */
    private void loadPlaylist( final long maxAgeMillisecs ) {
        // Load the saved playlist in a background thread.
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.LOAD",
            null, this,
            Audio179551_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179551_playlist.json" );

        // Set maximum age of loaded playlist to refresh. Zero means no max age.
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );

        // startService returns right away; the load itself runs in the manager service.
        startService( intent );
    }

    /**
     * Publishes the playlist through the manager's static current playlist before starting SAVE,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save the current playlist in a background thread.
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.SAVE",
            null, this,
            Audio179551_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179551_playlist.json" );

        Audio179551_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Seeds the manager with a playlist built from the same settings as in onCreate. It then asks
     * the manager to expand that list from the four track resource arrays and save the result.
     * PLAYLIST_EXPANDED or ERROR comes back through playlistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand the playlist in a background thread.
        Intent intent = new Intent(
            "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio179551_PlaylistManager.class );

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander( this );
        expander.path = "Audio179551/playlist_638277_531164_179551";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The seed must be in place before startService, so the manager finds it when it handles
        // EXPAND.
        Audio179551_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179551_track_files );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio179551_track_titles );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio179551_track_descriptions );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio179551_track_types );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179551_playlist.json" );
        intent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // Shows progress at once, or once the menu exists. stopProgressUpdates hides it when
        // expansion finishes or fails.
        showRefreshAction();
    }

    /**
     * Progress is shown by expanding the refresh item's action view. If the menu has not been
     * built yet, startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needProgress = true;
        if ( refreshMenuItem != null ) {
            // Action is visible.
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            needProgress = false;
        }

        startProgressWhenReady = needProgress;
    }

    /**
     * Reapplies both indicators from the stored modes. It is called after the service connects and
     * after a new playlist is installed.
     */
    private void refreshModeIcons() {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    /**
     * Reads the mode stored by setShuffleMode and defaults to SEQUENTIAL. valueOf either returns a
     * constant or throws for an unknown name, so the fallbacks below run only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            String modeName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf( modeName );
        }

        // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, keyed on REPEAT_MODE with OFF as the default. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            String modeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf( modeName );
        }

        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A named preferences file shared by every instance of this activity. saveListPosition uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
            "com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE );
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary color and OFF uses the secondary color. ONE_TRACK
     * also switches to the repeat-one drawable, and the other modes restore the plain repeat
     * drawable.
     */
    private void updateRepeatIcon( final Playlist.RepeatMode mode ) {
        ImageView repeatIndicatorButton = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeatIndicatorButton != null ) {
            int modeColor = secondaryColor;

            switch ( mode ) {
                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatIndicatorButton.setColorFilter( ThemeUtils.resolveColor( this,
                            R.attr.colorPrimary ));
                    modeColor = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    modeColor = primaryColor;
                    break;

                case OFF:
                default:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    break;
            }

            // Applied last for every mode, so the icon always ends up tinted with modeColor.
            repeatIndicatorButton.setColorFilter( modeColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color. SEQUENTIAL sets the
     * shuffle drawable and the secondary color, so turning shuffle off restores both the icon and
     * its tint.
     */
    private void updateShuffleIcon( final Playlist.ShuffleMode mode ) {
        ImageButton shuffleIndicatorButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicatorButton != null ) {
            switch ( mode ) {
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicatorButton.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    shuffleIndicatorButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * True only when a service reference and a playlist both exist and isSamePlaylist holds for
     * the service's playlist. It gates the controls and filters out broadcasts about other
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Resets the bar to the start and the label to 0:00, and looks the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if ( seekBar == null )
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null )
            seekBar.setProgress( 0 );

        setCurrentTimeText( "0:00" );
    }

    /**
     * Looks the view up lazily and caches it. onStop does not clear this reference, so it stays
     * cached across stops.
     */
    private void setCurrentTimeText( final String timeText ) {
        if ( currentTimeView == null )
            currentTimeView = ( TextView ) findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( timeText );
    }

    private void setTotalTimeText( final String timeText ) {
        if ( totalTimeView == null )
            totalTimeView = ( TextView ) findViewById( R.id.time_total );

        if ( totalTimeView != null )
            totalTimeView.setText( timeText );
    }

    /**
     * Writes statusText even when the view is missing, so the title still reaches
     * onSaveInstanceState and the comparisons against no_track.
     */
    private void setTrackTitle( final String titleText ) {
        statusText = titleText;

        if ( trackTitleView == null )
            trackTitleView = ( TextView ) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( titleText );
    }

    // Brings the player controls in line with the audio service state.
    private void refreshControls() {
        // The seek bar is looked up on every call because onStop clears it. Without a seek bar in
        // the layout, none of the controls are updated.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar == null )
            return;

        // When this playlist is not the one playing, every control returns to idle: a disabled
        // seek bar, zero times, the no_track title and the play button, followed by a full list
        // redraw.
        if ( audioService == null || ! isPlayingThisPlaylist() ) {
            // Not playing a track from this playlist.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ));
            showBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled( true );

        // Controls should be displayed appropriately for current state.
        if ( audioService.hasTrack() ) {
            // Initialize seekbar.
            seekBar.setMax( audioService.getDuration() );

            // Restore the track title.
            if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ))) {
                // The service's text replaces the title in three cases: the view has not been
                // looked up since onStop or playTrack cleared it, no title is known, or the title
                // still reads no_track.
                setTrackTitle( audioService.getNowPlayingText() );
            }

            // Initialize current time and seekbar.
            int currentTime = audioService.getPosition();
            String timeString = "0:00";
            // -1 from getPosition means no position is known yet. The bar is then reset and 0:00
            // shown instead of a formatted time.
            if ( currentTime != -1 ) {
                seekBar.setProgress( currentTime );
                timeString = TimeFormatter.format( currentTime );
            }
            else {
                // Reset seekbar cleanly.
                seekBar.setProgress( 0 );
            }

            setCurrentTimeText( timeString );

            // The same -1 rule applies to the duration, which also sets the seek bar maximum
            // above.
            int totalTime = audioService.getDuration();

            timeString = "0:00";
            if ( totalTime != -1 )
                timeString = TimeFormatter.format( totalTime );

            setTotalTimeText( timeString );

            // Is player still playing?
            // No need to listen for progress updates if not playing!
            if ( audioService.isPlaying() ) {
                // Starts the once-a-second progressUpdater chain. The chain posts itself again
                // only while the track plays, so a paused or stopped track needs no polling.
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
        else {
            // Play not pressed yet.
            seekBar.setProgress( 0 );
        }

        // Drag progress bar to current position in song.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

                // Ignores changes made in code, such as setProgress. A user drag seeks only when
                // this playlist is playing, but the time label follows the thumb whenever a
                // service reference exists.
                @Override
                public void onProgressChanged( final SeekBar seek, final int progress, final boolean fromUser ) {
                    if ( ! fromUser )
                        return;

                    // Skip to new position.
                    if ( audioService != null ) {
                        if ( isPlayingThisPlaylist() )
                            audioService.seekTo( progress );

                        String timeString = TimeFormatter.format( progress );
                        setCurrentTimeText( timeString );
                    }
                }

                @Override
                public void onStartTrackingTouch( final SeekBar seeker ) {
                    // NoOp
                }

                @Override
                public void onStopTrackingTouch( final SeekBar seeker ) {
                    // NoOp
                }
            });

        // Runs last so the buttons reflect isPlaying, which updatePlayPauseButtons further narrows
        // to this playlist.
        updatePlayPauseButtons( audioService.isPlaying());
    }

    // Stops blinking and shows the current time.
    private void showBlink() {
        // Needs currentTimeView to have been looked up already. Blinking may have left it
        // invisible, so it is made visible after the blinker stops.
        if ( blinkHandler != null && currentTimeView != null ) {
            blinkHandler.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Collapses the refresh action view that showRefreshAction expanded and clears any deferred
     * request, so a later onCreateOptionsMenu does not show progress again.
     */
    private void stopProgressUpdates() {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        startProgressWhenReady = false;
    }

    // Returns the user-visible name for a ringtone type.
    private String getTypeName( final int ringtoneType ) {
        // Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value
        // throws IllegalArgumentException instead of returning a name.
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );

            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
    }

    /**
     * Sets primaryColor from the given color, or from the toolbar_theme style's text color when -1
     * is passed, then derives secondaryColor and tints every control. With -1 and no style that
     * resolves, the previous primaryColor is kept.
     */
    private void applyThemeColor( int navigateTextColor ) {
        if ( navigateTextColor == - 1 ) {
            // No color supplied.
            // Get the toolbar_theme style.
            int styleResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( styleResId != 0 ) {
                navigateTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, styleResId ));
                primaryColor = navigateTextColor;
            }
        }
        else
            primaryColor = navigateTextColor;

        // Secondary color defaults to the primary color.
        secondaryColor = primaryColor;

        // Get the toolbar_theme style.
        int toolBarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        // A resolved toolbar style replaces the copied primary color with its own secondary color,
        // derived with primaryColor as input.
        if ( toolBarThemeResId != 0 ) {
            // Derive the secondary color from the toolbar style.
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext( this, toolBarThemeResId ), primaryColor );
        }

        ImageView playIndicatorButton = ( ImageView ) findViewById( R.id.play );
        if ( playIndicatorButton != null )
            playIndicatorButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        // Color the pause button to match the play button.
        ImageView pauseIndicatorButton = ( ImageView ) findViewById( R.id.pause );
        if ( pauseIndicatorButton != null )
            pauseIndicatorButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        // Color the track title to match the play button.
        TextView titleTextView = ( TextView ) findViewById( R.id.track_title );
        if ( titleTextView != null )
            titleTextView.setTextColor( primaryColor );

        // Color the current play time to match the play button.
        TextView timeTextView = ( TextView ) findViewById( R.id.time_current );
        if ( timeTextView != null )
            timeTextView.setTextColor( primaryColor );

        ImageView prevIndicatorButton = ( ImageView ) findViewById( R.id.prev );
        if ( prevIndicatorButton != null )
            prevIndicatorButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        ImageView nextIndicatorButton = ( ImageView ) findViewById( R.id.next );
        if ( nextIndicatorButton != null )
            nextIndicatorButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        // Both indicators start out in the secondary color. refreshModeIcons later retints
        // whichever mode is active with the primary color.
        ImageView shuffleIndicatorButton = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicatorButton != null )
            shuffleIndicatorButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        ImageView repeatIndicatorButton = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeatIndicatorButton != null )
            repeatIndicatorButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        TextView totalTimeTextView = ( TextView ) findViewById( R.id.time_total );
        if ( totalTimeTextView != null )
            totalTimeTextView.setTextColor( primaryColor );
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the background scan, unbinds both
     * services, unregisters the receivers and drops view references. The receiver fields are set
     * to null, so the next onStart registers fresh receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager already reports saving or expanding.
        if ( playlistExpandable && ! Audio179551_PlaylistManager.isSavingOrExpanding( this )) {
            // Save current playlist.
            savePlaylist();
        }

        if ( playlistInfoTask != null ) {
            playlistInfoTask.cancel( true );
            playlistInfoTask = null;
        }

        // Disconnect service if necessary.
        if ( serviceBound ) {
            // serviceBinding is cleared as well, so the next onStart binds again even if this bind
            // never reached onServiceConnected.
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheConnected ) {
            unbindService( cacheServiceConnection );
            cacheConnected = false;
        }

        // Unregister broadcast receiver
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // UI
        trackTitleView = null;
        // Clearing these makes refreshControls and setTrackTitle look the views up again after the
        // next start.
        seekBar = null;
        if ( blinkHandler != null ) {
            blinkHandler.stop();
        }
        stopProgressUpdates();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if
     * that is not already done. It then draws the controls with whatever service reference is
     * held, and onServiceConnected redraws them once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );

        // Connect audio service if need be.
        if ( ! serviceBound && ! serviceBinding ) {
            // Marks a bind in progress, so a repeated onStart does not bind a second time before
            // onServiceConnected sets serviceBound.
            serviceBinding = true;

            Intent intent = new Intent(
                "com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class );

            intent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );

            bindService( intent, audioServiceConnection,
                BIND_AUTO_CREATE );
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if ( ! cacheConnected ) {
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, BIND_AUTO_CREATE );
        }

        // Lists every service broadcast that AudioServiceReceiver handles. An action left out of
        // this filter would never reach it.
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter( "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if ( setRingtoneReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter( "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        // Every manager answer, including SAVED and ERROR, goes to one receiver that switches on
        // the action.
        if ( playlistManagerReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Draws the controls from the last known state, so the screen is consistent before the
        // service connection arrives.
        refreshControls();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id, so
     * onContextItemSelected can find the track. The group id selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemId ) {
        if ( playlist != null && playlist.isValidIndex( itemId )) {
            // Inflate the context menu
            AudioItem item = playlist.getItem( itemId );
            // A missing item still gets the generic header, but no info entry.
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, itemId, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // Ringtone is offered only on devices with a phone type, or when no TelephonyManager
            // is returned.
            if ( allowRingtone && isPhoneSupported() )
                menu.add( 1, itemId, 0, R.string.audio_context_menu_ringtone );

            if ( allowNotificationSound )
                menu.add( 2, itemId, 0, R.string.audio_context_menu_notification_sound );

            if ( allowAlarmSound )
                menu.add( 3, itemId, 0, R.string.audio_context_menu_alarm_sound );

            if ( allowShare )
                menu.add( 4, itemId, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick( final int position ) {
        if ( position < 0 )
            return;

        playTrack( position );
        logPlayEvent();
        getString( R.string.Audio179551_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio179551" );
    }

    /**
     * A null TelephonyManager counts as supported. Only an explicit PHONE_TYPE_NONE rules the
     * device out.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager =
            ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id carries the playlist index and the group id carries the action. An item id of -1
     * goes straight to the superclass. Any group other than 1, 2, 3, 4, 6 and 11 to 19 goes to the
     * superclass; a handled group returns true even when its checks fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int index = item.getItemId();
        if ( index != - 1 ) {
            Intent intent;
            int groupId = item.getGroupId();
            switch ( groupId ) {
                case 1:
                    // Write-settings access comes first, then checkStoragePermission asks for
                    // storage access and finally sets the sound. The values 1, 2 and 3 are reused
                    // as request codes, and onRequestPermissionsResult maps them back to ringtone
                    // types.
                    if ( allowRingtone ) {
                        // Set ringtone
                        if ( canWriteSettings() )
                            checkStoragePermission( 1, index );
                        else
                            requestWriteSettings( 1, index );
                        return( true );
                    }
                    break;

                case 2:
                    if ( allowNotificationSound ) {
                        // Set notification sound.
                        if ( canWriteSettings() )
                            checkStoragePermission( 2, index );
                        else
                            requestWriteSettings( 2, index );
                        return( true );
                    }
                    break;

                case 3:
                    if ( allowAlarmSound ) {
                        // Set alarm sound.
                        if ( canWriteSettings() )
                            checkStoragePermission( 3, index );
                        else
                            requestWriteSettings( 3, index );
                        return( true );
                    }
                    break;

                case 4:
                    if ( allowShare ) {
                        // intent stays null when there is no playlist or no item, so only a toast
                        // is shown and the case falls through to the shared return.
                        intent = null;

                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( index );
                            if ( audioItem != null ) {
                                String subject = describeItem( audioItem );
                                // describeItem wraps its text in listening_to, so this TrackLabels
                                // fallback applies only if that formatted string comes out empty.
                                if ( subject.length() == 0 )
                                    subject = getString( R.string.listening_to,
                                        TrackLabels.getLabel( this, selectedIndex ));

                                // Share selected item.
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, subject );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();

                        if ( intent != null ) {
                            // Launch share intent.
                            startActivity( intent );
                            return( true );
                        }
                    }
                    break;

                // Records the item and shows the progress dialog. onPrepareDialog for id 3 then
                // starts the matching lookup.
                case 6:
                    // Show track info dialog.
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null ) {
                            audioItem.type.isLiveStream();

                            // Get asset info.
                            pendingTrackInfoItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;

                // Background service events.
                default:
                    // Other group IDs.
                    switch ( groupId ) {
                        // Downloads the track first and plays it when the download completes. The
                        // play intent is wrapped in a PendingIntent for the cache service to fire,
                        // and it carries its own pending LOAD intent so the audio service can
                        // reload this playlist from its file.
                        case MENU_ITEM_GROUP_PLAY:
                            if ( playlist != null ) {
                                AudioItem audioItem = playlist.getItem( index );
                                if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {

                                    // Generate ID for next action.
                                    final int actionId = IdGenerator.next();

                                    // Generate intent to play audio service for this playlist.
                                    final Playlist pl = playlist;
                                    // The row title becomes the TITLE extra, but only when it is
                                    // non-empty.
                                    String source = audioItem.title;

                                    Intent playIntent = new Intent(
                                        "com.mivorio.dev531164.app638277.audio.action.PLAY",
                                        null, this, AudioService.class );
                                    playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index );
                                    playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );

                                    if ( pl != null )
                                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                            pl.id );

                                    // Audio service needs to know the class of the play list manager.
                                    playIntent.putExtra(
                                        "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio179551_PlaylistManager.getActionPrefix());

                                    // Null and empty titles are left out, so the service never
                                    // receives a blank TITLE extra.
                                    if ( source != null && ! source.isEmpty())
                                        // Add title.
                                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TITLE", source );

                                    // Pending intent will load the playlist.
                                    Intent loadPlaylistIntent =
                                        Audio179551_PlaylistManager.createLoadIntent(
                                            this, "Audio179551_playlist.json" );

                                    // Each PendingIntent gets a new request code from IdGenerator.
                                    // PendingIntent identity ignores extras, so reusing a code
                                    // with an equal intent would hand back an existing
                                    // PendingIntent carrying the first request's extras.
                                    playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE ));

                                    // Pending intent will run when the download completes.
                                    PendingIntent pendingIntent =
                                        PendingIntent.getService( this, actionId, playIntent, PendingIntent.FLAG_IMMUTABLE );
                                    if ( pendingIntent != null ) {
                                        // A bound cache service gets the download call directly.
                                        // Otherwise the same request goes out as a DOWNLOAD intent
                                        // whose autoplay extras carry the pending play intent.
                                        if ( audioCacheService != null ) {
                                            audioCacheService.download(
                                                audioItem.uri, false, true, pendingIntent );
                                        }
                                        else {
                                            // Cache service not bound; start it directly.
                                            intent = new Intent(
                                                "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class );
                                            intent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                                            intent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY", true );
                                            intent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                                pendingIntent );
                                            startService( intent );
                                        }
                                    }
                                    else {
                                        Toast.makeText( this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG ).show();
                                        return( true );
                                    }

                                    logPlayEvent();
                                    getString( R.string.Audio179551_activity_title );
                                    Analytics.trackEvent( "Audio", "Play", "Audio179551" );
                                    return( true );
                                }
                            }
                            break;

                        // Plays the row at once through playTrack, with no download first.
                        case MENU_ITEM_GROUP_PLAY_FROM_BEGINNING:
                        case MENU_ITEM_GROUP_PLAY_FROM_LAST_POSITION:
                            // Start playing immediately.
                            playTrack( index );

                            logPlayEvent();
                            getString( R.string.Audio179551_activity_title );
                            Analytics.trackEvent( "Audio", "Play", "Audio179551" );
                            return( true );

                        // Acts only when the service is on this playlist and this row is the
                        // playlist's current index.
                        case MENU_ITEM_GROUP_PAUSE:
                            // If the item is playing, pause.
                            boolean pauseIt = audioService != null && playlist != null &&
                                playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( index );

                            // startPosition and auto-resume are reset before the service is asked
                            // to pause.
                            if ( pauseIt ) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume( false );

                                // Generate intent.
                                intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass() );
                                startService( intent );
                                return( true );
                            }
                            break;

                        case MENU_ITEM_GROUP_STOP:
                            // If the item is playing, cancel playback.
                            boolean stopIt = audioService != null && playlist != null &&
                                playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( index );

                            // Same guard and resets as pause, but sends the stop action.
                            if ( stopIt ) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume( false );

                                // Generate intent.
                                intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass() );
                                startService( intent );
                                return( true );
                            }
                            break;

                        // Only downloadable items that are not live streams qualify. An unbound
                        // cache service is reached with a DOWNLOAD intent with AUTOPLAY false, so
                        // the track downloads without playing.
                        case MENU_ITEM_GROUP_DOWNLOAD:
                            // Download cache file.
                            if ( playlist != null ) {
                                AudioItem audioItem = playlist.getItem( index );
                                if ( audioItem != null && audioItem.isDownloadable() &&
                                    ! audioItem.type.isLiveStream() ) {

                                    if ( audioCacheService != null ) {
                                        audioCacheService.downloadFile( audioItem.uri );
                                        return( true );
                                    }

                                    // Cache service not bound; start it directly.
                                    intent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class );
                                    intent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY", false );
                                    startService( intent );
                                    return( true );
                                }
                            }
                            break;

                        // Needs the bound cache service. There is no intent fallback, so with the
                        // service unbound this entry does nothing.
                        case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                            // Cancel any download in progress.
                            if ( playlist != null && audioCacheService != null ) {
                                AudioItem audioItem = playlist.getItem( index );
                                if ( audioItem != null ) {
                                    audioCacheService.cancelDownload( audioItem.uri );
                                    return( true );
                                }
                            }

                            break;

                        // Resets the stored progress for the row to 0, and on the track the
                        // service is playing also seeks to 0. When the list cannot be redrawn, the
                        // outer method still returns true.
                        case MENU_ITEM_GROUP_RESTART:
                            // Reset the saved position to the start.
                            boolean setProgress = false;
                            if ( audioService != null && playlist != null ) {
                                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                    playlist.isCurrentIndex( index )) {
                                    // Change progress in current track.
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume( false );
                                    audioService.seekTo( 0 );

                                    if ( audioCacheService != null )
                                        audioCacheService.updateProgress(
                                            playlist.getUri( index ), 0 );

                                    setProgress = true;
                                }
                                else if ( audioCacheService != null ) {
                                    audioCacheService.updateProgress(
                                        playlist.getUri( index ), 0 );
                                    setProgress = true;
                                }

                                if ( setProgress ) {
                                    // Refresh list.
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if ( adapter != null ) {
                                        adapter.notifyDataSetChanged();
                                        return( true );
                                    }
                                }
                            }

                            break;

                        // Like download, this falls back to a DELETE intent carrying the row's uri
                        // when the cache service is not bound.
                        case MENU_ITEM_GROUP_DELETE:
                            // Delete the cached file.
                            if ( playlist != null ) {
                                AudioItem audioItem = playlist.getItem( index );
                                if ( audioItem != null ) {
                                    if ( audioCacheService != null ) {
                                        audioCacheService.deleteCachedFile( audioItem.uri );
                                        return( true );
                                    }

                                    // Cache service not bound; start it directly.
                                    intent = new Intent(
                                        "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class );
                                    intent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                                    startService( intent );
                                    return( true );
                                }
                            }

                            break;

                        default:
                            // Unknown groups are left to the superclass, which may belong to menus
                            // this activity did not build.
                            return super.onContextItemSelected( item );
                    }
                    break;
            }

            // Reached for every handled group that did not return earlier, so those events are
            // consumed even when nothing was done.
            return( true );
        }

        return super.onContextItemSelected( item );
    }

    /**
     * Check write settings permission required to set ring tones.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Older versions are treated as allowed,
        // so the flow goes straight to the storage check.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            return Settings.System.canWrite( this );
        }

        // Default
        return true;
    }

    /**
     * Ask the user to grant the write settings permission required to set ring tones.
     * @param requestCode 1 ring tone, 2 notification, 3 alarm
     * @param position the position in list
     */
    private void requestWriteSettings(
        final int requestCode, final int position ) {
        // Stored before the dialog, so onActivityResult can resume the request after the settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingIndex = position;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( final DialogInterface dialog, final int whichButton ) {
                    // OK opens the system write-settings screen for the package named in the URI,
                    // with request code 50, which onActivityResult looks for. Cancel or dismissal
                    // forgets the pending request.
                    switch ( whichButton ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.mivorio.dev531164.app638277" ));
                            startActivityForResult( intent, 50 );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = - 1;
                            pendingIndex = - 1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( final DialogInterface dialog ) {
                    pendingRequestCode = - 1;
                    pendingIndex = - 1;
                }
            });
    }

    /**
     * Check the external storage permission, then set the ring tone.
     * @param requestCode 1 ring tone, 2 notification, 3 alarm
     * @param position the position in list
     */
    private void checkStoragePermission( final int requestCode, final int position ) {
        // Stored first because the permission answer arrives later in onRequestPermissionsResult
        // with only the request code.
        pendingRequestCode = requestCode;
        pendingIndex = position;

        // Without storage permission, the code either explains first, when the system says to show
        // a rationale, or asks straight away. Both paths return, and the sound is set later from
        // onRequestPermissionsResult.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE )) {

                // Explain to the user why we need to write the permission.
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( final DialogInterface dialog, final int whichButton ) {
                            switch ( whichButton ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions( Audio179551.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = - 1;
                                    pendingIndex = - 1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( final DialogInterface dialog ) {
                            pendingRequestCode = - 1;
                            pendingIndex = - 1;
                        }
                    });
                return;
            }
            else {
                ActivityCompat.requestPermissions( this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
                return;
            }
        }

        // Permission is already held, so the sound is set now. Codes other than 1 to 3 do nothing.
        switch ( requestCode ) {
            case 1:
                setRingtoneOfType( position, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                setRingtoneOfType( position, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                setRingtoneOfType( position, RingtoneManager.TYPE_ALARM );
                break;
        }

        // Reset pending request.
        pendingRequestCode = - 1;
        pendingIndex = - 1;
    }

    // Launches a confirmation dialog.
    private void showConfirmDialog( final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener ) {
        // One listener serves both buttons and must tell them apart by the button constant. Back
        // or a touch outside the dialog goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Respond to the storage permission request.
     * @param requestCode the code that identifies the permission request
     * @param permissions the permissions being requested by this activity
     * @param grantResults the responses from the user, to allow or deny
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults ) {
        // An empty grantResults array, which the system returns when the request is interrupted,
        // counts as denied. pendingIndex, stored by checkStoragePermission, picks the track.
        boolean granted;
        switch ( requestCode ) {
            case 1:
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Reset pending request.
        pendingRequestCode = - 1;
        // Reset for every result, including codes that belong to other requests.
        pendingIndex = - 1;
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // Code 50 is the write-settings screen. The permission is read again directly instead of
        // trusting resultCode.
        if ( requestCode == 50 ) {
            // Check write settings status.
            boolean permissionGranted = canWriteSettings();

            if ( permissionGranted ) {
                // Continue the pending request.
                if ( pendingRequestCode != - 1 && pendingIndex != - 1 ) {
                    // Continues the chain only when both pending values survived, for example not
                    // cleared by a dismissed dialog.
                    checkStoragePermission( pendingRequestCode, pendingIndex );
                }
            }
            else {
                // Reset pending request.
                pendingRequestCode = - 1;
                pendingIndex = - 1;
            }
        }

        // Always forwarded, so the superclass still sees its own request codes.
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Initiate the ringtone set request.
     * Start service to copy resource to chosen audio mode.
     * @param index the index of the audio item to use as ringtone
     * @param ringtoneType notification, alarm or ring tone
     */
    private void setRingtoneOfType( final int index, final int ringtoneType ) {
        // Ensure storage is attached.
        String state = Environment.getExternalStorageState();
        // Storage must be mounted; otherwise a toast names the sound type and nothing is started.
        if ( Environment.MEDIA_MOUNTED.equals( state )) {
            if ( playlist != null ) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if ( playlist.isValidIndex( index ) )
                    audioItem = playlist.getItem( index );

                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        // Cannot set ringtone for live stream.
                        Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream, getTypeName( ringtoneType )),
                            Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds can be
                    // set on any device.
                    if ( ! isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        // Device without telephony.
                        // Cannot set ringtone.
                        Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Start service to copy asset as ringtone to external storage.
                    Intent intent =
                        new Intent( this, SetRingtoneService.class );
                    // The service receives the item, the playlist folder and the ringtone type;
                    // the result comes back on the RINGTONE_SET or ERROR broadcasts.
                    intent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM",
                        audioItem );
                    intent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this,
                getString( R.string.unable_to_set_no_external_storage, getTypeName( ringtoneType )),
                Toast.LENGTH_LONG ).show();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * during a lookup. The activity caches each one until removeDialog, so this runs once per id,
     * while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch ( id ) {
            case 2:
                // Track info dialog.
                trackInfoView =
                    LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // trackInfoView is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                builder = new android.support.v7.app.AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );
                builder.setView( trackInfoView );

                builder.setPositiveButton( android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            final DialogInterface dialog, final int whichButton ) {
                            // Clearing the flag on OK or cancel stops a recreated activity from
                            // reopening the dialog, and makes onPrepareDialog skip filling it.
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( final DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();

                return dialog;

            case 3:
                // Getting track info dialog.
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ));

                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( final DialogInterface dialog ) {

                              // Cancelling undoes only a running lookup. removeDialog discards the
                              // cached dialog, so the next showDialog(3) builds a new one and
                              // onPrepareDialog starts a new lookup.
                              if ( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog( 3 );
                              }
                            }
                        } );

                dialog = progressDialog;
                return dialog;
        }

        return super.onCreateDialog( id );
    }

    /**
     * For id 2 this fills the view from the trackInfo fields. For id 3 it starts the lookup, so
     * every show of the progress dialog begins a fresh request.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            case 2:
                // Track info dialog.
                // Set current values of track info.
                if ( ! showingTrackInfo || trackInfoView == null )
                    return;

                // The title always shows, with a fallback string when it is empty. The other
                // fields hide their heading, separator line and text when empty.
                TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    if ( trackInfoTitle == null || trackInfoTitle.length() == 0 )
                        textView.setText( getString( R.string.track_has_no_title ));
                    else
                        textView.setText( trackInfoTitle );
                }

                View labelView = trackInfoView.findViewById( R.id.artist_heading );
                View lineView = trackInfoView.findViewById( R.id.artist_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

                // Each optional field follows the same pattern: heading, line and text are shown
                // together when the value is non-empty, and all three are hidden otherwise.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( labelView != null )
                        labelView.setVisibility( View.VISIBLE );

                    if ( lineView != null )
                        lineView.setVisibility( View.VISIBLE );

                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( labelView != null )
                        labelView.setVisibility( View.GONE );

                    if ( lineView != null )
                        lineView.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );

                }

                labelView = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( labelView != null )
                        labelView.setVisibility( View.VISIBLE );

                    if ( lineView != null )
                        lineView.setVisibility( View.VISIBLE );

                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( labelView != null )
                        labelView.setVisibility( View.GONE );

                    if ( lineView != null )
                        lineView.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );

                }

                labelView = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( labelView != null )
                        labelView.setVisibility( View.VISIBLE );

                    if ( lineView != null )
                        lineView.setVisibility( View.VISIBLE );

                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( labelView != null )
                        labelView.setVisibility( View.GONE );

                    if ( lineView != null )
                        lineView.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );

                }

                labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( labelView != null )
                        labelView.setVisibility( View.VISIBLE );

                    if ( lineView != null )
                        lineView.setVisibility( View.VISIBLE );

                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( labelView != null )
                        labelView.setVisibility( View.GONE );

                    if ( lineView != null )
                        lineView.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );

                }

                labelView = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                textView =
                    ( TextView ) trackInfoView.findViewById( R.id.description_text );

                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( labelView != null )
                        labelView.setVisibility( View.VISIBLE );

                    if ( lineView != null )
                        lineView.setVisibility( View.VISIBLE );

                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after the new text has been laid out. An
                            // earlier scrollTo would be clamped to the old content height.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScroll );
                                    }
                                });
                        }
                    }
                }
                else {
                    if ( labelView != null )
                        labelView.setVisibility( View.GONE );

                    if ( lineView != null )
                        lineView.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );

                }

                break;

            case 3:
                // Getting track info dialog.
                final AudioItem item = pendingTrackInfoItem;
                // Without an item, the handler posts the toast runnable and the failure is counted
                // in analytics; no lookup starts.
                if ( item == null ) {

                    if ( handler != null ) {
                        handler.post( new Audio179551ToastRunnable( this ));
                    }

                    Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );

                }
                else {
                    // Each failed stream is requested only once. isNewTrackInfo is false for the
                    // url kept in lastBadHtml, and in that case the dialog opens at once with
                    // empty metadata.
                    if ( item.type.isLiveStream() ) {
                        // Get Shoutcast metadata for a live stream.
                        boolean canAttemptRequest = isNewTrackInfo( item.uri );
                        if ( ! canAttemptRequest ) {
                            // Metadata request failed before.
                            // Don't try another request.
                            showTrackInfo( item, TrackMetadata2.empty());
                        }
                        else {
                            pendingTrackInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask( new Audio179551ItemListener( this, item ));
                            trackInfoTask = metadataTask;
                            metadataTask.execute( new String[]{ item.uri });
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        // The asset path is the playlist folder joined to the uri with '/', or the
                        // bare uri when there is no folder. For example, folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3".
                        if ( item.isAsset() ) {
                            // Extract file data from asset.
                            AssetInfoTask assetInfoTask = new AssetInfoTask( new Audio179551MetadataListener( this, item ));
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String audioDir = playlist != null ? playlist.folder : null;
                                String assetPath = audioDir == null || "".equals( audioDir )
                                    ? assetName
                                    : audioDir + '/' + assetName;
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package.
                                AssetFileDescriptor fd = getAssets().openFd( assetPath );
                                assetInfoTask.execute( new AssetFileDescriptor[]{ fd });
                            }
                            catch ( final IOException e ) {
                                // The lookup is abandoned and its state cleared, and the handler
                                // posts the error runnable with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if ( handler != null ) {
                                    handler.post( new Audio179551ErrorRunnable( this, item ));
                                }
                            }
                        }
                        else {
                            // URL.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask( new Audio179551MetadataListener( this, item ));
                            // Any item that is neither a live stream nor an asset has its uri
                            // fetched remotely.
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute( new String[]{ item.uri });
                        }
                    }

                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null url and for the url stored in lastBadHtml. Any other url may be requested.
     */
    private boolean isNewTrackInfo( final String trackUrl ) {
        return trackUrl != null && ! trackUrl.equals( lastBadHtml );
    }

    /**
     * Turns the stored name into a path through the cache service and checks that the file exists
     * on disk. Returns false with no bound service, or with a null or empty name.
     */
    private boolean isCachedFile( final String filePath ) {
        if ( audioCacheService == null || filePath == null || filePath.length() <= 0 )
            return false;

        File file = new File( audioCacheService.getFilePath( filePath ));
        return file.exists();
    }

    /**
     * Builds share text: the title, then any artist, album and year in parentheses, then the url
     * when the item has one, all placed into the listening_to string. For example, title "Song",
     * artist "A", year "1999", no album and no url give "Song (A, 1999)".
     */
    private String describeItem( final AudioItem audioItem ) {
        String subject = "";
        if ( audioItem != null ) {
            String title = audioItem.title;

            if ( title != null && title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses start with the first value present and add the rest after
                // commas. When only the year exists, it appears alone, as in "Song (1999)".
                if ( haveArtist || haveAlbum || haveYear ) {
                    title += " (";

                    if ( haveArtist ) {
                        title += artist;

                        if ( haveAlbum )
                            title += ", " + album;

                        if ( haveYear )
                            title += ", " + year;
                    }
                    else if ( haveAlbum ) {
                        title += album;

                        if ( haveYear )
                            title += ", " + year;
                    }
                    else
                        title += year;

                    title += ")";
                }

                // The url follows a single space, for example "Song (A) " plus the uri.
                if ( audioItem.hasUrl()) {
                    if ( title.length() > 0 )
                        title += " ";

                    title += audioItem.uri;
                }

                subject = title;
            }
            else {
                String fileName = audioItem.uri;
                if ( fileName != null && fileName.length() > 0 )
                    subject = audioItem.uri;
            }
        }

        // Always returns the formatted listening_to string, even for a null item or an empty
        // subject.
        return getString( R.string.listening_to, subject );
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The next dialog then opens at the top of the description instead of the last saved position.
     */
    void resetTrackInfoScroll() {
        trackInfoScroll = 0;
    }

    // Shows the track info dialog for the given metadata.
    void showTrackInfo( final AudioItem item, final TrackMetadata2 metadata ) {
        // Clears the lookup state at once. Then, through the handler, it drops the progress
        // dialog, fills the fields and opens dialog 2. Posting keeps this dialog work on the main
        // thread whichever thread calls the method.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null ) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Refresh track info.
                        removeDialog( 3 );
                        setTrackInfo( item, metadata );
                        trackInfoScroll = 0;
                        // Must be set before showDialog(2), since onPrepareDialog leaves the view
                        // untouched while it is false.
                        showingTrackInfo = true;
                        showDialog( 2 );

                        boolean canAttemptRequest = isNewTrackInfo( item.uri );
                        // The analytics label depends only on whether the url equals lastBadHtml
                        // at the moment the dialog opens.
                        String resultStatus = canAttemptRequest ? "Valid 7.html" : "Invalid 7.html";
                        Analytics.trackEvent( "Audio", "Show Track Info", resultStatus );
                    }
                });
        }
    }

    // Fills the track info fields from the item and its stream metadata.
    void setTrackInfo( final AudioItem item, final TrackMetadata2 metadata ) {
        // Null metadata and the object returned by TrackMetadata2.empty(), compared by reference,
        // both count as no metadata. The title is then the item title and the status text is
        // empty.
        String shoutCast;

        // Only real metadata produces the stream status block below.
        if ( metadata != null && metadata != TrackMetadata2.empty()) {

            String crLf = System.getProperty( "line.separator" );

            // A non-empty song title goes under the item title after a blank line. For example,
            // "Station" with song "Tune" becomes "Station", separator, separator, "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? (item.title + crLf + crLf + metadata.getSongTitle())
                : item.title;

            // Builds five lines from format strings: online or offline (a non-zero status means
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutCast = getString(
                metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline )
                + crLf + getString(
                R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners )
                + crLf + getString(
                R.string.metadata_peak_listeners, metadata.peakListeners )
                + crLf + getString(
                R.string.metadata_max_listeners, metadata.maxListeners )
                + crLf + getString(
                R.string.metadata_bitrate, metadata.bitrate );
        }
        else {
            trackInfoTitle = item.title;
            shoutCast = "";
        }

        trackInfoShoutcast = shoutCast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffling when
     * the mode is SHUFFLE. It then updates the icon, stores the mode for getShuffleMode and toasts
     * any message.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode,
                                 final String message ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                // Shuffle playlist.
                playlist.shuffle();
        }

        Playlist playerList = null;
        if ( audioService != null )
            playerList = audioService.getPlaylist();

        if ( playerList != null ) {
            // Update playlist mode.
            playerList.shuffleMode = mode;

            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // activity list, or when there is no activity list.
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // Shuffle playlist if it is not the activity list.
                boolean playlistChanged = playlist != null
                    ? ! playerList.hasSameOrder( playlist )
                    : true;

                if ( playlistChanged )
                    playerList.shuffle();
            }
        }

        updateShuffleIcon( mode );

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            // We need an editor object to make preference changes.
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
     * its playlist. The stored value feeds getRepeatMode and the menu checkmarks.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode,
                                final String message ) {
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon( mode );

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            // We need an editor object to make preference changes.
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    private void showToast( String message ) {
        // A null or empty message shows nothing. The options menu relies on this to change modes
        // without a toast.
        if ( message != null && message.length() > 0 ) {
            // Reuse a single toast so messages replace each other.
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends the play action with the
     * index. If the adapter has no item at that index or there is no service reference, nothing is
     * sent, though the playlist's index is still set.
     */
    private void playTrack( final int trackIndex ) {
        // Look for current track.
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        AudioItem item = null;
        // The cast holds because refreshAdapter installs only PlaylistAdapter instances.
        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        if ( adapter != null )
            item = ( AudioItem ) adapter.getItem( trackIndex );

        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );

            // Start playing immediately.
            audioService.startPosition = 0;
            // Starting at 0 with auto-resume off makes a chosen track play from its start.
            audioService.setAutoResume( false );

            // Generate intent for audio service.
            Intent intent =
                new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

            intent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Clear track title to indicate service is loading new file.
            trackTitleView = null;

            // When the service is not bound, binding with the same intent lets onServiceConnected
            // refresh the controls. Otherwise they are refreshed now, and the title is read again
            // because trackTitleView was cleared.
            if ( ! serviceBound ) {
                serviceBinding = true;

                // Bind the audio service.
                bindService( intent, audioServiceConnection,
                        BIND_AUTO_CREATE );
            }
            else {
                refreshControls();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is on this playlist; for example, a service playing another playlist leaves play
     * showing.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );

        if ( playButton != null )
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );

        if ( pauseButton != null )
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );

    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service reference.
     * Prev and next go to the service when it plays this playlist; otherwise they just move the
     * selection in the activity's playlist and redraw.
     */
    @Override
    public void onClick( final View v ) {
        if ( v == null )
            return;

        int viewId = v.getId();

        Intent intent;
        if ( viewId == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );

                // Start playing immediately.
                audioService.startPosition = 0;

                // Generate intent for audio service.
                intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass() );

                // Starts from the playlist's current index, or asks for track 0 when there is no
                // playlist.
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", currentTrack );
                intent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );

                startService( intent );
                logPlayEvent();
                getString( R.string.Audio179551_activity_title );
                Analytics.trackEvent( "Audio", "Play", "Audio179551" );
            }
        }
        else if ( viewId == R.id.pause ) {
            if ( audioService != null ) {
                intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( viewId == R.id.stop ) {
            if ( audioService != null ) {
                intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( viewId == R.id.prev ) {
            if ( isPlayingThisPlaylist() ) {
                intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else if ( viewId == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else {
                if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else if ( viewId == R.id.indicator_shuffle ) {
            // Toggles between the two modes, using the stored value as the current state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                    getString( R.string.audio_shuffle_is_on ));
            }
            else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                    getString( R.string.audio_shuffle_is_off ));
            }
        }
        else if ( viewId == R.id.indicator_repeat ) {
            // Process it while providing feedback.
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
            switch ( mode ) {
                case ALL_TRACKS:
                    // Make no repeat.
                    setRepeatMode( Playlist.RepeatMode.OFF,
                        getString( R.string.repeat_is_off ));
                    break;

                case OFF:
                    // Repeat current track.
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        getString( R.string.repeating_current_song ));
                    break;

                case ONE_TRACK:
                    // Repeat all tracks.
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        getString( R.string.repeating_all_songs ));
                    break;
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh, and hands the result to the
     * base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( showShareItem ) {
            // Always show the share item in the action bar.
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The menu can be built after showRefreshAction was called, so a deferred request is
        // carried out here once refreshMenuItem exists.
        if ( needRefreshAction ) {
            // Track the refresh menu item.
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady )
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu( final Menu menu ) {
        MenuItem whichMenu = menu.findItem( R.id.shuffle_mode );
        if ( whichMenu != null ) {
            // Check the corresponding sub-menu item
            SubMenu subMenu = whichMenu.getSubMenu();
            if ( subMenu != null ) {
                MenuItem menuItem = subMenu.findItem( getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        whichMenu = menu.findItem( R.id.repeat_mode );
        if ( whichMenu != null ) {
            // Check the corresponding sub-menu item
            SubMenu subMenu = whichMenu.getSubMenu();
            if ( subMenu != null ) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem( itemId );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Items that set handled to false still take effect here but are also offered to the
     * superclass. Its true result wins; otherwise false is returned.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        boolean handled = true;
        switch ( item.getItemId()) {
            case R.id.shuffle_mode_off:
                // Set play list to sequential order.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Randomize play list.
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            // Repeat entries act only when there is a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                // Set repeat mode to no repeating.
                if ( playlist != null )
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat all items.
                if ( playlist != null )
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat current item.
                if ( playlist != null )
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null );
                else
                    handled = false;
                break;

            // Only shows a toast, and the event counts as handled.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.stop:
                // Stop the player.
                if ( audioService != null ) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            // Saves the list position first, so refreshAdapter can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save current list position.
                saveListPosition();

                // Download and refresh the item list.
                expandPlaylist();

                logPlayEvent();
                getString( R.string.Audio179551_activity_title );
                Analytics.trackEvent( "Audio", "Refresh", "Audio179551" );
                Analytics.trackEvent( "Audio", "Refresh", null );
                break;

            // Prefers the service's now-playing text plus the url of its current item. Otherwise
            // it describes the playlist's current item. A no_track title is not shared.
            case R.id.share:
                // Share song title.
                String subject = "";
                if ( audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ( title != null && title.length() > 0 &&
                        ! title.equals( getString( R.string.no_track )))
                        subject =
                            getString( R.string.listening_to, title );

                    // Append the URL of the current item.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasUrl()) {
                        if ( subject.length() > 0 )
                            subject += " ";

                        subject += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != - 1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = describeItem( audioItem );
                }

                // When both sources give nothing, the subject falls back to a label for
                // selectedIndex.
                if ( subject.length() == 0 )
                    subject = getString( R.string.listening_to,
                        TrackLabels.getLabel( this, selectedIndex ));

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, subject );
                startActivity( shareIntent );

                break;

            default:
                handled = false;
                break;
        }

        // Return true to consume the menu event, otherwise pass it on.
        if ( ! handled )
            if ( super.onOptionsItemSelected( item ))
                return true;

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acts only for expandable playlists. It expands again when the manager's last status was
     * EXPANDED, reloads with a one-day max age when it was SAVED, and leaves the playlist alone
     * for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh is tied to the same condition, so fixed playlists skip it on restart.
        if ( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179551_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist( final Playlist newPlaylist ) {
        // Needs both a service and a new list. Otherwise the service is left as it is.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // Playlist.prepare() returns nothing. The current index is carried over
                // only when the service holds another instance of the same playlist. If the
                // service index is -1 or points at a different item, the service's current item is
                // looked up in the new list, first by item and then by uri.
                if ( ! servicePlaylist.isEqualTo( ( Object ) playlist )) {
                    // Both receivers have already set the field playlist to newPlaylist. So this
                    // block runs when the service's list differs from it, and it returns early
                    // when that list is a different playlist altogether.
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ))
                        return;

                    // For example, a service index of 2 that still points at its current item
                    // reuses 2. A service index of -1 with the current item found at 5 in the new
                    // list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == - 1 ||
                        ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == - 1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = - 1;
                    }

                    // An invalid or -1 index leaves the new list's current index unchanged.
                    if ( newPlaylist.isValidIndex( index ))
                        newPlaylist.setCurrentIndex( index );
                }

                // playerState is copied whenever the service had a playlist, so saveListPosition
                // records the service's state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return above fired, in which case the service keeps its
            // other playlist.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the scroll position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves to the activity-private preferences read back by refreshAdapter, plus the player state
     * and current track when a playlist exists.
     */
    private void saveListPosition() {
        if ( layoutManager == null )
            return;

        // Returns -1 when no row is fully visible, for example with an empty list, and 0 is stored
        // in that case.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( listIndex == - 1 )
            listIndex = 0;

        // Save current position.
        SharedPreferences settings = getPreferences( MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putInt( "listIndex", listIndex );

                if ( playlist != null ) {
                    // Stores the state by enum name, together with the current index, which may be
                    // -1.
                    editor.putString( "playerState", playlist.playerState.name());
                    editor.putInt( "currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Sets a flag that onPause clears again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, Intent intent ) {
            final String action = intent.getAction();

            if ( ! "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals( action )) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
        }
    }

    /**
     * Receives the in-process AudioService and brings the screen and both playlists in line with
     * it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( final ComponentName className, final IBinder binder ) {
            // This is called when the connection with the service has been
            // established. The service runs in our own process, so the
            // binder gives direct access to it.
            audioService = ( AudioService ) (( ServiceBinder ) binder ).serviceRef.get();
            serviceBound = true;
            refreshControls();

            // A service paused on this playlist restarts the time blink, since the paused state
            // may predate this connection.
            if ( audioService != null &&
                isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused &&
                    blinkHandler != null ) {
                blinkHandler.start();
            }

            // If the service already holds a non-empty copy of this playlist, the activity adopts
            // that object, so both share selection and order. A service with no list or an empty
            // one receives the activity's list. A different non-empty list is left in place.
            if ( playlist != null && audioService != null ) {
                Playlist previousList = audioService.getPlaylist();
                if ( previousList != null && previousList.size() != 0 ) {
                    if ( playlist.isSamePlaylist( previousList )) {
                        // Use the service's copy of this playlist.
                        playlist = previousList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( previousList );
                    }
                }
                else {
                    // Update with newest list.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // Auto play correct track.
                if ( autoPlayTrack >= 0 ) {
                    // Autoplay runs here when the playlist arrived before the service, with the
                    // same stopped-or-paused-elsewhere check as refreshAdapter.
                    boolean sameTrack = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( audioService.isStopped() || audioService.isPaused() && ! sameTrack )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = - 1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay ) {
                    // pendingAutoPlay plays track 0 without checking the service state first.
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // Mode icons are redrawn last, because getShuffleMode and getRepeatMode can fall back
            // to the service's values.
            refreshModeIcons();
        }

        // Android calls this only when the service's process ends unexpectedly, not on
        // unbindService.
        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the in-process binder and sets up its files in order:
        // switchFile first, then requestLoad.
        @Override
        public void onServiceConnected( final ComponentName className, final IBinder binder ) {
            // The cache service runs in our own process, so the
            // binder gives direct access to it.
            audioCacheService = ( AudioCacheService ) (( ServiceBinder ) binder ).serviceRef.get();
            cacheConnected = true;

            // Set up the current cache files.
            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.requestLoad( "Audio179551_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            cacheConnected = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * playlist. The first check drops broadcasts about any other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, Intent intent ) {
            final String action = intent.getAction();

            if ( ! isPlayingThisPlaylist())
                // Ignore event from other playlist.
                return;

            if ( "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals( action )) {
                String stateString = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the STATE extra is missing or names no PlayerState, so every
                // STATE_CHANGED broadcast must carry a valid name.
                switch ( AudioService.PlayerState.valueOf( stateString )) {
                    // Shows the pause button and clears the time at once, before any position
                    // exists.
                    case Preparing:
                        // Show current playing URL without delay.
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );
                        showBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons( true );
                        showBlink();
                        break;

                    // While paused, the current time blinks until a later Playing or Stopped state
                    // calls showBlink.
                    case Paused:
                        updatePlayPauseButtons( false );

                        if ( blinkHandler != null )
                            blinkHandler.start();

                        break;

                    // Resets progress and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        showBlink();
                        if ( statusText != null &&
                                ! statusText.equals( getString( R.string.no_track )))
                            setTrackTitle( "" );

                        break;

                    default:
                        // NoOp
                        break;
                }

                // Refresh current track out of view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row, because the playing mark may belong to a row outside the
                // visible range.
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals( action )) {
                // Position updates are dropped while the seek bar is not looked up, for example
                // after onStop.
                if ( seekBar != null ) {
                    // Synchronize progress bar and time position.
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );

                    String timeString = TimeFormatter.format( seekPosition );
                    setCurrentTimeText( timeString );
                }
            }
            else if ( "com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                // Display song name in player.
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track. When the service has stopped and a real title is
                // showing, the new text is blanked instead, matching the Stopped branch.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else if ( audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                        ( statusText != null &&
                    ! statusText.equals( getString( R.string.no_track ))))
                        nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ( "com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals( action )) {
                // Nothing to do.
            }
            else if ( "com.mivorio.dev531164.app638277.broadcast.ERROR".equals( action )) {
                // Show error.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE" );
                // A null error message leaves the current title unchanged.
                if ( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }

    /**
     * Receives the manager's answers to LOAD, SAVE and EXPAND and installs any playlist they
     * deliver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, Intent intent ) {
            final String action = intent.getAction();

            if ( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist, or is on the playlist being replaced, so it should switch to the new
                // one.
                boolean isSame =
                    audioService != null &&
                        ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio179551_PlaylistManager.getCurrentPlaylist();

                // Previously saved playlist restored.
                if ( loaded != null ) {
                    // The stored shuffle and repeat preferences replace whatever modes the loaded
                    // list carries.
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode =shuffle;

                    // Update the service with the loaded playlist.
                    syncServicePlaylist( playlist );

                    refreshAdapter();

                    // Restore current mode states.
                    refreshModeIcons();

                    // Saved again right after loading, through the manager's static current
                    // playlist.
                    savePlaylist();

                    // audioService is non-null here, because isSame requires it.
                    if ( isSame ) {
                        // Current play list is being updated.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // Check visible items.
                    refreshControls();

                    if ( audioService != null &&
                        isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused &&
                            blinkHandler != null ) {
                        blinkHandler.start();
                    }
                }
            }
            else if ( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // Make first attempt to expand playlist.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // Same installation as for LOAD, but without savePlaylist, since the expand
                // request already asked for saving. Progress is hidden even when no playlist came
                // back.
                boolean isSame =
                    audioService != null &&
                        ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio179551_PlaylistManager.getCurrentPlaylist();
                // Newly expanded playlist.
                if ( expanded != null ) {
                    playlist = expanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode =shuffle;

                    // Update the service with the expanded playlist.
                    syncServicePlaylist( playlist );

                    refreshAdapter();

                    // Restore current mode states.
                    refreshModeIcons();

                    if ( isSame ) {
                        // Current play list is being updated.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Hide progress.
                stopProgressUpdates();
            }
            else if ( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
                // Not an issue.
            }
            else if ( "com.mivorio.dev531164.app638277.Audio179551.PlaylistManager.broadcast.ERROR".equals( action )) {
                // A missing status extra counts as ERROR_LOADING, and valueOf throws for an
                // unknown name. Only an expansion error changes the UI, by hiding the refresh
                // progress.
                PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                String statusText = intent.getStringExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS" );
                if ( statusText != null )
                    status = PlaylistStatus.valueOf( statusText );

                switch ( status ) {
                    case ERROR_EXPANDING:
                        stopProgressUpdates();
                        break;

                    case ERROR_SAVING:
                        // Not an issue.
                        break;

                    case ERROR_LOADING:
                        // Not an issue.
                        break;
                }
            }
        }
    }

    // Blinks the current time while paused.
    private Blinker blinkHandler = new Blinker(
        new Runnable() {
            // Each tick flips currentTimeView between visible and invisible, and Blinker decides
            // when ticks happen. blinkVisible changes only once the view has been looked up.
            @Override
            public void run() {
                if ( currentTimeView != null ) {
                    if ( blinkVisible )
                        currentTimeView.setVisibility( View.VISIBLE );
                    else
                        currentTimeView.setVisibility( View.INVISIBLE );

                    blinkVisible = ! blinkVisible;
                }
            }
        });

    /**
     * Writes every key that onCreate reads back. The scroll is read from the live dialog only
     * while it is showing; otherwise the scroll key is not written.
     */
    @Override
    public void onSaveInstanceState( final Bundle state ) {
        super.onSaveInstanceState( state );

        if ( pendingTrackInfoItem != null )
            state.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );

        // lastBadHtml is written even when null, so a recreated activity keeps skipping a failed
        // stream.
        state.putString( "LastBad7Html", lastBadHtml );

        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The dialog's scroll view exists only after onCreateDialog built dialog 2.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScroll = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScroll );
            }
        }

        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );

        state.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        state.putBoolean( "NeedRefreshAction", needRefreshAction );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        state.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Polls the service once a second. A position of -1 is passed to setProgress, which
     * ProgressBar clamps to 0, and 0:00 is shown. Polling stops once the service is not playing,
     * or once the seek bar or service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null && seekBar != null ) {
                int currentTime = audioService.getPosition();
                // -1 means the service has no position yet, for example while preparing.
                if ( currentTime != -1 ) {
                    seekBar.setProgress( currentTime );
                    String timeString = TimeFormatter.format( currentTime );
                    setCurrentTimeText( timeString );
                }
                else {
                    seekBar.setProgress( currentTime );
                    setCurrentTimeText( "0:00" );
                }

                // Continue polling for new progress.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };
}
