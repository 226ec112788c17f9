/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, previous and next intents while mirroring
 * that service's state in the seek bar, time labels and title. onStart binds the player and cache
 * services and registers local receivers for player state, playlist manager results and ringtone
 * results; onStop saves an expandable playlist when the manager is idle, then unbinds and
 * unregisters them. Loading and expansion run through Audio179553_PlaylistManager as a started
 * service, and its broadcasts replace the playlist field and push it into the player. Shuffle and
 * repeat modes live in a named preferences file, the list scroll position in activity preferences,
 * and track info, refresh and status state in the saved instance bundle.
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

public class Audio179553 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the player's live status. It returns whether any record changed, so
     * onPostExecute knows whether the list needs redrawing. onStop cancels the field copy of this
     * task, and the loops check isCancelled between items so a cancelled run stops early.
     */
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads its
         * playlist, services and isCachedFile helper without a null check on this field.
         */
        Audio179553 activity;

        /**
         * Runs off the main thread and takes one of two passes. With an audio service bound, each
         * item's file flag is fixed, queued items may start downloading, and the record of the
         * player's current item is set to the live playback state. With no audio service, only the
         * file flags are fixed. Nothing is done unless both the playlist and the cache service are
         * present.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {
            // Set by any record update that should make the list redraw; it is returned boxed and
            // read back in onPostExecute.
            boolean changed = false;
            if( activity.playlist != null && activity.cacheService != null ) {
                // Both policy flags are read once per run. With caching disabled, policy is false,
                // so fileExists comes out false for every record and each cached flag gets
                // cleared, even if the file is still on disk.
                boolean policy = CachePolicy.isCacheEnabled();
                boolean autoDl = CachePolicy.isAutoDownloadEnabled();

                if( activity.audioService != null ) {
                    // The player's current item is only used when this screen's playlist is the
                    // one the service holds. Otherwise AudioItem.empty() stands in, and the
                    // sameItem checks below treat every row as not current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if( currentItem != null ) {
                            String url = currentItem.uri;
                            boolean sameItem = currentItem.matches(audioItem);
                            CacheItem.CacheState state;

                            // Only URLs the cache service already has a record for are reconciled;
                            // every other item skips straight to the current-item check.
                            if( activity.cacheService.isDownloaded(url) ) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                boolean fileExists;

                                // A record flagged as cached whose file is gone, or whose flag is
                                // kept while caching is off, gets its flag cleared. Example:
                                // policy false makes fileExists false, so setItemFlag(url, false)
                                // runs and changed becomes true.
                                if( item.cached ) {
                                    fileExists = policy && activity.isCachedFile(item.fileName);

                                    if( !fileExists ) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    fileExists = policy && activity.isCachedFile(item.fileName);

                                    if( fileExists ) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                state = item.state;
                                // With auto download on, a queued record starts its download, but
                                // only for items that can be downloaded and are not live streams.
                                if( autoDl && state == CacheItem.CacheState.QUEUED ) {
                                    if( currentItem.isDownloadable() && !currentItem.type.isLiveStream() ) {
                                        activity.cacheService.downloadFile(currentItem.uri);
                                    }
                                } else if( (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !sameItem) ) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the player's current item in the active playlist goes on to
                            // take the live playback state; every other row ends its iteration
                            // here.
                            if( !isCurrentPlaylist || !sameItem ) {
                                continue;
                            }
                            // Maps the player's status onto the record: a streaming source becomes
                            // STREAMING, local playback becomes PLAYING, and a paused player
                            // becomes PAUSED. A stopped player leaves the record as it is and does
                            // not set changed.
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            } else {
                                if( activity.audioService.isPaused() ) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current item, so this pass only repairs the
                    // cached flag and DOWNLOADED state, with the same rules as the branch above.
                    int size = activity.playlist.size();

                    for( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if( currentItem != null ) {
                            String url = currentItem.uri;
                            if( activity.cacheService.isDownloaded(url) ) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                boolean fileExists;

                                if( item.cached ) {
                                    fileExists = policy && activity.isCachedFile(item.fileName);

                                    if( !fileExists ) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    fileExists = policy && activity.isCachedFile(item.fileName);
                                    if( fileExists ) {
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
            } else if( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so the untyped AsyncTask can hand the flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean changed = ( (Boolean)result );

            // A cancelled task skips the redraw, since onStop may already have dropped the
            // screen's bindings.
            if( !isCancelled() ) {
                if( changed.booleanValue() ) {
                    android.support.v7.widget.RecyclerView.Adapter adapter;
                    // The adapter is fetched inside the condition so a list that is not yet set up
                    // is skipped instead of dereferenced.
                    if( activity.recyclerView != null && ( (adapter = activity.recyclerView.getAdapter())
                            != null ) ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share line for one item. A non-empty title gets the non-empty album, artist and
     * year in parentheses, joined by commas, and the uri follows after a space when hasUrl is
     * true. With no title, the uri alone is used when it is non-empty. Example: title T, album A,
     * artist B, year Y gives "T (A, B, Y)"; artist B with year Y only gives "T (B, Y)". The text
     * is then placed into the listening_to string resource, including when it is empty, such as
     * for a null item.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if( item != null ) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;


            // A missing or empty title falls back to the raw uri, and no album or artist details
            // are added in that case.
            if( title == null || title.length() <= 0 ) {
                String u = item.uri;
                if( u != null && u.length() > 0 ) {
                    text = item.uri;
                }
            } else {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is only added when at least one of album, artist or year
                // is present; a title alone is used as is.
                if( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if( hasAlbum ) {
                        // The opening parenthesis is already on title, so album follows it
                        // directly and artist and year are each added with a leading comma.
                        String merged = title + album;
                        if( hasArtist ) {
                            merged = merged + ", " + artist;
                        }
                        title = merged;
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasArtist ) {
                        title = title + artist;
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                // The link is added after the title text, with a separating space only when text
                // is non-empty.
                if( item.hasUrl() ) {
                    if( text.length() > 0 ) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString( R.string.listening_to, new Object[] {
                text
        } );
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * it will accept in milliseconds. onCreate passes 0 while restoring a track info dialog or
     * lookup, and otherwise one day, which is 24*60*60*1000 = 86,400,000 ms; onRestart also uses
     * one day. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast
     * to PlaylistManagerReceiver.
     */
    private void requestLoad( long maxAgeMillis ) {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.action.LOAD", null, this,
                Audio179553_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the pending lookup; the track-info helpers call it once they take over its result.
     */
    void endTrackInfoLookup() {
        // Clearing both fields means onSaveInstanceState no longer saves the item, and the cancel
        // listener of dialog 3 finds no task and does nothing.
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        // Makes the next fill of dialog 2 scroll the description back to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Called once a metadata lookup has finished. It clears the lookup fields right away, then
     * posts to the main thread, where it dismisses progress dialog 3, builds the title and the
     * stream status text, resets the other info fields and opens dialog 2, which onPrepareDialog
     * fills from those fields. Artist, album and year are blanked so that their sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the progress dialog rather than just hiding it, so the
                    // next lookup gets a new one and onPrepareDialog runs again for it.
                    removeDialog(3);

                    String shout = "";

                    // != compares by reference, so only the very instance returned by
                    // TrackMetadata2.empty() counts as having no metadata. onPrepareDialog passes
                    // that instance for a live stream whose uri equals lastBadHtml.
                    if( info != null && info != TrackMetadata2.empty() ) {
                        String nl = System.getProperty("line.separator");
                        String serverName = info.getSongTitle();

                        // A non-empty song title from the stream is shown under the item title
                        // after two line separators; otherwise the item title stands alone.
                        if( serverName.length() > 0 ) {
                            trackTitle = item.title + nl + nl + serverName;
                        } else {
                            trackTitle = item.title;
                        }

                        String shoutStatus;
                        // Any non-zero status reads as online and zero as offline.
                        if( info.status != 0 ) {
                            shoutStatus = getString(R.string.metadata_status_online);
                        } else {
                            shoutStatus = getString(R.string.metadata_status_offline);
                        }

                        // The stream text has five lines: status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate. No separator follows the
                        // bitrate line.
                        shout = shoutStatus + nl;
                        shout += getString(R.string.metadata_current_listeners, Integer.valueOf(
                                info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl;
                        shout += getString(R.string.metadata_peak_listeners, Integer.valueOf(
                                info.peakListeners)) + nl;
                        shout += getString(R.string.metadata_max_listeners, Integer.valueOf(
                                info.maxListeners)) + nl;
                        shout += getString(R.string.metadata_bitrate, Integer.valueOf(
                                info.bitrate));
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shout;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // While this flag is set, onPrepareDialog fills dialog 2 and
                    // onSaveInstanceState records its scroll position; the OK button and cancel
                    // listener clear it.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label depends on whether the item's uri differs from lastBadHtml,
                    // as tested by isNewBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Draws the shuffle button for a mode. SEQUENTIAL resets the icon and uses the muted
     * indicatorColor. SHUFFLE keeps the current drawable and tints it with tintColor. Any other
     * mode resets the icon, uses indicatorColor and returns early. A missing button is skipped.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if( button != null ) {
            int color;
            switch( mode ) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }


            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * Applies a shuffle mode to both copies of the playlist, then updates the button, saves the
     * mode under PLAYLIST_MODE and shows the toast if one is given. The screen's playlist is
     * reshuffled first, so the service's playlist is only reshuffled when its order now differs
     * from that result, or when this screen has no playlist. Sequential mode only sets the field,
     * so the current order is kept.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMsg ) {
        SharedPreferences prefs;

        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads preferences before
                // any field, sees the new value on the next toggle.
                editor.commit();
            }
        }

        if( toastMsg != null && toastMsg.length() > 0 ) {
            showToast(toastMsg);
        }

    }

    /**
     * Draws the repeat button: OFF uses the plain icon in indicatorColor, ONE_TRACK the repeat-one
     * icon in tintColor, and ALL_TRACKS the plain icon. In the ALL_TRACKS case the SRC_IN filter
     * applied after the switch is the one left on the view, so it ends up in tintColor. Any other
     * value uses the plain icon in indicatorColor and returns early.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if( indicator != null ) {
            int color;

            switch( mode ) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = tintColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the player service first, then to the screen's playlist, redraws
     * the button, saves it under REPEAT_MODE and shows the toast if one is given. Any of the first
     * two targets that is null is skipped.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMsg ) {
        SharedPreferences sharedprefs;

        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        sharedprefs = getPrefs();
        if( sharedprefs != null ) {
            SharedPreferences.Editor editor = sharedprefs.edit();

            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if( toastMsg != null && toastMsg.length() > 0 ) {
            showToast(toastMsg);
        }

    }

    /**
     * One click listener serves both buttons and must tell them apart through its which argument;
     * the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener onclick,
                                    DialogInterface.OnCancelListener oncancel ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclick)
                .setNegativeButton(android.R.string.cancel, onclick).setOnCancelListener(oncancel).create().show();
    }

    /**
     * Shows the pause button only while the player is playing this screen's own playlist; in every
     * other case the play button is shown. Playback of another playlist therefore still shows play
     * here. The int only serves as a flag: 1 means playing.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        int visibility;
        if( isPlaying && isPlaylistActive() ) {
            visibility = 1;
        } else {
            visibility = 0;
        }

        // Button views are looked up once and cached; onStop does not clear these two fields.
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if( playButton != null ) {
            if( visibility != 0 ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            if( visibility != 0 ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service builds for that name. An unbound cache service makes every file count
     * as missing.
     */
    private boolean isCachedFile( String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                ( new File(cacheService.getFilePath(fileName)) ).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new. onPrepareDialog uses it to decide whether a live stream's
     * metadata is fetched.
     */
    private boolean isNewBadHtml( String toFind ) {
        return toFind != null && !toFind.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, after the write-settings check. type 1, 2 and 3 mean
     * ringtone, notification and alarm. The type and row are stored as pending first, because a
     * permission answer arrives later in onRequestPermissionsResult, which reads pendingTrack.
     * When storage writing is already granted, the sound is set at once and the pending values go
     * back to -1.
     */
    private void setRingtoneWhenPermitted( int type, int track ) {
        pendingType = type;
        pendingTrack = track;

        // A result other than PERMISSION_GRANTED means storage writing is not yet allowed.
        if( ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
            // The platform reports that an explanation should be shown, so the request only goes
            // out after the user confirms the dialog.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which ) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can map the result back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio179553.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"
                                                }, pendingType);
                                        return;
                                }

                                // Reached for the negative button and any other value of which;
                                // the flow is abandoned by resetting both pending values.
                                pendingType = -1;
                                pendingTrack = -1;

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, type);
        } else {
            // Maps the menu's type codes onto RingtoneManager types; any other value sets nothing
            // but still clears the pending values.
            switch( type ) {
                default:
                    break;
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Reuses a single Toast and changes its text, so a quick series of messages updates one toast
     * instead of queueing several. Null or empty messages are ignored.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the system still refuses writes to settings. On
     * confirmation it opens the system screen that manages this app's write-settings access, with
     * request code 50, and onActivityResult picks the flow up again from the pending values. The
     * negative button, any other value of which, and cancel all reset both pending values.
     */
    private void requestSettingsPermission( int type, int track ) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The view is looked up lazily and kept; the field is not cleared in onStop.
     */
    private void setTimeTotal( String duration ) {
        if( timeTotalView == null ) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if( timeTotalView != null ) {
            timeTotalView.setText(duration);
        }
    }

    /**
     * Sets tintColor and indicatorColor and tints the playback controls, time labels and mode
     * buttons. With -1, the text color of the toolbar theme is used; if that theme attribute does
     * not resolve, tintColor keeps its current value. indicatorColor is then a secondary shade
     * derived from tintColor when a toolbar theme exists, and equals tintColor otherwise.
     */
    private void applyTheme( int color ) {
        if( color == -1 ) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( id != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Falls back to the tint itself so the mode buttons get a color even without a toolbar
        // theme.
        indicatorColor = tintColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( id != 0 ) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils
                    .getThemedContext(this, id), tintColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null ) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if( pause != null ) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if( title != null ) {
            title.setTextColor(tintColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);

        if( time != null ) {
            time.setTextColor(tintColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if( prev != null ) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if( next != null ) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if( indicator != null ) {
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if( indicator != null ) {
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView)findViewById(R.id.time_total);

        if( duration != null ) {
            duration.setTextColor(tintColor);
        }
    }

    /**
     * Checks each requirement in turn and shows a long toast for the first one that fails:
     * external storage mounted, a playlist present, a valid row, not a live stream, and a phone
     * radio when the target is the ringtone. Only when all pass does it start SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. The results come back as
     * local broadcasts handled by SetRingtoneReceiver.
     */
    private void setRingtone( int track, int type ) {
        String externalState = Environment.getExternalStorageState();

        // This literal is the value of Environment.MEDIA_MOUNTED, so any other storage state, such
        // as read-only, ends with the no-storage toast.
        if( "mounted".equals(externalState) ) {
            if( playlist != null ) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[] { getTypeLabel(type)
                                }), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds can
                        // still be set on a device without a phone radio.
                        if( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[] { getTypeLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent( String current ) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if( timeCurrentView != null ) {
            timeCurrentView.setText(current);
        }
    }

    /**
     * Starts playback of one row. The row becomes the playlist's current index, and the item is
     * looked up through the adapter, so recyclerView must already exist. The service gets this
     * playlist, starts at position 0 with auto-resume off, and receives a play intent carrying the
     * row index. Without a service or an item it stops after setting the index.
     */
    private void playTrack( int track ) {
        if( playlist != null ) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;

        if( audioItem == null || audioService == null ) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", track);
        startService(intent);

        // Dropping the cached view makes the next updatePlaybackUi take the title from the
        // service, since it checks titleView for null.
        titleView = null;


        // When not yet bound, the same play intent is used to bind, and onServiceConnected
        // refreshes the UI once the connection arrives; bindPending keeps onStart from binding a
        // second time meanwhile.
        if( !serviceBound ) {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, because onSaveInstanceState
     * saves it and other code compares it against the no_track string.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if( titleView == null ) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if( titleView != null ) {
            titleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager type to its label, for use in the error toasts of setRingtone. Any
     * other type throws IllegalArgumentException, so the callers only pass the three types shown.
     */
    private String getTypeLabel( int type ) {
        int resId;
        switch( type ) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Gives "audio_event", the lower-cased activity type joined to a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the background. A new expander
     * playlist with the saved shuffle and repeat modes is placed in the manager's static current
     * playlist, then an EXPAND request names the resource arrays and the file it saves to after
     * expanding. The refresh spinner starts here, and PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179553_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179553/playlist_638277_531164_179553";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();


        // Set before startService, so the manager's shared slot already holds this playlist when
        // the EXPAND request is handled.
        Audio179553_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179553_track_files);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179553_track_titles);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179553_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179553_track_types);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then scrolls back to
     * the row saved by saveListIndex. With a playlist and a player present it handles pending
     * auto-play: a track from the launching intent is played once and then cleared, or else row 0
     * is played when autoPlayFirst is set. Both only start when the player is stopped, or paused
     * on a different playlist.
     */
    private void refreshList() {
        SharedPreferences prefs;

        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R
                    .layout.audio_list_row_audio179553));
        } else {
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
                ( (PlaylistAdapter)adapter ).setPlaylist(playlist);
            }
        }

        // This is the activity's own preferences file, separate from the named one used for the
        // shuffle and repeat modes.
        prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            int pos = prefs.getInt("listIndex", 0);

            if( layoutManager != null ) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if( playlist == null || audioService == null ) {
            return;
        }

        if( autoPlayTrack >= 0 ) {
            boolean samePlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());

            // Parsed as isStopped() || (isPaused() && !samePlaylist).
            if( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                playTrack(autoPlayTrack);
            }

            // The requested track is used at most once, whether or not it was played.
            autoPlayTrack = -1;
        } else if( autoPlayFirst ) {
            boolean samePlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
            if( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                playTrack(0);
            }
        } else {
            // With nothing to auto-play, it returns without touching autoPlayFirst.
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Resets the seek bar and current-time label to zero without touching the total time or title.
     */
    private void resetProgress() {
        if( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if( seekBar != null ) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * The saved preference wins and defaults to OFF when the key is absent. An unknown stored name
     * makes valueOf throw IllegalArgumentException. mode is only null when no preferences object
     * is returned; then the playlist's mode is used, then the player's, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if( mode == null ) {
            if( playlist != null ) {
                return playlist.repeatMode;
            }

            if( audioService != null ) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL:
     * preferences, then playlist, then player service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if( mode == null ) {
            if( playlist != null ) {
                return playlist.shuffleMode;
            }

            if( audioService != null ) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible since the layout manager
     * reports -1. With a playlist, its player state and current index are saved too. refreshList
     * reads listIndex back to restore the scroll.
     */
    private void saveListIndex() {
        if( layoutManager != null ) {
            int[] completelyVisible = new int[1];
            completelyVisible[0] = layoutManager.findFirstCompletelyVisibleItemPosition();
            int visibleIndex;
            visibleIndex = completelyVisible[0] == -1 ? 0 : completelyVisible[0];

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();

                if( editor != null ) {
                    editor.putInt("listIndex", visibleIndex);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when a player is bound and it holds the same playlist as this screen. Transport
     * buttons and player broadcasts use it to decide whether the player belongs to this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                .getPlaylist());
    }

    /**
     * Writing system settings became a permission the user grants separately from API 23; on older
     * versions the manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager telmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telmgr == null || telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item exists, its action view is expanded at once and refreshing stays
     * false. Otherwise refreshing is set, so onCreateOptionsMenu starts the spinner once the item
     * exists and onSaveInstanceState keeps the request across recreation.
     */
    private void startRefreshing() {
        boolean flag;

        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        } else {
            flag = true;
        }
        refreshing = flag;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending request.
     */
    private void stopRefreshing() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Syncs the playback controls with the player. With no player, or a player holding another
     * playlist, it disables and zeroes the seek bar, shows play, shows 0:00 times and the no_track
     * title, stops blinking and redraws the list. Otherwise the seek bar range and position and
     * both time labels follow the player's current track, the once-a-second updater starts while
     * playing, a seek listener is installed and the buttons are set.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if( seekBar != null ) {
            if( audioService == null || !isPlaylistActive() ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            seekBar.setEnabled(true);

            if( audioService.hasTrack() ) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced from the player when no view is cached, no text is
                // stored, or the text is still no_track. A broadcast or error text that was shown
                // earlier stays in place.
                if( titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currTime;
                int pos = audioService.getPosition();
                // The player reports -1 when it has no position; that shows as 0 and 0:00.
                if( pos != -1 ) {
                    seekBar.setProgress(pos);
                    currTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    currTime = "0:00";
                }

                setTimeCurrent(currTime);

                String totalTime;
                int duration = audioService.getDuration();
                if( duration != -1 ) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }

                setTimeTotal(totalTime);

                if( audioService.isPlaying() ) {
                    // Starts the progressUpdater chain, which reposts itself every 1000 ms while
                    // the player is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged( SeekBar seekBar,
                                                     int progress, boolean fromUser ) {
                    // Only user drags count. The player is only sought while it plays this
                    // screen's playlist, but the label follows the drag in every case.
                    if( fromUser && audioService != null ) {
                        if( isPlaylistActive() ) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch( SeekBar seekbar ) {
                }

                @Override
                public final void onStopTrackingTouch( SeekBar seekbar ) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to save it to PLAYLIST_FILENAME. A PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void saveSharedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.action.SAVE", null, this,
                Audio179553_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio179553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink runnable leaves the time label invisible on every other tick, so stopping the
     * blinker also forces the label back to visible. Nothing happens before the time view has been
     * found.
     */
    private void stopBlink() {
        if( blinker != null && timeCurrentView != null ) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player while keeping its position. When
     * the player's playlist is the same list but not equal to this screen's, the current index is
     * carried over. The player's own index is used if it still points at the playing item;
     * otherwise the item is searched for, by object and then by uri. If the player holds an
     * unrelated playlist, it returns and leaves it alone. Example: the player is on row 3, row 3
     * is the playing item, and the new list has row 3, so the new list's current index becomes 3.
     */
    private void applyPlaylist( final Playlist playlistToApply ) {
        if( audioService != null && playlistToApply != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.prepare();
                if( !servicePlaylist.isEqualTo(playlist) ) {
                    // A player busy with a different playlist keeps it; the new playlist is
                    // neither adjusted nor pushed.
                    if( !servicePlaylist.isSamePlaylist(playlistToApply) ) {
                        return;
                    }

                    int indexToPlay = servicePlaylist.getCurrentIndex();

                    if( indexToPlay != -1 && AudioItem.areSame(servicePlaylist
                            .getItem(indexToPlay), audioService.getCurrentItem()) ) {
                        if( playlistToApply.isValidIndex(indexToPlay) ) {
                            playlistToApply.setCurrentIndex(indexToPlay);
                        }
                    } else {
                        AudioItem item = audioService
                                .getCurrentItem();
                        if( item != null ) {
                            indexToPlay = playlistToApply.indexOf(item);
                            // A rebuilt playlist may hold new item objects for the same tracks, so
                            // the uri is tried when the object lookup finds nothing.
                            if( indexToPlay == -1 ) {
                                indexToPlay = playlistToApply
                                        .indexOfUri(item.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }

                        if( playlistToApply.isValidIndex(indexToPlay) ) {
                            playlistToApply.setCurrentIndex(indexToPlay);
                        }
                    }
                }

                // The new playlist takes the player's state whenever the player has a playlist,
                // including when no index needed carrying over.
                playlistToApply.playerState = audioService.getState();
            }

            // Also reached when the player has no playlist yet; that case pushes the new one
            // without any index sync.
            audioService.setPlaylist(playlistToApply);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 for the layout color leaves the controls background alone; the text color is passed on to
     * applyTheme, where -1 means the theme's own color.
     */
    @Override
    protected final void applyColors( int layoutColor, int textColor ) {
        if( layoutColor != -1 ) {
            this.layoutColor = layoutColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if( controls != null ) {
                controls.setBackgroundColor(this.layoutColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the row index. Track info (group 6) is
     * only offered when the row has an item. The ringtone, notification, alarm and share entries
     * (groups 1 to 4) each depend on their capability flag, and the ringtone also needs a phone
     * radio. Invalid rows get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, final int index ) {
        if( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);
            if( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( canSetRingtone && hasPhone() ) {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }

            if( canSetNotification ) {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }

            if( canSetAlarm ) {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( canShare ) {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played
     * and counted as a play event.
     */
    @Override
    public final void onItemClick( int index ) {
        if( index < 0 ) {
            return;
        }

        playTrack(index);
        String eventName = eventName();

        String eventValue = getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio179553");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestSettingsPermission. If writing is now allowed and both pending values are set, the
     * flow continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode,
                                     Intent data ) {
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( pendingType != -1 && pendingTrack != -1 ) {
                    setRingtoneWhenPermitted(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this screen's playlist to the player and
     * starts it at the playlist's current index, or 0 without a playlist. Pause and stop only send
     * the matching action to the player. Previous and next send the action to the player when it
     * holds this playlist; otherwise they only move this playlist's current row and redraw the
     * list. The shuffle button toggles between the two modes, and the repeat button cycles through
     * the three.
     */
    @Override
    public void onClick( View view ) {
        if( view == null ) {
            return;
        }

        int viewID = view.getId();

        if( viewID == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist
                        .getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = eventName();

                String eventValue = getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio179553");
            }
        } else if( viewID == R.id.pause ) {
            if( audioService != null ) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if( viewID == R.id.stop ) {
            if( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if( viewID == R.id.prev ) {
            if( isPlaylistActive() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            //If not our service
            else if( playlist != null ) {
                // With no player on this playlist, only the highlighted row moves; nothing starts
                // playing.
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewID == R.id.next ) {
            //If our service
            if( isPlaylistActive() ) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            //If not our service
            else if( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewID == R.id.indicator_shuffle ) {
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if( viewID == R.id.indicator_repeat ) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch( mode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches a context menu choice. The group id selects the action and the item id is the
     * row. Groups 1 to 3 set a sound, 4 shares the row, 6 opens track info, 11 downloads and then
     * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds,
     * and 19 deletes the cached file. Unknown groups go to super. Any known group that ends with
     * break still returns true, and an item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        AudioItem audioItem;
        int index = item.getItemId();

        if( index != -1 ) {
            switch( item.getGroupId() ) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    if( canSetRingtone ) {
                        // The write-settings access is checked before the storage permission; when
                        // it is missing, the system screen comes first and onActivityResult
                        // resumes the flow.
                        if( canWriteSettings() ) {
                            setRingtoneWhenPermitted(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if( canSetNotification ) {
                        if( canWriteSettings() ) {
                            setRingtoneWhenPermitted(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if( canSetAlarm ) {
                        if( canWriteSettings() ) {
                            setRingtoneWhenPermitted(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if( canShare ) {
                        Intent intent = null;
                        if( playlist != null ) {
                            audioItem = playlist.getItem(index);
                            if( audioItem != null ) {
                                String nowPlaying = nowPlayingText(audioItem);
                                if( nowPlaying.length() == 0 ) {
                                    nowPlaying = getString(R.string.listening_to, new Object[] {
                                            TrackLabels.getLabel( this, currentTrack )
                                    });
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( intent != null ) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if( audioItem != null ) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // dialog 3 reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if( audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream() ) {
                            // A PendingIntent is matched on its request code, not its extras, so a
                            // fresh code keeps each download's play request from replacing an
                            // earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                            if( currentPlaylist != null ) {
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio179553_PlaylistManager.getActionPrefix());
                            if( title != null && !title.isEmpty() ) {
                                playIntent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio179553_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            // The load request for this playlist's file goes along inside the play
                            // request as its own PendingIntent, with a separate fresh request
                            // code.
                            playIntent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if( autoPlayIntent == null ) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; without one, the same
                            // request goes to AudioCacheService as a started DOWNLOAD intent with
                            // auto-play set.
                            if( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }

                            String eventName = eventName();

                            String eventValue = getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio179553");
                        }
                    }
                    break;
                case 12:
                    if( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        // Only items that can be downloaded and are not live streams are
                        // downloaded; the started intent has auto-play off.
                        if( audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream() ) {
                            if( cacheService != null ) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if( playlist != null && cacheService != null ) {
                        audioItem = playlist.getItem(index);
                        if( audioItem != null ) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    String eventName = eventName();

                    String eventValue = getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio179553");
                    return true;
                // Pause, stop and rewind only act on the row that is the player's current item in
                // this screen's playlist; for any other row the case ends at break and nothing
                // changes.
                case 16:
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index) ) {
                            // startPosition and auto-resume are reset before the intent is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index) ) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                case 18:
                    if( audioService != null && playlist != null ) {
                        boolean changed = false;
                        String url;

                        // The playing row is sought to 0 and its saved progress is cleared.
                        // Another row only has its saved progress cleared, which needs the cache
                        // service. The list is redrawn when anything changed.
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index) ) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if( cacheService != null ) {
                                url = playlist.getUri(index);
                                cacheService.updateProgress(url, 0);
                            }
                            changed = true;
                        } else if( cacheService != null ) {
                            url = playlist.getUri(index);
                            cacheService.updateProgress(url, 0);
                            changed = true;
                        }

                        if( changed ) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if( audioItem != null ) {
                            if( cacheService != null ) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order. It inflates the controls stub, wires the button clicks
     * and builds the list, then restores the dialog, status and refresh state from the bundle and
     * reads an AutoPlayTrack index from the launching intent. Next it picks a playlist source:
     * when the manager is idle, an expandable playlist is loaded from file, and any other is built
     * straight from the resource arrays. When the manager is busy, only the flags are recomputed.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle( com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title );

        ViewStub mediaControls = (ViewStub) findViewById( com.mivorio.dev531164.app638277.R.id.music_controls );

        if( mediaControls != null ) {
            mediaControls.setLayoutResource( com.mivorio.dev531164.app638277.R.layout.music_controls );
            // View.NO_ID keeps the inflated controls' own id, so lookups by
            // R.id.music_controls in applyColors still work.
            mediaControls.setInflatedId( View.NO_ID );
            View inflatedView = mediaControls.inflate();
            if( inflatedView == null ) {
                mediaControls.setVisibility( View.GONE );
            }
        }
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.pause);
        }

        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.prev);

        if( indicator != null ) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.next);

        if( indicator != null ) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.indicator_shuffle);

        if( indicator != null ) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(com.mivorio.dev531164.app638277.R.id.indicator_repeat);

        if( indicator != null ) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev531164.app638277.R.id.recycler);

        // recyclerView is used without a null check, so the layout must contain the recycler view.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        boolean restoredGettingTrack = false;

        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The framework recreates a showing managed dialog 3, so the restored item lets
            // onPrepareDialog start the lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrack = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a refresh spinner that was requested before the menu existed.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but its value is discarded.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if( !Audio179553_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179553_track_types, R.array.Audio179553_track_files);

            if( playlistExpandable ) {
                needRefreshAction = true;
                // A max age of 0 is passed while a track info dialog or lookup is being restored,
                // and one day otherwise.
                requestLoad( showingTrackInfo || restoredGettingTrack ? 0 : 24*60*60*1000 );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179553/playlist_638277_531164_179553";

                expander = expander.fromResources(this,
                        R.array.Audio179553_track_files, R.array.Audio179553_track_titles,
                        R.array.Audio179553_track_descriptions, R.array.Audio179553_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                // A playlist built from resources is complete right away, so the list is filled
                // without waiting for a manager broadcast.
                playlist = expander.build();

                refreshList();
            }

        } else {
            if( savedInstanceState == null ) {
                // On a fresh start both flags come from the resource arrays; after recreation the
                // restored values are kept while the manager is still busy.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179553_track_types,
                R.array.Audio179553_track_files);
            }

            if( Audio179553_PlaylistManager.isExpanding(this) ) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display dspl = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dspl != null) {
            rotation = dspl.getRotation();
        }

        // -1 makes applyTheme use the toolbar theme's text color.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows the track info fields and dialog 3 is the indeterminate progress dialog shown
     * during a lookup. Either button or cancel on dialog 2 clears showingTrackInfo. Cancelling
     * dialog 3 cancels the running lookup, clears it and destroys the dialog, but only while a
     * lookup task exists.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch( id ) {
            default:
                return super.onCreateDialog(id);
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( com.mivorio.dev531164.app638277.R.layout.audio_track_info, null );

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev531164.app638277.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }).create();




            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when a refresh action is needed; keeping it lets a pending spinner request start
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( com.mivorio.dev531164.app638277.R.menu.audio_list_options_menu, menu );
        if( showShareAction ) {
            MenuItem shareItem = menu.findItem( com.mivorio.dev531164.app638277.R.id.share );
            if( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( com.mivorio.dev531164.app638277.R.drawable.ic_share_black_24dp );
                }
            }

        } else {
            menu.removeItem( com.mivorio.dev531164.app638277.R.id.share );
        }

        // refreshItem must be set before startRefreshing, which only expands the action view when
        // the item exists.
        if( needRefreshAction ) {
            refreshItem = menu.findItem( com.mivorio.dev531164.app638277.R.id.refresh );
            if( refreshing ) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem( com.mivorio.dev531164.app638277.R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Cancels a running track info lookup and drops the player reference; unbinding is already
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Entries that set result to true are fully handled here. The shuffle entries leave result
     * false, so the item is also passed to super. Share builds its text from the player's track
     * first, then from the playlist's current row, and falls back to a label for currentTrack.
     * Refresh saves the scroll position before expanding, so the list can scroll back after the
     * rebuild.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = false;

        switch( item.getItemId() ) {
            case com.mivorio.dev531164.app638277.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev531164.app638277.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev531164.app638277.R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case com.mivorio.dev531164.app638277.R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.mivorio.dev531164.app638277.R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.mivorio.dev531164.app638277.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case com.mivorio.dev531164.app638277.R.id.stop:
                if( audioService != null ) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);

                }
                result = true;
                break;
            case com.mivorio.dev531164.app638277.R.id.share:
                String nowPlaying = "";
                // From the player: the now-playing text inside the listening_to string unless it
                // is empty or no_track, then the current item's uri after a space when it has one.
                if( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();

                    if( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        nowPlaying = getString(R.string.listening_to, new Object[] {
                                title
                        });
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if( currentItem != null && currentItem.hasUrl() ) {
                        if( nowPlaying.length() > 0 ) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }

                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if( nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.listening_to, new Object[] {
                            TrackLabels.getLabel( this, currentTrack )
                    });
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            case com.mivorio.dev531164.app638277.R.id.refresh:
                // Saved first, because refreshList reads listIndex back once the expanded playlist
                // arrives.
                saveListIndex();
                expandPlaylist();
                String eventName = eventName();

                String eventValue = getString(com.mivorio.dev531164.app638277.R.string.Audio179553_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio179553");
                Analytics.trackEvent( "Audio", "Refresh", null );
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected( item );
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears the retained
     * marker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retained = false;
    }

    /**
     * Dialog 2 fills the info view. Each of the artist, album, year, stream and description
     * sections shows its heading, line and text only when the field is non-empty, and is hidden
     * otherwise. The title falls back to track_has_no_title. Dialog 3 starts the lookup for
     * pendingItem. A live stream is fetched from the stream unless its uri equals lastBadHtml, in
     * which case the info shows at once with empty metadata. A bundled asset is read from its
     * asset file, and any other item is fetched remotely.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch( id ) {
            default:
                return;
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View div = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    div = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    div = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    div = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    div = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text is laid out;
                            // earlier, the scroll view would have nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            case 3:
                break;
        }

        // Lookup path for dialog 3; the chosen task is stored in trackInfoTask so the dialog's
        // cancel listener and onDestroy can cancel it.
        final AudioItem item = pendingItem;
        if( item != null ) {
            if( item.type.isLiveStream() ) {
                if( isNewBadHtml(item.uri) ) {
                    pendingItem = item;
                    MetadataTask metadataTask = new MetadataTask(new Audio179553_ItemListener(this, item));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackMetadata2.empty());
                }
            } else {
                pendingItem = item;
                if( item.isAsset() ) {
                    AssetInfoTask assettask = new AssetInfoTask(new Audio179553_MetadataListener(this, item));
                    trackInfoTask = assettask;

                    String path;

                    try {
                        path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if( folder != null && !"".equals(folder) ) {
                            // The playlist folder prefixes the asset path; example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                            // opens the uri alone.
                            path = folder + "/" + path;
                        }
                        assettask.execute(getAssets().openFd(path));
                    } catch( IOException e ) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if( handler != null ) {
                            handler.post(new Audio179553_ErrorTrackInfo(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio179553_MetadataListener(this, item));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        } else {
            if( handler != null ) {
                handler.post(new Audio179553_UnableToGetInfo(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown; repeat falls back to the off entry for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem(com.mivorio.dev531164.app638277.R.id.shuffle_mode);

        if( item != null ) {
            SubMenu shuffleMenu = item.getSubMenu();
            if( shuffleMenu != null ) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode
                        .SEQUENTIAL ? com.mivorio.dev531164.app638277.R.id.shuffle_mode_off :
                        com.mivorio.dev531164.app638277.R.id.shuffle_mode_on);

                if( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.mivorio.dev531164.app638277.R.id.repeat_mode);

        if( item != null ) {
            SubMenu repeatMenu = item.getSubMenu();
            if( repeatMenu != null ) {
                int menuId = com.mivorio.dev531164.app638277.R.id.repeat_mode_off;
                switch( getRepeatMode() ) {
                    case ONE_TRACK:
                        menuId = com.mivorio.dev531164.app638277.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = com.mivorio.dev531164.app638277.R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(menuId);
                if( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults ) {
        // Codes 1 to 3 are the ones setRingtoneWhenPermitted sends; both pending values are reset
        // after every result, including codes handled by super.
        switch( requestCode ) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // Request codes match the pending type. An empty result array counts as denied.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the ads and then, by the manager's status,
     * either expands again or reloads a saved file with a one-day max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus status = Audio179553_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                requestLoad(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this when it keeps state across a configuration change; onPause
        // clears the marker again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position of dialog 2 is read from the
     * live view only while the dialog is showing; otherwise TrackInfoScrollY is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is already bound or a bind is pending, binds the cache service,
     * and registers the three local receivers, creating each only if onStop has cleared it. It
     * ends by syncing the controls with whatever player is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending also covers a bind started by playTrack, so a second bind is not issued
        // while one is outstanding.
        if( !serviceBound && !bindPending ) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers use the local broadcast manager, so they only see broadcasts sent inside this
        // app's process.
        if( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up, in order. An expandable playlist is saved unless the manager
     * is already saving or expanding, and the cache pass is cancelled. Both services are unbound
     * and the three receivers unregistered. The cached views are dropped, blinking stops and the
     * refresh spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( playlistExpandable && !Audio179553_PlaylistManager.isSavingOrExpanding(this) ) {
            saveSharedPlaylist();
        }
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, the progressUpdater chain stops at its next run; updatePlaybackUi
        // looks the view up again.
        titleView = null;
        seekBar = null;
        if( blinker != null ) {
            blinker.stop();
        }
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the seek bar and current time from the player and reposts itself after 1000 ms
     * while the player keeps playing. A position of -1 is passed to the seek bar unchanged but
     * shown as 0:00. It stops when either the player or the seek bar field is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                String currentTime;
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    currentTime = "0:00";
                }

                setTimeCurrent(currentTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts, but ignores all of them unless the player holds this screen's
     * playlist. A state change updates the controls for Playing, Preparing, Stopped or Paused and
     * then redraws the list. A position change moves the seek bar and label. A text change sets
     * the title, and an error shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getAction();

            if (!Audio179553.this.isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(state)) {
                state = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev531164.app638277.extra.PLAYER_TYPE",
                        0
                );

                // The state string is parsed straight into the enum, so the broadcast must carry a
                // valid PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState
                        .valueOf(state);

                switch (playerState) {
                    case Playing:
                        Audio179553.this.updatePlaybackUi();
                        Audio179553.this.updatePlayPauseButtons(true);
                        Audio179553.this.stopBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        Audio179553.this.updatePlayPauseButtons(true);
                        Audio179553.this.stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio179553.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio179553.this.resetProgress();
                        Audio179553.this.updatePlayPauseButtons(false);
                        Audio179553.this.stopBlink();
                        // On stop, a real track title is blanked, but the no_track text is left as
                        // it is.
                        if (statusText != null
                                && !Audio179553.this.statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        Audio179553.this.updatePlayPauseButtons(false);
                        if (Audio179553.this.blinker != null) {
                            Audio179553.this.blinker.start();
                        }
                        break;
                }

                android.support.v7.widget.RecyclerView.Adapter adapter = Audio179553.this
                        .recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(state)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(state)) {
                String newText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped and a real title is
                // shown, the new text is replaced with an empty string, matching the Stopped case
                // above.
                if (( newText == null ) || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (( audioService != null )
                        && ( audioService.getState() == AudioService.PlayerState.Stopped )
                        && ( statusText != null ) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }

                setTrackTitle(newText);
            } else if ( "com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(state)) {
            } else if ( "com.mivorio.dev531164.app638277.broadcast.ERROR".equals(state)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * playlist with the saved modes, sync the player's position, refresh the list and mode
     * buttons, and push the playlist to the player when allowed. LOADED also saves and refreshes
     * the controls; EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR
     * status stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getAction();

            if ("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(state)) {
                int applyToService = 1;

                // Decided before the playlist field is replaced, because the test compares the
                // player's playlist with the old one. Example: no player gives 0; a player with no
                // playlist keeps 1; a player on another playlist gives 0.
                if (audioService == null || ( audioService.getPlaylist() != null ) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = 0;
                }

                Playlist.RepeatMode repeatMode = Audio179553.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179553.this.getShuffleMode();
                Playlist newPlaylist = Audio179553_PlaylistManager
                        .getCurrentPlaylist();

                // A missing playlist leaves the screen unchanged and skips the save.
                if (newPlaylist == null) {
                    return;
                }

                playlist = newPlaylist;
                // The saved modes override whatever the loaded file held.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                Audio179553.this.applyPlaylist(playlist);
                Audio179553.this.refreshList();
                Audio179553.this.updateShuffleIndicator(Audio179553.this.getShuffleMode());
                Audio179553.this.updateRepeatIndicator(Audio179553.this.getRepeatMode());
                Audio179553.this.saveSharedPlaylist();

                if (applyToService != 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                Audio179553.this.updatePlaybackUi();
                if (audioService != null && Audio179553.this.isPlaylistActive() &&
                        ( audioService.getState() == AudioService.PlayerState.Paused ) &&
                        Audio179553.this.blinker != null) {
                    Audio179553.this.blinker.start();
                }

                return;
            } else if ("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(state)) {
                Audio179553.this.expandPlaylist();
                return;
            } else if ("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(state)) {
                int applyToService = 1;

                if (audioService == null || ( audioService.getPlaylist() != null ) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = 0;
                }

                Playlist.RepeatMode repeatMode = Audio179553.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179553.this.getShuffleMode();
                Playlist newPlaylist = Audio179553_PlaylistManager
                        .getCurrentPlaylist();

                // A missing playlist still reaches stopRefreshing below, so the spinner never
                // stays on after an expansion result.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio179553.this.applyPlaylist(playlist);
                    Audio179553.this.refreshList();
                    Audio179553.this.updateShuffleIndicator(Audio179553.this.getShuffleMode());
                    Audio179553.this.updateRepeatIndicator(Audio179553.this.getRepeatMode());

                    if (applyToService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                Audio179553.this.stopRefreshing();
                return;
            } else if ("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(state)) {
                return;
            } else if ("com.mivorio.dev531164.app638277.Audio179553.PlaylistManager.broadcast.ERROR".equals(state)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");

                if (status == null) {
                    return;
                }

                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Audio179553.this.stopRefreshing();
                        return;
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getAction();

            if (!"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(state)) {
                "com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(state);
            }

        }
    }

    /**
     * On connect, the player reference is stored, the controls are synced, and the time starts
     * blinking if the player is paused on this playlist. A non-empty player playlist that is the
     * same list replaces this screen's copy, keeping the player's position. An empty or missing
     * one receives this screen's playlist instead. A pending auto-play track is then played when
     * the player is stopped, or paused on another playlist, and autoPlayFirst plays row 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service comes out of the binder's serviceRef; the checks that follow allow for a
            // null result.
            audioService = (AudioService) ( (ServiceBinder)binder ).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && Audio179553.this.isPlaylistActive() &&
                    ( audioService.getState() == AudioService.PlayerState.Paused ) &&
                    Audio179553.this.blinker != null) {
                Audio179553.this.blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {

                    // The player's instance is adopted, so its current index and state drive the
                    // list from here on.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ( (PlaylistAdapter)adapter ).setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        Audio179553.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Audio179553.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service on connect, switches it to the shared cache file and then asks it
     * to load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {


        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ( (ServiceBinder)binder ).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio179553_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }

    };

    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only when bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The screen's playlist. Manager broadcasts and the player connection can replace it, and many
     * methods treat null as no playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private Audio179553.CacheSyncTask cacheSyncTask;
    private CacheBinding cacheBinding;


    /**
     * The track info fields fill dialog 2 in onPrepareDialog and are saved and restored across
     * recreation.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it is saved
     * while set.
     */
    AudioItem pendingItem;
    private String statusText;

    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from one thread visible to reads on others; it is saved and restored
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Row used only for the fallback share label; -1 until set.
     */
    int currentTrack = -1;

    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retained;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needRefreshAction;

    /**
     * The pending sound type (1 to 3) and row for the permission flow; -1 in either means nothing
     * is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;

    private int layoutColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Tint used until applyTheme sets one; applyTheme keeps this value when the toolbar theme
     * attribute does not resolve.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set by the player connection; bindPending covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu offers and which
     * groups onContextItemSelected acts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset after
     * its one use.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Each tick flips the current-time label between visible and invisible; the flag only changes
     * once the view has been found, and stopBlink forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saved playlist file name sent with every load, save and expand request to the manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio179553_playlist.json";
}
