/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and offline copies through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio179520_PlaylistManager service, which hands it back through a shared static slot and local
 * broadcasts caught by PlaylistManagerReceiver. Player state arrives as local broadcasts in
 * AudioServiceReceiver, which updates the seek bar, time texts, title and play/pause buttons, but
 * only while the service plays this activity's list. Shuffle and repeat choices are stored in
 * shared preferences and copied onto both the local list and the service's list. Track context
 * menus lead to sharing, track info dialogs, cache actions, or a permission chain before a track
 * is set as a system sound. Bindings and receivers are set up in onStart and released in onStop.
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
 * One instance serves as click listener for the control buttons and as the adapter's context menu
 * and item click listener; refreshTrackList passes it to PlaylistAdapter in each of those roles.
 */
public class Audio179520 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Builds the share text for a track. For example, title "Song", artist "A", no album and year
     * "2000" gives "Song (A, 2000)". If the item has a URL, a space and the URI are appended. A
     * blank title falls back to the bare URI, and a null item yields an empty title. In every case
     * the result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String title = "";
        if ( item != null ) {
            String text = item.title;
            if ( text != null && text.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only if at least one of artist, album or year is non-empty,
                // so a bare title gets no empty "()".
                if ( hasArtist || hasAlbum || hasYear ) {
                    text += " (";
                    // Comma separators follow the first field present. With album and year but no
                    // artist, the text is "(album, year)".
                    if ( hasArtist ) {
                        text += artist;
                        if ( hasAlbum ) text += ", " + album;
                        if ( hasYear ) text += ", " + year;
                    } else if ( hasAlbum ) {
                        text += album;
                        if ( hasYear ) text += ", " + year;
                    } else if ( hasYear ) {
                        text += year;
                    }
                    text += ")";
                }
                title = text;
                // The URI is added after a title only when hasUrl() approves it. The no-title
                // branch below uses the URI without that check.
                if ( item.hasUrl() ) {
                    if ( title.length() > 0 ) title += " ";

                    title += item.uri;
                }
            } else {
                // With no title, the URI alone becomes the title, and only if it is non-empty.
                // Otherwise the format string receives "".
                text = item.uri;
                if ( text != null && text.length() > 0 ) title = item.uri;
            }
        }

        return getString( R.string.listening_to, title );
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
     * expandPlaylist. maxAge is passed in milliseconds; callers use 86400000 (24 × 60 × 60 × 1000,
     * one day) or 0.
     */
    private void loadPlaylist( long maxAge )
    {
        Intent plmIntent = new Intent( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.action.LOAD",
                null,
                this,
                Audio179520_PlaylistManager.class );
        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                            "Audio179520_playlist.json" );
        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( plmIntent );
    }

    /**
     * Takes the result of a track info lookup and shows it. The task fields are cleared at once,
     * on the calling thread. The dialog work is posted to the handler, which was created with the
     * activity, so it runs on that thread's looper and can call showDialog and removeDialog
     * safely.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata2 info )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null ) {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is the progress dialog, dialog 2 the track info dialog
                    removeDialog( 3 );
                    String shoutcastText;
                    // The metadata is compared by identity with the TrackMetadata2.empty()
                    // sentinel. Either that sentinel or null means no stream statistics, so the
                    // dialog shows only the item's own title and description.
                    if ( info != null && info != TrackMetadata2.empty() ) {
                        String eol = System.getProperty( "line.separator" );

                        // A song title from the stream goes under the item title after one blank
                        // line, for example "Station" + eol + eol + "Current Song".
                        if ( info.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status is shown as online; zero is shown as offline.
                        String onlineText = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
                        String currentListenersText = getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
                        String peakListenersText = getString( R.string.metadata_peak_listeners, info.peakListeners );
                        String maxListenersText = getString( R.string.metadata_max_listeners, info.maxListeners );
                        String bitrateText = getString( R.string.metadata_bitrate, info.bitrate );

                        // The five status and listener lines are joined with the platform line
                        // separator into the text the dialog shows in its stream section.
                        shoutcastText = onlineText + eol +
                                currentListenersText + eol +
                                peakListenersText + eol +
                                maxListenersText + eol +
                                bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;

                    // These three are blanked so that onPrepareDialog hides the artist, album and
                    // year sections. Only title, stream text and description come from this
                    // lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set. The scroll offset is reset so a new
                    // track's description opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    Analytics.trackEvent( "Audio", "Show Track Info", isNewBadHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
                }
            } );
        }
    }

    // Ends the pending lookup, as showTrackInfo does first.
    void endTrackInfoLookup()
    {
        // Only the lookup state is cleared here; any progress dialog stays as it is, and the
        // caller must remove it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll()
    {
        // The next preparation of dialog 2 scrolls the description back to the top, because
        // onPrepareDialog posts scrollTo(0, trackInfoScrollY).
        trackInfoScrollY = 0;
    }

    /**
     * Shows the shuffle mode on the indicator. SHUFFLE keeps the current drawable and tints it
     * with primaryColor. SEQUENTIAL, and any other mode, reset the drawable and tint it with
     * secondaryColor. Nothing happens if the layout has no indicator.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );

        if ( button != null ) {
            int tint;
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    tint = secondaryColor;
                    break;

                case SHUFFLE:
                    tint = primaryColor;
                    break;

                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            button.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a shuffle mode in this order: local list, service list, icon, stored preference,
     * then an optional toast. The local list is shuffled at once when the mode is SHUFFLE.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String msg )
    {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            // Shuffle current playlist immediately if SHUFFLE mode
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) servicePlaylist = audioService.getPlaylist();
        // The service may hold this same list or another one. hasSameOrder stops a list from being
        // shuffled a second time once it already matches the local order, for example when the
        // service holds the very object that was just shuffled above.
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Re-shuffle service playlist unless it is identical to this one
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon( shuffleMode );

        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant would make stored values throw
                // IllegalArgumentException.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        // Menu callers pass null to skip the toast. The indicator button passes a message that
        // tells the new state.
        if ( msg != null && msg.length() > 0 ) showToast( msg );
    }

    /**
     * Shows the repeat mode on the indicator. ONE_TRACK uses the repeat-one drawable, ALL_TRACKS
     * uses the plain repeat drawable, and both are tinted primaryColor. OFF and unknown values get
     * the plain drawable tinted secondaryColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView button = (ImageView) findViewById( R.id.indicator_repeat );

        if ( button != null ) {
            int tint;
            switch ( repeatMode ) {
                case OFF:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    tint = secondaryColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    tint = primaryColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    button.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    tint = primaryColor;
                    break;

                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            button.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a repeat mode to the service through its setter, then to the local list, the icon
     * and the "REPEAT_MODE" preference, then shows the optional toast. Each target is skipped when
     * it is absent, so the choice is still stored without a playlist or a service.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
    {
        if ( audioService != null ) audioService.setRepeatMode( repeatMode );

        if ( playlist != null ) playlist.repeatMode = repeatMode;

        updateRepeatIcon( repeatMode );

        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) showToast( msg );
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside goes to the separate cancel listener, so callers must reset their state in
     * both.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
        builder.setMessage( message )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( onCancelListener )
                .create().show();
    }

    /**
     * Shows the pause button only if the service reports playing and is playing this activity's
     * list. Otherwise the play button shows. Exactly one of the two is visible, and each view is
     * looked up once and cached.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean playVisible = playing && isPlayingThisPlaylist();

        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( playVisible )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( playVisible )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. A null URL gives false.
     * onPrepareDialog uses it to choose between a live metadata lookup and showing empty metadata,
     * and showTrackInfo uses it to pick the analytics label.
     */
    private boolean isNewBadHtml( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Runs a sound-setting request once storage write permission is held. soundType 1, 2 and 3
     * become setTrackAsSound types 1, 2 and 4. The type and track index are saved in fields first,
     * because the rationale dialog and onRequestPermissionsResult finish the request later and
     * receive no track index.
     */
    private void checkStoragePermission( final int soundType, final int trackIndex )
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // Permission is NOT granted
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            // The rationale dialog appears only when the platform says an explanation is due. Only
            // OK goes on to the system permission prompt.
            if ( shouldExplain ) {
                // Show an explanation first, then request the permission if the user agrees
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User accepted explanation, so display OS permission dialog
                                        ActivityCompat.requestPermissions( Audio179520.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    default:
                                        // Cancelled
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        } );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType );
            }
        } else {
            // Permission has already been granted
            switch ( soundType ) {
                case 1:
                    setTrackAsSound( trackIndex, 1 );
                    break;

                case 2:
                    setTrackAsSound( trackIndex, 2 );
                    break;

                case 3:
                    setTrackAsSound( trackIndex, 4 );
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains the need and then opens the system screen where the user allows this app to change
     * system settings. The type and index are saved so that onActivityResult, with request code
     * 50, can go on to the storage permission step.
     */
    private void requestSettingsPermission( final int soundType, final int trackIndex )
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        showConfirmDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted explanation, so open the system settings screen
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package: URI names this app, so the settings screen opens on
                                // this app's own toggle rather than a list of apps.
                                Uri uri = Uri.parse( "package:com.mivorio.dev531164.app638277" );
                                intent.setData( uri );
                                startActivityForResult( intent, 50 );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                } );
    }

    /**
     * Reuses one Toast, created lazily with empty text, and replaces its text before each show.
     * Null or empty messages are ignored.
     */
    private void showToast( String msg )
    {
        if ( msg != null && msg.length() > 0 ) {
            if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and then cached. Nothing happens if the layout has no
     * time_total view.
     */
    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null ) totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setText( text );
    }

    /**
     * Works out the colors for the control bar and applies them. A textColor of -1 means the
     * toolbar theme's text color is used. If the theme attribute does not resolve, primaryColor
     * keeps its earlier value.
     */
    private void applyThemeColors( int textColor )
    {
        if ( textColor == -1 ) {
            int textTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( textTheme != 0 ) {
                textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, textTheme ) );
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced with a theme-derived shade
        // only when the toolbar theme resolves. The shuffle and repeat indicators below use it.
        secondaryColor = primaryColor;
        int textTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( textTheme != 0 )
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, textTheme ), primaryColor );

        // Buttons and texts get primaryColor. The shuffle and repeat indicators get secondaryColor
        // until updateShuffleIcon and updateRepeatIcon retint them by mode.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null ) textView.setTextColor( primaryColor );

        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null ) textView.setTextColor( primaryColor );

        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null ) imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null ) textView.setTextColor( primaryColor );
    }

    /**
     * Color hook for the base activity, where -1 means "not supplied". A toolbar color paints the
     * music control bar and is kept in toolbarColor. The text color goes to applyThemeColors,
     * which treats -1 as "use the theme".
     */
    @Override
    protected final void applyColors( int toolbarColorValue, int textColorValue )
    {
        if ( toolbarColorValue != -1 ) {
            toolbarColor = toolbarColorValue;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null ) musicControls.setBackgroundColor( toolbarColor );
        }

        applyThemeColors( textColorValue );
    }

    /**
     * Sets a playlist track as ringtone (1), notification sound (2) or alarm (4) by starting
     * SetRingtoneService with the item, the playlist folder and the type. It checks, in order,
     * mounted external storage, a playlist, a valid index, a non-live item, and for ringtones a
     * phone radio. Each failed check shows a long toast and stops.
     */
    private void setTrackAsSound( final int id, final int type )
    {
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            // getSoundTypeName throws for any type other than 1, 2 or 4, so callers must already
            // have mapped the menu's 3 to 4.
            Toast.makeText( this,
                            getString( R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName( type ) ),
                            Toast.LENGTH_LONG )
                    .show();
            return;
        }

        if ( playlist != null ) {
            AudioItem item = playlist.isValidIndex( id ) ? playlist.getItem( id ) : null;
            if ( item != null ) {
                // Live streams can't be set as a sound
                if ( item.type.isLiveStream() ) {
                    Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
                            Toast.LENGTH_LONG )
                            .show();
                    return;
                }

                // Only ringtones need telephony. Devices without a phone radio may still set
                // notification and alarm sounds.
                if ( !hasPhoneService() && type == 1 ) {
                    Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG )
                            .show();
                    return;
                }

                Intent srIntent = new Intent( this, SetRingtoneService.class );
                srIntent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item );
                srIntent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                srIntent.putExtra( "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type );
                startService( srIntent );
            } else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );

        if ( currentTimeView != null ) currentTimeView.setText( text );
    }

    /**
     * Starts playing the track at position in this activity's list. It moves the local current
     * index, gives the whole list to the service, and sends the service's play action with
     * TRACK_INDEX. The item is checked through the adapter, so nothing plays until
     * refreshTrackList has attached one and the service is connected.
     */
    private void playTrack( final int position )
    {
        // Update playlist
        if ( playlist != null ) {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( position ) : null;

        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            // The start position and auto-resume flag are reset so a fresh play is not treated as a
            // retry.
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position );
            startService( playIntent );

            // The cached title view is dropped so that setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind; onServiceConnected
            // then refreshes the controls. bindPending keeps onStart from issuing a second bind
            // meanwhile.
            if ( !serviceBound ) {
                bindPending = true;
                bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * statusText holds the last title apart from the view. Other methods compare it with no_track,
     * and it is saved and restored with the instance state.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if ( trackTitleView == null ) trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null ) trackTitleView.setText( title );
    }

    /**
     * Maps a sound type to its display name for toasts. Only 1, 2 and 4 are accepted; any other
     * value, including the menu's 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName( int type )
    {
        int resId;
        switch ( type ) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( resId );
    }

    private static String getEventName()
    {
        // Returns "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays and save it.
     * The result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
     * ERROR_EXPANDING. Both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent plmIntent = new Intent( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179520_PlaylistManager.class );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio179520/playlist_638277_531164_179520";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The expander takes the stored shuffle and repeat modes, so the rebuilt list starts with
        // the user's choices.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The partly built list goes into the manager's shared static slot before startService.
        // The receiver later reads the finished list from the same slot with getCurrentPlaylist.
        Audio179520_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

        // Resource IDs for playlist contents
        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio179520_track_files );

        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio179520_track_titles );

        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio179520_track_descriptions );

        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio179520_track_types );

        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                            "Audio179520_playlist.json" );

        // Save if successful
        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true );

        startService( plmIntent );
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the RecyclerView. It creates the adapter on first use and
     * otherwise swaps in the new list. The scroll position saved by saveListPosition is restored.
     * Then any auto-play request still pending is carried out.
     */
    private void refreshTrackList()
    {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio179520 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            // "listIndex" is read from the activity's own preferences, not from getSettingsPrefs,
            // and defaults to the top of the list.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) layoutManager.scrollToPosition( index );
        }

        if ( playlist != null && audioService != null ) {
            // A track index from the launch intent takes priority over playing the first track.
            // Either one starts playback only if the service is stopped, or paused on a different
            // list, so a paused session of this list is not restarted. autoPlayTrack is used up
            // even when nothing plays.
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;

            } else if ( playFirstPending ) {
                // Only play first if stopped, or paused on another list
                boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) )
                    playTrack( 0 );

            } else {
                // With nothing pending, it returns before clearing playFirstPending. If the
                // playlist or the service is still missing, the pending values stay for
                // onServiceConnected.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * Shuffle and repeat are kept in this named preferences file, apart from the activity-private
     * file that holds the list position.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences( "com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Enum.valueOf returns a constant or throws, so the fallback chain below runs only if
     * getSettingsPrefs returns null. A missing key reads as OFF, and an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
            result = Playlist.RepeatMode.valueOf( prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() ) );
        if ( result == null ) {
            if ( playlist != null ) {
                result = playlist.repeatMode;
            } else if ( audioService != null ) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Works the same way as getRepeatMode. A missing "PLAYLIST_MODE" reads as SEQUENTIAL, and the
     * fallbacks run only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
            mode = Playlist.ShuffleMode.valueOf( prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row so refreshTrackList can scroll back to it, together with
     * the player state name and current index when a playlist exists. The position is -1 when no
     * row is fully visible, for example with an empty list, and is stored as 0.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) index = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only if both the service and a local playlist exist and the service's list is the same
     * playlist. Most controls and broadcasts depend on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() ));
    }

    /**
     * Before API 23 no extra grant was needed, so the result stays true. From API 23 it reflects
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        // On API 23 and up, writing system settings must be explicitly allowed by the user
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite( this );
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available. It returns false only when the
     * manager reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if ( tm != null &&
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            result = false;

        return result;
    }

    /**
     * refreshAnimating works as a "start later" flag. It is true only while the refresh menu item
     * does not exist yet, and onCreateOptionsMenu replays the request once the item appears. It is
     * also saved as "StartProgressWhenActionReady" across recreation.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, remember to start once the menu is created
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action if there is one and drops any pending start, so a later menu
     * rebuild will not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again each time because onStop clears the cached reference. Controls are active
     * only while the service plays this list. Otherwise everything is reset to "0:00" and
     * no_track.
     */
    private void refreshPlaybackControls()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ) return;

        if ( audioService != null && isPlayingThisPlaylist() ) {
            seekBar.setEnabled( true );
            if ( audioService.hasTrack() ) {
                // A media player is active
                seekBar.setMax( audioService.getDuration() );
                // The title is taken from the service only when none is shown yet or it still
                // reads no_track, so a title set from a broadcast is not overwritten.
                if ( trackTitleView == null || statusText == null ||
                        statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                String timeString;
                int currentPos = audioService.getPosition();
                // A position of -1 from the service means none is known, so the bar and the time
                // text show zero.
                if ( currentPos != -1 ) {
                    seekBar.setProgress( currentPos );
                    timeString = TimeFormatter.format( currentPos );
                } else {
                    seekBar.setProgress( 0 );
                    timeString = "0:00";
                }
                setCurrentTimeText( timeString );
                int duration = audioService.getDuration();
                setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

                // Start the progress updater if we're currently playing
                if ( audioService.isPlaying() ) {
                    // The first update is scheduled one second later on the seek bar's message
                    // queue. progressUpdater then reschedules itself while playback continues.
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            } else {
                // No player
                seekBar.setProgress( 0 );
            }

            // Update seekbar listener
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
                {
                    // The fromUser check ignores progress changes made in code, such as
                    // setProgress from broadcasts or the updater, so those do not seek. A drag
                    // moves the player only if the service is playing this list, but the time text
                    // follows the thumb in either case.
                    if ( fromUser && audioService != null ) {
                        if ( isPlayingThisPlaylist() ) {
                            audioService.seekTo( progress );
                        }
                        setCurrentTimeText( TimeFormatter.format( progress ) );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar bar )
                {
                }

                @Override
                public void onStopTrackingTouch( SeekBar bar )
                {
                }
            } );

            updatePlayPauseButtons( audioService.isPlaying() );

        } else {
            // No service, or another playlist is playing
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            startTitleBlink();

            // Force redraw of current track indicator in list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the local list into the manager's shared static slot and then starts the SAVE action,
     * so the service saves the object set here. The PLAYLIST_SAVED broadcast that follows changes
     * nothing here.
     */
    private void savePlaylist()
    {
        Intent plmIntent = new Intent( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.action.SAVE",
                null,
                this,
                Audio179520_PlaylistManager.class );
        plmIntent.putExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
                            "Audio179520_playlist.json" );
        Audio179520_PlaylistManager.setCurrentPlaylist( playlist );
        startService( plmIntent );
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist( Playlist newList )
    {
        // Without a service or a new list nothing happens. If the service holds no list, the new
        // one is simply installed.
        if ( audioService != null && newList != null ) {
            Playlist prevList = audioService.getPlaylist();
            if ( prevList != null ) {
                Playlist.prepare();
                // A previous list equal to this activity's list keeps the new list's own index.
                // Otherwise the new list must be the same playlist as the one the service holds,
                // or the method returns without touching the service.
                if ( !prevList.isEqualTo( playlist ) ) {
                    if ( !prevList.isSamePlaylist( newList ) ) return;

                    int currentIndex = prevList.getCurrentIndex();
                    // The previous index is trusted only if it still points at the item the
                    // service is playing. If not, the playing item is searched in the new list by
                    // value and then by URI. For example, index 3 holding another item while X
                    // plays, with X at 5 in the new list, gives 5.
                    if ( currentIndex == -1 ||
                            !AudioItem.areSame( prevList.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem prevCurrent = audioService.getCurrentItem();
                        if ( prevCurrent != null ) {
                            currentIndex = newList.indexOf( prevCurrent );
                            if ( currentIndex == -1 )
                                currentIndex = newList.indexOfUri( prevCurrent.uri );
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if ( newList.isValidIndex( currentIndex ) ) newList.setCurrentIndex( currentIndex );
                }
                // Transfer the player state to the new list
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist( newList );
            // startPosition is reset so the swap is not taken as a place to resume playback from.
            audioService.startPosition = 0;
        }
    }

    // True if the cached file with this name is present on storage
    private boolean cacheFileExists( String fileName )
    {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // path comes from the cache service's getFilePath.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File( cacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * Background task that makes the cache service's records match what is on storage and, when
     * the player service is bound, the player's state. It reports through its Boolean result
     * whether any record changed. It keeps an explicit activity reference and reads the activity's
     * fields from the worker thread. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        final Audio179520 activity;

        public CacheSyncTask( Audio179520 act )
        {
            activity = act;
        }

        @Override
        protected Object doInBackground( Object[] params )
        {
            boolean changed = false;
            if ( activity.playlist != null && activity.cacheService != null ) {
                // Both policy flags are read once, so one pass uses a single setting even if it
                // changes while the loop runs.
                boolean useNewLocation = CachePolicy.isCacheEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    // Player-state updates apply only when the service is playing this activity's
                    // list. Otherwise currentItem is the empty item and only stale marks are
                    // cleared.
                    boolean playing = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends it
                    // between items.
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null ) continue;

                        String uriStr = item.uri;
                        boolean current = item.matches( currentItem );

                        if ( activity.cacheService.isDownloaded( uriStr ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( uriStr );
                            // Update the flags if the cached file is missing
                            if ( cacheItem.cached ) {
                                // A downloaded flag survives only when caching is enabled and
                                // the file is actually on storage; otherwise the flag
                                // is cleared.
                                if ( !(useNewLocation && activity.cacheFileExists( cacheItem.fileName )) ) {
                                    activity.cacheService.setItemFlag( uriStr, false );
                                    changed = true;
                                }

                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( useNewLocation && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.cacheService.setItemFlag( uriStr, true );
                                } else {
                                    activity.cacheService.setItemStatus( uriStr, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when auto-download is enabled,
                            // and only for downloadable items that are not live streams.
                            if ( resumeQueued && state == CacheItem.CacheState.QUEUED ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() )
                                    activity.cacheService.downloadFile( item.uri );
                            } else if ( (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playing || !current) ) {
                                activity.cacheService.setItemStatus( uriStr, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        // Reflect the player state on the current track
                        if ( playing && current ) {
                            // The current item is marked STREAMING or PLAYING according to the
                            // service, or PAUSED. In any other player state the record is left as
                            // it is.
                            if ( activity.audioService.isPlaying() ) {
                                activity.cacheService.setItemStatus( uriStr, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING );
                                changed = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setItemStatus( uriStr, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }

                } else {
                    // With no player service, only the cached flag and the DOWNLOADED state are
                    // reconciled. The continue statements skip items that are already consistent,
                    // so changed becomes true only for records that were rewritten.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null ) continue;

                        String uriStr = item.uri;
                        if ( activity.cacheService.isDownloaded( uriStr ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( uriStr );
                            if ( cacheItem.cached ) {
                                if ( useNewLocation && activity.cacheFileExists( cacheItem.fileName ) ) continue;
                                activity.cacheService.setItemFlag( uriStr, false );
                            } else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) continue;
                                if ( useNewLocation && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.cacheService.setItemFlag( uriStr, true );
                                } else {
                                    activity.cacheService.setItemStatus( uriStr, CacheItem.CacheState.NONE );
                                }
                            }
                            changed = true;
                        }
                    }
                }

            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is returned boxed as a Boolean, because onPostExecute receives the result
            // as an Object and casts it back.
            return new Boolean( changed );
        }

        @Override
        protected void onPostExecute( Object result )
        {
            // A redraw happens only if the task was not cancelled, something changed and the list
            // view still exists.
            if ( !isCancelled() && ((Boolean) result) && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Turns the player service's local broadcasts into UI changes. Every broadcast is ignored
     * unless the service is playing this list, which also drops any that arrive before the service
     * is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) return;

            if ( "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals( action ) ) {
                String playerText = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );
                // The STATE extra must hold the name of a PlayerState constant. valueOf throws for
                // a null or unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf( playerText );
                switch ( playerState ) {
                    // While a track is preparing, the pause button is shown ahead of time and the
                    // time text is reset and kept visible.
                    case Preparing:
                        // Try to get the current track name from the service (if it's available)
                        if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:
                        if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        // On stop the title is blanked, but a no_track title is left as it is.
                        if ( statusText != null &&
                             !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        // refreshPlaybackControls sets the seek bar range and starts the progress
                        // updater for the new track.
                        refreshPlaybackControls();
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        // While paused, the blinker flashes the current time view. The Preparing,
                        // Stopped and Playing branches stop it through startTitleBlink.
                        if ( blinker != null ) blinker.start();
                        break;

                    default:
                        break;
                }

                // Force redraw of current track indicator in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();

            } else if ( "com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates are skipped while no seek bar is cached, for example after
                // onStop cleared it and before refreshPlaybackControls finds it again.
                if ( seekBar != null ) {
                    // Update progress
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            } else if ( "com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT" );
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track, which matches what the Stopped
                // branch shows.
                if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
                    if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString( R.string.no_track );
                }
                setTrackTitle( nowPlayingText );

            } else if ( !"com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals( action ) &&
                    "com.mivorio.dev531164.app638277.broadcast.ERROR".equals( action ) ) {
                String errorMsg = intent.getStringExtra( "com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE" );
                if ( errorMsg != null ) {
                    setTrackTitle( errorMsg );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list becomes this
     * activity's playlist with the stored shuffle and repeat modes, a missing saved list triggers
     * an expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // This is computed before the playlist field is replaced, so isSamePlaylist() compares
                // against the old list, not the one just loaded.
                boolean buildAudioServicePlaylist = audioService != null &&
                                                    (audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().isSamePlaylist( playlist ));
                // The modes are read from preferences before the playlist field is replaced, so a
                // new list's own modes cannot take their place.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newList = Audio179520_PlaylistManager.getCurrentPlaylist();
                if ( newList != null ) {
                    playlist = newList;

                    // Use repeat and shuffle modes from preferences rather than new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's current track and player state onto
                    // the new list and may install it, before the list view is rebuilt.
                    syncServicePlaylist( playlist );

                    refreshTrackList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // After a load the list is saved again, this time carrying the stored modes
                    // that were applied above.
                    savePlaylist();

                    // When the service had no list, or held the old copy of this list, the new
                    // list is handed over and its start position reset.
                    if ( buildAudioServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();
                    // The blinker is started again because a pause may have happened before the
                    // list was replaced.
                    if ( audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused ) {
                        if ( blinker != null ) blinker.start();
                    }
                }

            } else if ( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable saved list was found, so the list is rebuilt from resources. That
                // expansion sends PLAYLIST_EXPANDED when it finishes.
                expandPlaylist();

            } else if ( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Works like PLAYLIST_LOADED, but no save is sent here, since expandPlaylist asked
                // the manager to save, and the controls are not refreshed.
                boolean buildAudioServicePlaylist = audioService != null &&
                                                    (audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().isSamePlaylist( playlist ));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newList = Audio179520_PlaylistManager.getCurrentPlaylist();
                if ( newList != null ) {
                    playlist = newList;

                    // Use repeat and shuffle modes from preferences rather than new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshTrackList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( buildAudioServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the slot holds no list, so the spinner
                // cannot stay on.
                stopRefreshAnimation();

            } else if ( !"com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                    "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect: it ends the refresh animation
                    // that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Local broadcasts stay within this app's process. All three receivers are registered through
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every use first checks it for
     * null, because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so its loop ends.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private Toast toast = null;

    /**
     * Last toolbar color passed to applyColors. The music control bar is painted with it.
     */
    private int toolbarColor;
    /**
     * Both colors keep this initial value until applyThemeColors manages to resolve a theme color
     * or receives one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between connection and onStop. bindPending is set when a bind is
     * requested and cleared only in onStop. Together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    /**
     * These flags control which context menu entries appear and which handlers act. With the
     * values set here, only Track Info and Share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinker. Each tick applies it to the current time view and then flips it.
     */
    private boolean titleBlinkOn = false;
    private boolean playFirstPending;
    private boolean retainedForConfigChange;

    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is used up once,
     * by refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to TrackLabels.getLabel as the fallback label when a share text comes out empty.
     */
    int playingIndex = -1;
    /**
     * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Kept apart from the view so it can be compared with no_track and saved across recreation.
     */
    private String statusText;
    /**
     * Cached views. onStop clears the title view and seek bar, and the setters look them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshItem;

    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as "GettingTrackInfo", so
     * a restored activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private static boolean firstRun = true;
    /**
     * Volatile, so a value written on one thread is seen by isNewBadHtml on another. It is saved
     * and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 in both means no permission request is pending. Otherwise they hold the sound request
     * code and the track index until the request finishes.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private static MivorioActivity.ActivityHelper accessChecker = new MivorioActivity.ActivityHelper();
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheBinding pendingCacheTask;

    /**
     * refreshAvailable keeps the refresh menu item only for expandable playlists. Both flags are
     * saved in the instance state.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be open. It is saved so the dialog comes back
     * after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Keeps the service reference while bound. On connection it syncs the controls and the
     * playlist, then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();
            // A pause broadcast may have arrived before binding, when the receiver still ignored
            // it, so the blinker is started here.
            if ( audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused ) {
                // May have missed the state change, so start the blinker here
                if ( blinker != null ) blinker.start();
            }

            // Update playlist if needed
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this playlist, the service's instance is adopted,
                // with its order and current index, and the adapter is pointed at it. If the
                // service holds nothing, it gets this list. A different non-empty list is left
                // playing.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        // Force refresh of adapter to reflect new list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                // Same auto-play rules as refreshTrackList. Here, though, a pending play-first
                // request plays track 0 without checking the player state.
                if ( autoPlayTrack >= 0 ) {
                    boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( audioService.isStopped() || (audioService.isPaused() && !sameList) )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;

                    playFirstPending = false;
                } else if ( playFirstPending ) {
                    playTrack( 0 );
                    playFirstPending = false;
                }
            }

            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // cacheBound is set here so onStop knows to unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switchFile is called before requestLoad, with two different file names, and the
            // service receives them in that order.
            cacheService.switchFile( "audio_cache.dat" );
            cacheService.requestLoad( "Audio179520_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // A pending cache action is dropped once the service is gone.
            pendingCacheTask = null;
        }
    };

    // Toggles the current time view on and off while paused
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            // Starting from titleBlinkOn false, the first tick hides the time view and sets the
            // flag to true, and the next tick shows it again.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( titleBlinkOn ? View.VISIBLE : View.INVISIBLE );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    /**
     * Stops any blinking and leaves the current time view visible. It does nothing until the time
     * view has been looked up.
     */
    private void startTitleBlink()
    {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Updates the seek bar and time text from the service once a second. It reschedules itself
     * only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        seekBar.setProgress( pos );
                        setCurrentTimeText( TimeFormatter.format( pos ) );
                    } else {
                        seekBar.setProgress( pos );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) seekBar.postDelayed( this, 1000L );
                }
            }
        }
    };

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from a resource array, not from code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared helper with the key "none".
        return accessChecker.isEnabled( this, "none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio179520_activity_title );
    }

    @Override
    public final void loadAds()
    {
        // The base ads load first, then the content slot in this layout.
        super.loadAds();

        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );
    }

    /**
     * Handles the control bar. Play gives this list to the service and plays its current index.
     * Previous and next go through the service only while it plays this list; otherwise they just
     * move the local selection and redraw. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick( View v )
    {
        if ( v != null ) {
            int id = v.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Without a local playlist, index 0 is sent.
                    playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getString( R.string.Audio179520_activity_title );
                    Analytics.trackEvent( "Audio", "Play", "Audio179520" );
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }

            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }

            } else if ( id == R.id.prev ) {
                // When another list is playing, previous and next change only this list's
                // selection and leave the other playback alone.
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Shuffle switches between its two modes. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );

            } else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch ( mode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // 50 is the request code used for the write settings screen
        if ( requestCode == 50 ) {
            // resultCode is not used. Whether the grant was given is read again through
            // canWriteSettings, and only a pending request with a saved type and index goes on.
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 &&
                        permissionTrackIndex != -1 ) {
                    // Settings permission granted, continue with the storage permission
                    checkStoragePermission( permissionRequestCode, permissionTrackIndex );
                }
            } else {
                // User did not grant permission
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The menu group picks the action and the item id carries the track index, as set up in
     * onCreateItemContextMenu. Unknown groups and id -1 go to the base class. Play-type actions
     * are counted once at the end through logPlay.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();

        // The item id carries the track index; -1 means none
        if ( itemId == -1 ) return super.onContextItemSelected( item );

        int groupId = item.getGroupId();
        boolean logPlay = false;
        switch ( groupId ) {
            // Writing settings may need to be explicitly enabled by the user first
            case 1:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission( 1, itemId );
                    } else {
                        requestSettingsPermission( 1, itemId );
                    }
                }
                break;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission( 2, itemId );
                    } else {
                        requestSettingsPermission( 2, itemId );
                    }
                }
                break;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission( 3, itemId );
                    } else {
                        requestSettingsPermission( 3, itemId );
                    }
                }
                break;

            case 4: {
                if ( shareEnabled ) {
                    Intent intent = null;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemId );
                        if ( audioItem != null ) {
                            String msg = buildNowPlayingText( audioItem );
                            // If the built text is empty, the fallback share text uses the label
                            // for playingIndex.
                            if ( msg.length() == 0 )
                                msg = getString( R.string.listening_to, TrackLabels.getLabel( this, playingIndex ) );
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, msg );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
            } break;

            // Only the progress dialog is shown here. onPrepareDialog for dialog 3 reads
            // pendingTrackInfoItem and starts the lookup.
            case 6:
                // Track info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }
                break;

            // Downloads the track and has the cache service start playback afterwards through a
            // PendingIntent. It works only for downloadable items that are not live streams. The
            // play intent names the playlist, the manager prefix and the title, and carries a
            // nested PendingIntent that reloads the saved playlist.
            case 11:
                // Play after download
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // A new request code for each PendingIntent stops the system from reusing
                        // an earlier one. PendingIntents whose intents match and share a request
                        // code are treated as the same, even when their extras differ.
                        int pendingIntentId = IdGenerator.next();
                        Playlist listToPlay = playlist;
                        String currentTitle = audioItem.title;

                        final Intent playIntent = new Intent( "com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TRACK_INDEX", itemId );
                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );
                        if ( listToPlay != null ) {
                            playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", listToPlay.id );
                        }
                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179520_PlaylistManager.getActionPrefix() );
                        if ( currentTitle != null && !currentTitle.isEmpty() )
                            playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.TITLE", currentTitle );

                        final Intent loadIntent = Audio179520_PlaylistManager.createLoadIntent( this, "Audio179520_playlist.json" );
                        playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE ) );

                        PendingIntent apiCall = PendingIntent.getService( this,
                                pendingIntentId,
                                playIntent,
                                PendingIntent.FLAG_IMMUTABLE );
                        if ( apiCall != null ) {
                            // A bound cache service is called directly. Otherwise the download is
                            // sent as a DOWNLOAD intent with the same URI and autoplay
                            // PendingIntent.
                            if ( cacheService != null ) {
                                // Use current instance
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        apiCall );
                            } else {
                                Intent cacheIntent = new Intent( "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                                cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", apiCall );
                                startService( cacheIntent );
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case 12:
                // Add to cache
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Adds the track to the cache without autoplay, either directly or through
                        // an intent when the service is not bound.
                        if ( cacheService != null ) {
                            cacheService.downloadFile( audioItem.uri );
                        } else {
                            Intent cacheIntent = new Intent( "com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                            cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.AUTOPLAY", false );
                            startService( cacheIntent );
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null ) {
                        cacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;

            case 14:
            case 15:
                playTrack( itemId );
                logPlay = true;
                break;

            // Pause and stop act only on the row that is the current track of the list the service
            // is playing, so other rows cannot stop unrelated playback.
            case 16:
                // Pause the current track of this list
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemId ) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    Intent playIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( playIntent );
                }
                break;

            case 17:
                // Stop the current track of this list
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemId ) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    Intent playIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( playIntent );
                }
                break;

            case 18:
                // Reset playback position
                if ( audioService != null && playlist != null ) {
                    boolean doRefreshUi = false;
                    // For the row now playing, the player rewinds to 0 and the stored progress is
                    // reset too. For other rows only the cache service's stored progress is reset,
                    // which needs a bound cache service.
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( itemId ) ) {
                        // Current track of the current list: also rewind the player
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null ) {
                            cacheService.updateProgress( playlist.getUri( itemId ), 0 );
                        }
                        doRefreshUi = true;
                    } else if ( cacheService != null ) {
                        cacheService.updateProgress( playlist.getUri( itemId ), 0 );
                        doRefreshUi = true;
                    }
                    if ( doRefreshUi ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete from cache
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null ) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent with the URI does it.
                        if ( cacheService != null ) {
                            cacheService.deleteCachedFile( audioItem.uri );
                        } else {
                            Intent cacheIntent = new Intent( "com.mivorio.dev531164.app638277.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri );
                            startService( cacheIntent );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        if ( logPlay ) {
            getEventName();
            getString( R.string.Audio179520_activity_title );
            Analytics.trackEvent( "Audio", "Play", "Audio179520" );
        }

        return true;
    }

    /**
     * Builds the screen and starts getting a playlist. The order is: the music control bar from
     * its stub, the button listeners, the list view, restored dialog and title state, the launch
     * intent's auto-play index, and then the playlist, either built at once or requested from the
     * manager.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio179520_activity_title );

        // Music controls
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById( R.id.prev );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = (ImageButton) findViewById( R.id.next );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        // Playlist
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size lets the RecyclerView skip relayout of itself when items change.
        recyclerView.setHasFixedSize( true );

        // use a linear layout manager for the list
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Retrieve state
        boolean confChange = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A saved item means a lookup was running when the activity was destroyed. The
            // playlist then loads with no age limit.
            if ( pendingTrackInfoItem != null ) confChange = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) setTrackTitle( statusText );
            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshAvailable = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        playFirstPending = false;

        // Generate playlist
        if ( !Audio179520_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio179520_track_types,
                    R.array.Audio179520_track_files );
            if ( playlistExpandable ) {
                // Reload a saved playlist once it is older than 24 hours
                refreshAvailable = true;
                // A fresh start reloads a saved list if it is older than 24 hours (86400000 ms).
                // Recreating with the info dialog open or a lookup pending passes 0 instead.
                loadPlaylist( (!showingTrackInfo && !confChange) ? 86400000L : 0L );

            } else {
                // Build an ordinary playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio179520/playlist_638277_531164_179520";
                expander = expander.fromResources( this,
                        R.array.Audio179520_track_files,
                        R.array.Audio179520_track_titles,
                        R.array.Audio179520_track_descriptions,
                        R.array.Audio179520_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }

        } else {
            // On a fresh start the flags are computed. On recreation they came from the saved
            // state.
            if ( savedInstanceState == null ) {
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable( this,
                                R.array.Audio179520_track_types,
                                R.array.Audio179520_track_files );
            }
            if ( Audio179520_PlaylistManager.isExpanding( this ) ) {
                // Playlist manager is already expanding, so show the refresh animation
                startRefreshAnimation();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );

        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 means the toolbar theme's text color is used.
        applyThemeColors( -1 );
    }

    /**
     * Dialogs made by id: 2 is the track info view and 3 the progress spinner shown during a
     * lookup. The framework keeps each dialog after creation, so per-show content goes in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id ) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from( this );
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int button )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialogInterface )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

            case 3: {
                // Progress dialog while the track info is fetched
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        // Cancelling aborts the running lookup and removes the dialog, so the next
                        // showDialog(3) creates it again and starts a new lookup.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return dialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action, and refresh is kept
     * only when the playlist can be expanded. A refresh animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareInMenu ) {
            MenuItem share = menu.findItem( R.id.share );
            if ( share != null ) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( share != null ) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( refreshAvailable ) {
            refreshItem = menu.findItem( R.id.refresh );

            // Start the animation that was requested before the menu existed
            if ( refreshAnimating ) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Menu setup finishes through the base activity's createOptionsMenu helper.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any tasks queued
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. handled false sends an item on to the base class as well; the
     * shuffle items do so even after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.share: {
                // Share the current track
                String currentTitle = "";
                // With an active player, the share text is the service's now-playing text plus the
                // current item's URL. Without one it describes the playlist's selected item. An
                // empty result falls back to the playingIndex label.
                if ( audioService != null && audioService.hasTrack() ) {
                    // There is a player active, so use it for state
                    String streamTitle = audioService.getNowPlayingText();
                    if ( streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals( getString( R.string.no_track ) ) ) {
                        currentTitle = getString( R.string.listening_to, streamTitle );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasUrl() ) {
                        if ( currentTitle.length() > 0 ) currentTitle += " ";
                        currentTitle += currentItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    // Report playlist selection
                    currentTitle = buildNowPlayingText( playlist.getCurrentItem() );
                }

                if ( currentTitle.length() == 0 )
                    currentTitle = getString( R.string.listening_to,
                                              TrackLabels.getLabel( this, playingIndex ) );
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, currentTitle );
                startActivity( intent );
            } break;

            case R.id.stop:
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( shuffleMode, null );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( shuffleMode, null );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are applied only with a playlist. Without one the item goes to
                // the base class.
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                } else
                    handled = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild, so the list returns to the same
                // place when refreshTrackList runs on PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString( R.string.Audio179520_activity_title );
                Analytics.trackEvent( "Audio", "Refresh", "Audio179520" );
                Analytics.trackEvent( "Audio", "Refresh", null );
                break;

            default:
                handled = false;
                break;
        }

        // Allow default handling in superclass
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the list position and player state even if the activity is destroyed
        // without onStop running.
        saveListPosition();

        retainedForConfigChange = false;
    }

    /**
     * Fills dialogs just before each display. Dialog 2 gets the track info texts. For dialog 3 the
     * lookup is started here, so each display of the spinner starts a new one.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            case 2: {
                // Fill the track info dialog
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString( R.string.track_has_no_title ) );

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
                        if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
                        if ( artistLine != null ) artistLine.setVisibility( View.GONE );
                        if ( textView != null ) textView.setVisibility( View.GONE );
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
                        if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
                        if ( albumLine != null ) albumLine.setVisibility( View.GONE );
                        if ( textView != null ) textView.setVisibility( View.GONE );
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
                        if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
                        if ( yearLine != null ) yearLine.setVisibility( View.GONE );
                        if ( textView != null ) textView.setVisibility( View.GONE );
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
                        if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
                        if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
                        if ( textView != null ) textView.setVisibility( View.GONE );
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
                        if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                        }
                    } else {
                        if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
                        if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
                        if ( textView != null ) textView.setVisibility( View.GONE );
                    }
                }
            } break;

            case 3: {
                // Start fetching the track info
                final AudioItem item = pendingTrackInfoItem;
                if ( item != null ) {
                    // For a live stream that does not match lastBadHtml, a metadata lookup starts.
                    // For one that does, the dialog opens at once with empty metadata.
                    if ( item.type.isLiveStream() ) {
                        if ( isNewBadHtml( item.uri ) ) {
                            pendingTrackInfoItem = item;
                            final MetadataTask metadataTask = new MetadataTask( new Audio179520ItemListener( this, item ) );
                            trackInfoTask = metadataTask;
                            metadataTask.execute( new String[]{ item.uri } );
                            return;
                        }
                        showTrackInfo( item, TrackMetadata2.empty() );
                        return;
                    }

                    pendingTrackInfoItem = item;

                    // Bundled assets are opened by path, with the playlist folder in front when
                    // there is one: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if ( item.isAsset() ) {
                        // Bundled asset
                        final AssetInfoTask assetTask = new AssetInfoTask( new Audio179520MetadataListener( this, item ) );
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if ( folderPath != null && !"".equals( folderPath ) ) {
                                StringBuilder sb = new StringBuilder();
                                sb.append( folderPath );
                                sb.append( "/" );
                                sb.append( url );
                                url = sb.toString();
                            }
                            AssetFileDescriptor afd = getAssets().openFd( url );
                            assetTask.execute( new AssetFileDescriptor[]{ afd } );
                            return;
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Audio179520ErrorRunnable( this, item ) );
                            }
                            return;
                        }
                    }

                    // Any other item is looked up remotely by its URI.
                    final RemoteInfoTask remoteTask = new RemoteInfoTask( new Audio179520MetadataListener( this, item ) );
                    trackInfoTask = remoteTask;
                    remoteTask.execute( new String[]{ item.uri } );
                    return;
                }

                // With no pending item, a toast runnable is posted and the error is recorded in
                // analytics.
                if ( handler != null )
                    handler.post( new Audio179520ToastRunnable( this ) );
                Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
            } break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. Repeat starts at the off entry and changes only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Check selection
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                int repeatModeItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem( repeatModeItem );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission, and a grant runs setTrackAsSound with
     * types 1, 2 or 4. The index comes from permissionTrackIndex, because the callback does not
     * carry one. An empty grant array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults )
    {
        switch ( requestCode ) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound( permissionTrackIndex, 1 );
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound( permissionTrackIndex, 2 );
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound( permissionTrackIndex, 4 );
                }
            } break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed on to the base class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A list last expanded is expanded
        // again, and a list last saved is reloaded if older than 24 hours. Any other manager
        // status changes nothing.
        if ( playlistExpandable ) {
            AdLoader.refresh();

            PlaylistStatus status = Audio179520_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                // Reload if the saved playlist is older than 24 hours
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The pending item is stored only when a lookup is running, and its presence tells
        // onCreate to restore with no reload age.
        if ( pendingTrackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is left out, and onCreate reads its default of 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", refreshAvailable );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds the player service with its START action and binds the cache service, each only if not
     * bound already. Then it registers the three local receivers, and the controls are refreshed
     * at the end.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // bindPending also covers a bind already requested by playTrack that has not connected
        // yet.
        if ( !serviceBound && !bindPending ) {
            // Bind service.
            bindPending = true;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev531164.app638277.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            playIntent.putExtra( "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0 );
            bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if ( !cacheBound ) {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        }

        if ( audioReceiver == null ) {
            // The player receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev531164.app638277.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null ) {
            // The playlist receiver listens for loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev531164.app638277.Audio179520.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Releases everything onStart set up. An expandable list is saved first unless the manager is
     * already saving or expanding. Then the sync task is cancelled, both services are unbound and
     * all three receivers are unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Audio179520_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            bindPending = false;
        }

        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // These cached views are cleared so they are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;

        if ( blinker != null ) blinker.stop();
        // The refresh animation stops and its pending flag is cleared, so it does not resume when
        // the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds a row's context menu. The item id is the row index and the group id is the action
     * that onContextItemSelected switches on. Rows outside the list get no entries. Ringtone also
     * requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        // Sanity check (in case data was removed from another view)
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                // Track Info
                menu.add( 6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneEnabled && hasPhoneService() ) {
                // Set as Ringtone
                menu.add( 1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled ) {
                // Set as Notification Sound
                menu.add( 2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled ) {
                // Set as Alarm Sound
                menu.add( 3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled ) {
                menu.add( 4,
                        index,
                        0,
                        R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public final void onItemClick( int id )
    {
        // Negative ids are ignored. Any other row plays at once and is counted as a play.
        if ( id < 0 ) return;

        playTrack( id );

        getEventName();
        getString( R.string.Audio179520_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio179520" );
    }
}
