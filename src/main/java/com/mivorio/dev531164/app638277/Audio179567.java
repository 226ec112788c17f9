/*
 * Drives a screen that lists one fixed playlist of audio tracks and controls its playback through
 * a bound AudioService, with a bound AudioCacheService handling downloads and offline copies. The
 * playlist is either built at once from resource arrays in onCreate or, when Playlist.isExpandable
 * says so, loaded or expanded by the Audio179567_PlaylistManager service; that service's
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then replaces the playlist field and hands the
 * list to the audio service. onStart binds both services and registers three local broadcast
 * receivers, and onStop releases them all, while AudioServiceReceiver keeps the seek bar, time
 * labels, title and play/pause buttons in step with the player. Shuffle and repeat modes are
 * stored in a private preferences file and read back from there whenever they are needed. The
 * track-info and permission flows run across dialogs and callbacks, passing their state through
 * fields such as pendingItem and permissionRequestType.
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

/**
 * The activity is the click listener for the control buttons wired in onCreate, and its
 * PlaylistAdapter callbacks, onItemClick and onCreateItemContextMenu, receive a track index within
 * the playlist field.
 */
public class Audio179567 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * with the key "none".
	 */
	private static MivorioActivity.ActivityHelper adChecker = new MivorioActivity.ActivityHelper();
	private int controlsColor;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Read only as the fallback passed to TrackLabels.getLabel when the share text would otherwise
	 * be empty; it starts at -1.
	 */
	int currentIndex = -1;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it from the
	 * live view, onCreate restores it, onPrepareDialog applies it, and a fresh lookup result
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed the track-info dialog (id 2). onTrackInfoLoaded fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
	 * each row whose string is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched and the task fetching it. They are set in
	 * onPrepareDialog for dialog 3 and cleared when the result arrives, when the progress dialog
	 * is cancelled, when an asset fails to open and in onDestroy. pendingItem is also saved in the
	 * instance state, and a restored non-null value makes onCreate reload the playlist with a zero
	 * age limit.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with a track uri by isNewBadHtml, and carried across recreation under the
	 * "LastBad7Html" state key. Being volatile, a write from one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Audio179567_PlaylistManager rather than straight from
	 * resource arrays. It decides whether onRestart reloads the playlist and onStop saves it, and
	 * it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0. onCreate clears it,
	 * and those two places clear it after use.
	 */
	private boolean waitingForExpand;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested marks a bind already
	 * issued, so onStart does not bind a second time while the first connection is still pending.
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
	 * matching actions in onContextItemSelected. With ringtone, notification and alarm set to
	 * false, only the share entry is offered beside track info.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Describes a pending sound request. The type is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and it doubles as the request code handed to requestPermissions; the track is a
	 * playlist index. Both are -1 when nothing is pending, and the flow resets them to -1 once it
	 * finishes or is declined.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Holds the refresh item of the options menu while it exists. refreshing remembers a start of
	 * the refresh animation that was requested before the menu was built, and needRefresh decides
	 * whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshing;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it. It is saved, so a recreated activity reloads the playlist with a zero age
	 * limit.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Replaced in onStart from PodcastPreferences, so this STREAM value lasts only until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as white with alpha 0xDF, about 87% opaque, and applyThemeColors replaces them.
	 * activeColor tints the enabled controls; inactiveColor tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingRequest;
    private SeekBar seekBar;
    /**
     * Holds the current-time view (R.id.time_current), found on first use by setCurrentTimeText;
     * titleBlinker shows and hides this view.
     */
    private TextView blinkingText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flip state of titleBlinker: the next tick shows the view when this is true and hides it when
     * false.
     */
    private boolean titleBlinkOn = false;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it, such as the
	 * result handling in onTrackInfoLoaded, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 means no display was available.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service uses it and sets
	 * it back to -1.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Builds the share sentence for one item: the title, then album, artist and year in
	 * parentheses, each part only when non-empty, then the item's uri when hasUrl reports a link.
	 * For title "Song", album "Live", no artist and year "1999" the text is "Song (Live, 1999)".
	 * An item without a title falls back to its uri, and a null item gives an empty string; in
	 * every case the text is placed into the listening_to format string.
	 */
	private String getListeningToText(final AudioItem audioItem)
	{
		String listeningTo = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				listeningTo = trackTitle;
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean album = trackAlbum != null && trackAlbum.length() > 0;
				boolean artist = trackArtist != null && trackArtist.length() > 0;
				boolean year = trackYear != null && trackYear.length() > 0;
				// A comma goes only before the second and later parts present; with just an artist
				// and a year the bracket reads "(Artist, 2001)".
				if (album || artist || year)
				{
					listeningTo += " (";
					if (album)
					{
						listeningTo += trackAlbum;
						if (artist) listeningTo += ", " + trackArtist;
						if (year) listeningTo += ", " + trackYear;
					}
					else if (artist)
					{
						listeningTo += trackArtist;
						if (year) listeningTo += ", " + trackYear;
					}
					else if (year)
					{
						listeningTo += trackYear;
					}
					listeningTo += ")";
				}
				// The uri follows after one space; at this point listeningTo holds at least the
				// non-empty title, so the space is always added.
				if (audioItem.hasUrl()) listeningTo = (listeningTo.length() > 0 ? listeningTo + " " : listeningTo) + audioItem.uri;
			}
			else
			{
				// With no title the bare uri is used, and album, artist, year and hasUrl are not
				// consulted.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) listeningTo = audioItem.uri;
			}
		}
		return getString(com.mivorio.dev531164.app638277.R.string.listening_to, new Object[]{listeningTo});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer arrives later
	 * in PlaylistManagerReceiver as a PLAYLIST_LOADED broadcast or as a PLAYLIST_NOT_LOADED
	 * broadcast, which triggers expandPlaylist. Callers pass 0 when track info was on screen or
	 * being fetched, and 86400000 ms, one day, otherwise.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.action.LOAD", null, this, Audio179567_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179567_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		return;
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Puts the track-info dialog back at its top the next time it is prepared.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Receives the result of a track-info lookup and posts all UI work to the main-thread handler,
	 * so it may be called from any thread. The pending fields are cleared first, so cancelling the
	 * progress dialog afterwards finds no task to cancel. The posted code then removes progress
	 * dialog 3, fills the track fields and shows info dialog 2.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata2 trackMetadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					String shoutcastInfo = "";
					// A null value and the value returned by TrackMetadata2.empty(), compared by
					// reference, both mean there is no stream metadata. The title is then the item
					// title alone and the stream block stays empty.
					if (trackMetadata != null && trackMetadata != TrackMetadata2.empty())
					{
						String endl = System.getProperty("line.separator");
						// With metadata and a song title, a station "Radio" playing "Tune" shows
						// "Radio", a blank line, then "Tune"; an empty song title leaves only the
						// item title.
						trackTitle = trackMetadata.getSongTitle().length() > 0 ? item.title + endl + endl + trackMetadata.getSongTitle() : item.title;
						// A non-zero status picks the online text. Five pieces are joined with the
						// platform line separator into the stream block: status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastInfo = getString(trackMetadata.status != 0 ? com.mivorio.dev531164.app638277.R.string.metadata_status_online : com.mivorio.dev531164.app638277.R.string.metadata_status_offline) + endl + getString(com.mivorio.dev531164.app638277.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + endl + getString(com.mivorio.dev531164.app638277.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + endl + getString(com.mivorio.dev531164.app638277.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + endl + getString(com.mivorio.dev531164.app638277.R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
					}
					else
					{
						trackTitle = item.title;
					}
					// The result only chooses the analytics label logged below.
					boolean validHtml = isNewBadHtml(item.uri);
					trackShoutcast = shoutcastInfo;
					// Artist, album and year are cleared so the dialog hides those rows; only the
					// title, the stream block and the description come from this lookup.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Shows the shuffle mode on its indicator button. SHUFFLE keeps the current drawable and tints
	 * it with activeColor, while SEQUENTIAL and any other value reset the shuffle icon and tint it
	 * with inactiveColor. Nothing happens when the button is not in the layout.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode m)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (m)
            {
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default:
				{
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
		return;
	}

	/**
	 * Applies a shuffle mode, in this order, to the activity's playlist, the service's playlist,
	 * the indicator and the "PLAYLIST_MODE" preference, then shows the toast when the message is
	 * non-empty. Turning shuffle on shuffles the activity's list. The service's list is shuffled
	 * too only when there is no activity list or when hasSameOrder says the two orders differ.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode m, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist svcPlaylist = null;
		if (audioService != null) svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) ? true : !svcPlaylist.hasSameOrder(playlist))) svcPlaylist.shuffle();
		}
		updateShuffleIndicator(m);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				// The enum name is stored so getShuffleMode can read it back with valueOf; commit
				// writes the change synchronously, before the toast appears.
				edit.putString("PLAYLIST_MODE", m.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Shows the repeat mode on its indicator. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
	 * the plain repeat icon, both tinted with activeColor by the SRC_IN filter at the end. OFF and
	 * any other value use the plain icon tinted with inactiveColor and return early.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode m)
	{
		ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (m)
			{
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev531164.app638277.R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter set here is replaced by the SRC_IN filter after the
					// switch, because color is reassigned to activeColor before the break.
					color = ThemeUtils.resolveColor(this, com.mivorio.dev531164.app638277.R.attr.colorPrimary);
					repeatIcon.setColorFilter(color);
					color = activeColor;
					break;
				}
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return;
	}

	/**
	 * Applies a repeat mode to the service, the activity's playlist, the indicator and the
	 * "REPEAT_MODE" preference, which getRepeatMode reads back with valueOf. It then shows a toast
	 * when a message is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode m, final String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(m);
		if (playlist != null) playlist.repeatMode = m;
		updateRepeatIndicator(m);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", m.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
		return;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives.
	 * The cancel listener covers dismissing the dialog by cancelling it, such as with back, where
	 * no button id arrives.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Shows the pause button and hides play only when the service reports playing and its playlist
	 * is this activity's; in any other case play is shown. Each button is looked up once and then
	 * kept in its field.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.play);
		if (playButton != null)
		{
            if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.pause);
		if (pauseButton != null)
		{
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
		return;
	}

	/**
	 * True when the cache service is bound, the name is non-empty and the path that getFilePath
	 * maps it to exists. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedOnDisk(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null uri counts as new; a null input is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the pending request, then either performs it at once, when storage write permission
	 * is already granted, or asks for the permission. If the system wants a rationale, a confirm
	 * dialog comes first and its OK button makes the request; otherwise the request goes out
	 * directly. The request type serves as the request code, so onRequestPermissionsResult maps 1,
	 * 2 and 3 back to the same sound types.
	 */
	private void requestStoragePermission(final int requestType, final int trackIndex)
	{
		permissionRequestType = requestType;
		permissionRequestTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(com.mivorio.dev531164.app638277.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							// Any answer other than positive clears the pending request.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than the parameter; both hold the same
								// value unless another request replaced it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Audio179567.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								return;
							}
							default:
							{
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Permission is already granted here: 1, 2 and 3 map to the ringtone, notification and
			// alarm types of RingtoneManager, and other values do nothing.
			switch (requestType)
			{
				case 1:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
                default:
                {
                    break;
                }
			}
            // Clearing here marks the request as finished, so a later onActivityResult with code
            // 50 does not run it again.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
		}
		return;
	}

	/**
	 * Hands a freshly loaded playlist to the audio service while keeping the service's current
	 * track. If the service holds a different playlist by isSamePlaylist, it returns without
	 * handing anything over. If the service holds the same playlist but isEqualTo does not match,
	 * the current index is carried across. The player state is copied whenever the service already
	 * had a list, and a service without a list simply receives the new one.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// The callers pass the playlist field itself, so this compares the service's list
				// with the list being loaded.
				if (!svcPlaylist.isEqualTo(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) return;
					// The service's own index is kept when the item there still matches the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, if the service plays
					// index 3 but the new list holds that track at 5, index 5 becomes current. The
					// index is applied only when isValidIndex accepts it.
					int track = svcPlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(svcPlaylist.getItem(track), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							track = loadedPlaylist.indexOf(current);
							if (track == -1) track = loadedPlaylist.indexOfUri(current.uri);
						}
						else
						{
							track = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(track)) loadedPlaylist.setCurrentIndex(track);
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			// The service starts its next track from the beginning rather than from a stored
			// position.
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stores the pending request and offers to open the system screen where the user lets this app
	 * change system settings. That screen returns through onActivityResult with request code 50,
	 * which continues with requestStoragePermission. Declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
	{
		permissionRequestType = requestType;
		permissionRequestTrack = trackIndex;
		showConfirmDialog(getString(com.mivorio.dev531164.app638277.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
                        startActivityForResult(intent, 50);
                        break;
                    }
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						break;
					}
                    default:
                    {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		});
	}

	private void setTotalTimeText(final String formattedTime)
	{
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setText(formattedTime);
		}
	}

	/**
	 * Works out the active and inactive control colors and tints the player controls. A color of
	 * -1 means none was given: the text color of the toolbar theme is used, or, without such a
	 * theme, the previous activeColor stays. Since -1 is 0xFFFFFFFF, opaque white cannot be passed
	 * as an explicit color. The inactive color is the theme's secondary color derived from
	 * activeColor, or activeColor itself when the theme is absent.
	 */
	private void applyThemeColors(final int toolbarColor)
	{
		int c = toolbarColor;
		final int themeId;
		if (c == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev531164.app638277.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				c = activeColor;
			}
		}
		else
		{
			activeColor = c;
		}
		// Shuffle and repeat start in the inactive tint; the indicator update methods retint them
		// once the modes are known.
		inactiveColor = activeColor;
		themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev531164.app638277.R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.play);
		if (playImage != null) playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView currentTrackText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.track_title);
		if (currentTrackText != null) currentTrackText.setTextColor(activeColor);
		TextView currentTimeText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(activeColor);
		ImageView prevImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.prev);
		if (prevImage != null) prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.next);
		if (nextImage != null) nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_shuffle);
		if (shuffleImage != null) shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_repeat);
		if (repeatImage != null) repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.time_total);
		if (totalTimeText != null) totalTimeText.setTextColor(activeColor);
		return;
	}

	/**
	 * Builds a track's context menu. Each entry's group id encodes the action (6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share) and its item id carries the track index,
	 * which onContextItemSelected decodes. An invalid index gets no entries, a null item gets a
	 * generic header and no info entry, and the ringtone entry also requires a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int track)
	{
		if (playlist != null && playlist.isValidIndex(track))
		{
			AudioItem item = playlist.getItem(track);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, com.mivorio.dev531164.app638277.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.mivorio.dev531164.app638277.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) menu.add(1, track, 0, com.mivorio.dev531164.app638277.R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, track, 0, com.mivorio.dev531164.app638277.R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, track, 0, com.mivorio.dev531164.app638277.R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, track, 0, com.mivorio.dev531164.app638277.R.string.audio_context_menu_share);
		}
	}

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * with the player. For each playlist item the cache reports as downloaded, it clears or sets
     * the on-disk flag, starts queued downloads when auto-download is on, and marks playing or
     * streaming entries as stopped when they are not the current item; the item the service is
     * playing gets its live state. The result says whether anything changed, and onPostExecute
     * then redraws the list unless the task was cancelled, as onStop does. The activity field must
     * be set before execute, since every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio179567 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
				boolean cacheToDisk = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row matches as current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentAudioItem);
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record flagged as cached loses its flag when disk caching is
                                // off or the file is gone. A DOWNLOADED record without the flag
                                // gains it when caching is on and the file exists, and otherwise
                                // falls back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!cacheToDisk || !activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheToDisk && activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
								// The state is read from the record fetched before the setItemFlag
								// and setItemStatus calls above, so these checks see the old state.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on, unless
								// they are not downloadable or are live streams. Playing or
								// streaming records of items that are not the current one are set
								// to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.downloadFile(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips the change mark, since nothing was written.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the disk reconciliation runs, and play
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    if (!cacheToDisk || !activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheToDisk && activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // With a playlist but no cache service, nothing is checked and false is returned.
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The boxed result is unboxed here; a cancelled task leaves the list as it is.
            Boolean boolVal = (Boolean) result;
            if (!isCancelled() && boolVal)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * A background of -1 leaves the controls bar as it is. The text color goes to
	 * applyThemeColors, where -1 likewise means the theme's own color.
	 */
	@Override
	protected final void applyColors(int background, int text)
	{
		if (background != -1)
		{
			controlsColor = background;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.music_controls);
			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(controlsColor);
		}
		applyThemeColors(text);
		return;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(com.mivorio.dev531164.app638277.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Tapping a row plays that track and logs a "Play" event; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int track)
	{
		if (track < 0) return;
		playTrack(track);
		String action = "Play";
		String listName = getEventName();
		String screenName = getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
		Analytics.trackEvent("Audio", action, "Audio179567");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
	}

	/**
	 * Ads show only when the shared helper enables them for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(com.mivorio.dev531164.app638277.R.layout.audio_main);
	}

	/**
	 * Loads the content-placement ad into contentAdLayout after the base class's ads; onCreate
	 * requests the same placement directly.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is still
	 * pending, the flow moves on to storage permission; otherwise the request is dropped. Every
	 * result also reaches the base class.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestType != -1 && permissionRequestTrack != -1)
					{
						requestStoragePermission(permissionRequestType, permissionRequestTrack);
					}
				}
				else
				{
					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}
				break;
			}
			default:
			{
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		return;
	}

	/**
	 * Handles the control buttons. Play hands the whole playlist to the service and starts it at
	 * the list's current index, or at 0 without a list; pause and stop forward those actions.
	 * Previous and next go through the service when it plays this playlist; otherwise they only
	 * move the list's own cursor and redraw, or show a toast when there is no list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	public void onClick(final View view)
	{
		if (view == null) return;
		int id = view.getId();
        if (id == com.mivorio.dev531164.app638277.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                startService(intent);
                String action = "Play";
                String listName = getEventName();
                String screenName = getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
				Analytics.trackEvent("Audio", action, "Audio179567");
			}
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.prev)
        {
            // isPlayingCurrentPlaylist requires a service, so audioService is not null here.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap in that state turns shuffle to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev531164.app638277.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev531164.app638277.R.string.audio_shuffle_is_off));
            }
        }
		else if (id == com.mivorio.dev531164.app638277.R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev531164.app638277.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev531164.app638277.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev531164.app638277.R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
		return;
	}

	/**
	 * The menu item id holds the track index and the group id holds the action, as set up in
	 * onCreateItemContextMenu.
	 */
	public boolean onContextItemSelected(final MenuItem item)
	{
		// An item id of -1 means no track and goes straight to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			Intent intent = null;
			switch (item.getGroupId())
			{
				// Only marks the item and opens progress dialog 3; onPrepareDialog then starts the
				// actual lookup for pendingItem.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 4:
				{
					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// Builds the share text for the chosen row. An empty result falls
								// back to a label from TrackLabels, and a missing item or playlist
								// shows an error toast and shares nothing.
								String listeningTo = getListeningToText(audioItem);
								if (listeningTo.length() == 0) listeningTo = getString(com.mivorio.dev531164.app638277.R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}
				// Each sound type needs the system-settings permission first and then storage
				// permission. When the first is missing, the settings flow runs and resumes the
				// storage step from onActivityResult.
				case 1:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				// Downloads a track and plays it when done. A PLAY intent for AudioService carries
				// the track index, playlist id, manager prefix, title and a PendingIntent that
				// reloads the playlist file. It is wrapped in a PendingIntent with a fresh request
				// code from IdGenerator, since PendingIntents that differ only in extras count as
				// the same one. The download goes through the bound cache service or, if it is
				// unbound, through a DOWNLOAD intent with AUTOPLAY extras. Live streams and
				// non-downloadable items are ignored.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							int requestCode = IdGenerator.next();
							Playlist listToAutoPlay = playlist;
							String currentTitle = track.title;
							Intent switchToTrack = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
							switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
							switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
							if (listToAutoPlay != null) switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", listToAutoPlay.id);
							switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179567_PlaylistManager.getActionPrefix());
							if (currentTitle != null && !currentTitle.isEmpty()) switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", currentTitle);
							Intent loadIntent = Audio179567_PlaylistManager.createLoadIntent(this, "Audio179567_playlist.json");
							switchToTrack.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, switchToTrack, PendingIntent.FLAG_IMMUTABLE);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(track.uri, false, true, playIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								String action = "Play";
								String listName = getEventName();
								String screenName = getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
								Analytics.trackEvent("Audio", action, "Audio179567");
							}
							else
							{
								Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only, with autoplay off; the same item filters apply as above.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(track.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling works only through the bound cache service; without it nothing
				// happens.
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Deletes the offline copy through the bound service, or through a DELETE intent
				// when it is unbound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(track.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Resets a track's saved position to 0. If it is the service's current track, the
				// player also seeks to 0 with auto-resume off; otherwise only the cache's stored
				// progress changes. The list is redrawn when either happened, and nothing runs
				// without a bound audio service.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.updateProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Pause, and stop in group 17, act only when the chosen row is the service's
				// current track in this playlist; the start position is reset and auto-resume
				// turned off first.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Both groups play the chosen track, the same as tapping the row.
				case 14:
				case 15:
				{
					playTrack(trackIndex);
					String action = "Play";
					String listName = getEventName();
					String screenName = getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
					Analytics.trackEvent("Audio", action, "Audio179567");
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up views, restores state and decides how the playlist is obtained. The music-controls
	 * stub is inflated before the control buttons are looked up, so buttons in the inflated layout
	 * can be found. If the playlist manager is idle, an expandable playlist is requested from it,
	 * and any other list is built directly from resource arrays and shown. If the manager is busy,
	 * its result arrives by broadcast after onStart registers the receiver.
	 */
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setTitle(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev531164.app638277.R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(com.mivorio.dev531164.app638277.R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) musicControls.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev531164.app638277.R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev531164.app638277.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean forThisTrack = false;
		// Restores the track-info fields, the title text and the refresh flags; a restored
		// pendingItem means a lookup was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) forThisTrack = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		waitingForExpand = false;
		if (!Audio179567_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev531164.app638277.R.array.Audio179567_track_types, com.mivorio.dev531164.app638277.R.array.Audio179567_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAgeMillis;
				// While track info was shown or being fetched the age limit is 0; otherwise it is
				// 86400000 ms, one day.
				if (showingTrackInfo || forThisTrack)
				{
					maxAgeMillis = 0L;
				}
				else
				{
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// For a non-expandable playlist, the list comes straight from the four resource
				// arrays with the saved shuffle and repeat modes and is shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Audio179567/playlist_638277_531164_179567";
				playlistBuilder = playlistBuilder.fromResources(this, com.mivorio.dev531164.app638277.R.array.Audio179567_track_files, com.mivorio.dev531164.app638277.R.array.Audio179567_track_titles, com.mivorio.dev531164.app638277.R.array.Audio179567_track_descriptions, com.mivorio.dev531164.app638277.R.array.Audio179567_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, a fresh launch works out expandability here because no saved
			// state holds it, while a recreated activity keeps its restored flags. An expansion in
			// progress starts the refresh animation, which is deferred if the menu is not built
			// yet.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev531164.app638277.R.array.Audio179567_track_types, com.mivorio.dev531164.app638277.R.array.Audio179567_track_files);
				needRefresh = playlistExpandable;
			}
			boolean expanding = Audio179567_PlaylistManager.isExpanding(this);
			if (expanding) startRefreshAction();
		}
		// The hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
        // Passing -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
		return;
	}

	/**
	 * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it,
	 * and OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
	 * Cancelling it aborts the running lookup and removes the dialog, so the next showDialog(3)
	 * builds a new one.
	 */
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.mivorio.dev531164.app638277.R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(com.mivorio.dev531164.app638277.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int button)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.mivorio.dev531164.app638277.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Pins share to the action bar and keeps the refresh item only when the playlist can be
	 * refreshed. If a refresh started before the menu existed (refreshing), its animation begins
	 * now.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev531164.app638277.R.menu.audio_list_options_menu, menu);
		if (shareInActionBar)
		{
			final MenuItem shareItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev531164.app638277.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev531164.app638277.R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.refresh);
			if (refreshing) startRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev531164.app638277.R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels a running lookup and drops the service reference before the base class tears the
	 * activity down.
	 */
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		return;
	}

	/**
	 * The repeat entries count as handled only when there is a playlist. The shuffle entries are
	 * applied but left unhandled, so the base class still sees them. Refresh saves the scroll
	 * position and expands the playlist again. Share builds its text from the service's
	 * now-playing text and url, else from the list's current item, else from a label.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case com.mivorio.dev531164.app638277.R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.refresh:
			{
				handled = true;
				saveListIndex();
				expandPlaylist();
				String action = "Refresh";
				String listName = getEventName();
				String screenName = getString(com.mivorio.dev531164.app638277.R.string.Audio179567_activity_title);
				Analytics.trackEvent("Audio", action, "Audio179567");
				Analytics.trackEvent("Audio", action, null);
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.share:
			{
				handled = true;
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder text is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev531164.app638277.R.string.no_track)))
					{
						listeningTo = getString(com.mivorio.dev531164.app638277.R.string.listening_to, new Object[]{trackTitle});
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = getListeningToText(audioItem);
				}
				if (listeningTo.length() == 0) listeningTo = getString(com.mivorio.dev531164.app638277.R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			}
			case com.mivorio.dev531164.app638277.R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		// Unhandled items go to the base class; the method returns false when the base class does
		// not take them either.
		if (handled)
		{
			return true;
		}
		else if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Saves the scroll position, player state and current index whenever the screen leaves the
	 * foreground.
	 */
	protected void onPause()
	{
		super.onPause();
		saveListIndex();
		retainingConfig = false;
	}

	/**
	 * Fills the dialog each time it is shown. For dialog 2, each row, its heading and its line
	 * show only when the matching field is non-empty. For dialog 3, the lookup for pendingItem
	 * starts here: live streams go through MetadataTask, assets through AssetInfoTask on an opened
	 * file descriptor, and other items through RemoteInfoTask. A null pendingItem posts an error
	 * toast and logs the error.
	 */
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (!(!showingTrackInfo || trackInfoView == null))
			{
				TextView title = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.title_text);
				if (title != null) title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(com.mivorio.dev531164.app638277.R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.artist_line);
				TextView artist_text = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist_text != null)
					{
						artist_text.setText(trackArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist_text != null) artist_text.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.album_line);
				TextView album_text = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album_text != null)
					{
						album_text.setText(trackAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album_text != null) album_text.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.year_line);
				TextView year_text = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year_text != null)
					{
						year_text.setText(trackYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year_text != null) year_text.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.shoutcast_line);
				TextView shoutcast_text = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast_text != null)
					{
						shoutcast_text.setText(trackShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.description_line);
				TextView description_text = (TextView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description_text != null)
					{
						description_text.setText(trackDescription);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the current layout pass; before
							// that, the ScrollView has not measured the new text.
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description_text != null) description_text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A live stream whose uri equals lastBadHtml skips the network lookup and
					// shows its info at once with empty metadata.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						Audio179567ItemListener adapter = new Audio179567ItemListener(this, audioItem);
						final MetadataTask metadataTask = new MetadataTask(adapter);
						pendingTask = metadataTask;
						String shoutcastUrl = audioItem.uri;
						(metadataTask).execute(new String[]{shoutcastUrl});
					}
					else
					{
						onTrackInfoLoaded(audioItem, TrackMetadata2.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					Audio179567MetadataListener callback = new Audio179567MetadataListener(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String trackFilename = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// An asset folder set on the playlist is used as a prefix, so folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) trackFilename = assetFolder + "/" + audioItem.uri;
							AssetFileDescriptor afd = getAssets().openFd(trackFilename);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (final IOException e)
						{
							// A failed open clears the pending lookup and posts the error runnable
							// for this item.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Audio179567ErrorRunnable(this, audioItem));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				if (handler != null) handler.post(new Audio179567ToastRunnable(this));
				String action = "Show Track Info";
				String label = "Error (AudioItem null)";
				Analytics.trackEvent("Audio", action, label);
			}
		}
		return;
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences; an OFF repeat mode
	 * keeps the default off entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSub = shuffleMenuItem.getSubMenu();
			if (shuffleSub != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffleSub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev531164.app638277.R.id.shuffle_mode_off : com.mivorio.dev531164.app638277.R.id.shuffle_mode_on);
				if (shuffleItem != null) shuffleItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSub = repeatMenuItem.getSubMenu();
			if (repeatSub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = com.mivorio.dev531164.app638277.R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = com.mivorio.dev531164.app638277.R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = com.mivorio.dev531164.app638277.R.id.repeat_mode_all;
						break;
					}
					case OFF:
					{
						break;
					}
				}
				MenuItem repeatItem = repeatSub.findItem(itemId);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from requestStoragePermission; when the first result is granted, the
	 * stored track is set as that sound type. Other codes go to the base class, and the pending
	 * request is cleared in every case.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch (requestCode)
		{
            case 1:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
			case 2:
			{
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
			}
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * On returning, an expandable playlist is refreshed according to the manager's status:
	 * EXPANDED triggers a new expansion, SAVED a load with a one-day age limit, and other statuses
	 * do nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio179567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long timeSinceExpansion = 86400000L;
				loadPlaylist(timeSinceExpansion);
			}
		}
		return;
	}

	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		return;
	}

	protected void onResume()
	{
		super.onResume();
		return;
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * The returned object comes from the base class; this only records that a non-configuration
	 * instance is being retained.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state and the refresh flags. When the info dialog is up, its scroll
	 * offset is read from the live view first, so the saved value is current.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.mivorio.dev531164.app638277.R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				int savedScrollY = scrollY;
				trackInfoScrollY = savedScrollY;
				savedInstanceState.putInt("TrackInfoScrollY", savedScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		return;
	}

	/**
	 * Binds to the audio service unless it is bound or a bind is already pending, binds to the
	 * cache service, registers each of the three local receivers once, and refreshes the player
	 * views. Until the service connects, refreshPlaybackUi shows the no-track state;
	 * onServiceConnected refreshes again.
	 */
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service keeps the offline copies in its shared map, where playback finds them.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			iF.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			iF.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			iF.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, iF);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			iF.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, iF);
		}
		if (playlistReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iF.addAction("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iF.addAction("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iF.addAction("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iF.addAction("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, iF);
		}
		refreshPlaybackUi();
		return;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters the receivers. The seek bar and title view
	 * are forgotten so they are looked up again, and the blinker and the refresh animation stop.
	 */
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio179567_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		CacheSyncTask task = cacheTask;
		if (task != null)
		{
			task.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
            bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        // A null title view also makes refreshPlaybackUi reset the title from the service after
        // the next start.
        trackTitleText = null;
		seekBar = null;
		if (titleBlinker != null)
			titleBlinker.stop();
		stopRefreshAction();
		return;
	}

    /**
     * Receives the ringtone service's success and error broadcasts registered in onStart; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent inboundIntent)
        {
            String inboundAction = inboundIntent.getAction();
            if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(inboundAction))
            {
            }
            else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(inboundAction))
            {

            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the playlist field, takes
     * the stored shuffle and repeat modes, is synced into the service and is shown; a loaded list
     * is also saved again and the player views refreshed. A failed load starts an expansion, an
     * expansion error stops the refresh animation, and saved notices and other errors change
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent inboundIntent)
        {
            String inboundAction = inboundIntent.getAction();
            if ("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(inboundAction))
            {
                // Decided before the playlist field is replaced: the service either has no list or
                // already plays this one, and only then is the new list pushed to it below.
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(inboundAction))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(inboundAction))
            {
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAction();
            }
            else if ("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(inboundAction))
            {

            }
            else if ("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.broadcast.ERROR".equals(inboundAction))
            {
                String status = inboundIntent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must name a PlaylistStatus constant; valueOf throws for
                    // any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent inboundIntent)
        {
        }
    }

    /**
     * Updates the player views from the audio service's broadcasts and ignores them all while the
     * service plays another playlist or none is bound. State changes adjust the buttons, seek bar
     * and title, then redraw the list. Position updates move the seek bar once it has been looked
     * up, and now-playing text and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent inboundIntent)
        {
            String inboundAction = inboundIntent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(inboundAction))
            {
                String sState = inboundIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
                inboundIntent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                switch (state)
                {
                    case Playing:
                    {
                        // refreshPlaybackUi reads the duration and position again and, since the
                        // player is now playing, schedules progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.dev531164.app638277.R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev531164.app638277.R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(inboundAction))
            {
                if (seekBar != null)
                {
                    int iPosition = inboundIntent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(iPosition);
                    setCurrentTimeText(TimeFormatter.format(iPosition));
                }
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(inboundAction))
            {
                String sNowPlaying = inboundIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
                // player is stopped and the title shows something other than that placeholder.
                if (sNowPlaying == null || sNowPlaying.length() == 0) sNowPlaying = getString(com.mivorio.dev531164.app638277.R.string.no_track);
                else if (audioService != null)
                {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev531164.app638277.R.string.no_track)))
					{
						sNowPlaying = "";
					}
				}
                setTrackTitle(sNowPlaying);
            }
            else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(inboundAction))
            {

            }
            else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(inboundAction))
            {
                String sErrorMessage = inboundIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                if (sErrorMessage != null)
                {
                    setTrackTitle(sErrorMessage);
                }
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the player views and restarts blinking if
     * playback is paused. It then reconciles playlists: an empty service receives this activity's
     * list, while a service already holding the same list lends its instance, so the activity, the
     * adapter and the service share one object. Finally it starts a pending autoplay track, or
     * track 0 when waitingForExpand is set, and redraws the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            Audio179567.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio179567.this.serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) Audio179567.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    // The track plays only when the service is stopped, or paused on another
                    // playlist, so a paused session of this list is not restarted; either way the
                    // request is used up.
                    boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    waitingForExpand = false;
                }
                else if (waitingForExpand)
                {
                    playTrack(0);
                    waitingForExpand = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps pointing at the old instance.
        public final void onServiceDisconnected(final ComponentName name)
        {
            Audio179567.this.serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at its data files: switchFile with
     * "audio_cache.dat", then requestLoad with this screen's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            Audio179567.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio179567.this.cacheBound = true;
			Audio179567.this.cacheService.switchFile("audio_cache.dat");
            Audio179567.this.cacheService.requestLoad("Audio179567_cache.dat");
        }

        public final void onServiceDisconnected(final ComponentName name)
        {
            Audio179567.this.cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible, and Blinker decides
     * how often it ticks. showTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        public final void run()
        {
            if (blinkingText != null)
            {
                blinkingText.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * statusText always mirrors the title shown, so it survives recreation and tells other code
     * whether the no-track placeholder is up.
     */
    private void setTrackTitle(final String titleText)
    {
        statusText = titleText;
        if (trackTitleText == null) trackTitleText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setText(titleText);
        }
    }

    /**
     * The mode preferences live in this named file, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF when the key is missing; a name
     * that is not a constant throws. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode = sharedPrefs != null ? Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = sharedPrefs != null ? Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Has the manager service rebuild the playlist from the four resource arrays. A base list
     * carrying path, source, modes and class name is registered with the manager first. The intent
     * passes the array ids and the file name and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh animation runs until then or until an expansion error.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179567_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio179567/playlist_638277_531164_179567";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Playlist staticPlaylist = playlistBuilder.build();
        Audio179567_PlaylistManager.setCurrentPlaylist(staticPlaylist);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev531164.app638277.R.array.Audio179567_track_files);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev531164.app638277.R.array.Audio179567_track_titles);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev531164.app638277.R.array.Audio179567_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev531164.app638277.R.array.Audio179567_track_types);
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179567_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAction();
    }

    /**
     * Shows the playlist, creating the adapter on first use and otherwise giving it the new list,
     * then scrolls to the saved "listIndex". When both a list and a service are present, a pending
     * autoplay or waitingForExpand request starts playback if the service is stopped or paused on
     * another playlist, and the request is then cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev531164.app638277.R.layout.audio_list_row_audio179567));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                waitingForExpand = false;
            }
            else if (waitingForExpand)
            {
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) playTrack(0);
                waitingForExpand = false;
            }
        }
    }

    /**
     * Saves to this activity's own preferences the first fully visible row, or 0 when the layout
     * manager returns -1 because no row is fully visible. It also saves the list's player state
     * and current index.
     */
    private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisible == -1) firstCompletelyVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", firstCompletelyVisible);
					if (playlist != null)
                    {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					prefsEdit.commit();
				}
			}
		}
	}

    private void setCurrentTimeText(final String timeText)
    {
        if (blinkingText == null) blinkingText = (TextView) findViewById(com.mivorio.dev531164.app638277.R.id.time_current);
        if (blinkingText != null)
        {
            blinkingText.setText(timeText);
        }
    }

    /**
     * Tells whether the service holds this playlist by isSamePlaylist; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime check for changing system settings, so the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean bReturnValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            bReturnValue = Settings.System.canWrite(this);
        }
        return bReturnValue;
    }

    /**
     * One Toast is reused and its text replaced, so fast repeated taps update a single message
     * instead of queuing several.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes the track current in the list. When the adapter holds an item at that index and the
     * service is connected, it hands the list to the service and sends PLAY with the index;
     * without a service only the list's index changes. The cached title view is dropped so the
     * next refresh takes the title from the service.
     */
    private void playTrack(final int track)
    {
        if (playlist != null) playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intentToService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentToService.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", track);
            startService(intentToService);
            trackTitleText = null;
            // Rebinds when the connection flag is down; otherwise the views are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intentToService, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE; a missing telephony service counts
	 * as having a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	/**
	 * Without the menu item, the start is remembered in refreshing, and onCreateOptionsMenu starts
	 * the animation once the item exists.
	 */
	private void startRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
		return;
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshing = false;
		return;
	}

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType)
    {
        int resId = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = com.mivorio.dev531164.app638277.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = com.mivorio.dev531164.app638277.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = com.mivorio.dev531164.app638277.R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    /**
     * Checks that external storage is mounted, the index is valid and the item is not a live
     * stream, and for a ringtone that the device has a phone; each failed check shows its own
     * error toast. Otherwise the item, the playlist folder and the sound type go to
     * SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType)
    {
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!hasStorage)
        {
            String sWhat = getSoundTypeName(soundType);
            Toast.makeText(this, getString(com.mivorio.dev531164.app638277.R.string.unable_to_set_no_external_storage, sWhat), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
				boolean isValidTrack = playlist.isValidIndex(trackIndex);
                AudioItem audioItem = isValidTrack ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Devices without a phone cannot set a ringtone.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
						else
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
                    }
                    else
                    {
                        String sWhat = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(com.mivorio.dev531164.app638277.R.string.unable_to_set_live_stream, sWhat), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev531164.app638277.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * again on every call, and nothing is done without it. When the service plays this playlist,
	 * the bar is enabled and set from the duration and position, -1 values show "0:00", and
	 * progressUpdater is scheduled while playing. Otherwise everything is reset to the no-track
	 * state and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
        seekBar = (SeekBar) findViewById(com.mivorio.dev531164.app638277.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view is not cached yet or the
					// no-track placeholder is shown.
					if (trackTitleText == null || (statusText == null || statusText.equals(getString(com.mivorio.dev531164.app638277.R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTimeText = "0:00";
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText = "0:00";
					if (duration != -1) totalTimeText = TimeFormatter.format(duration);
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser)
                    {
                        // Only user drags seek; the setProgress calls made by the updater and by
                        // broadcasts also fire this callback, with fromUser false.
                        if (!fromUser || audioService == null) return;
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {

                    }

                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {

                    }
                });
				updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev531164.app638277.R.string.no_track));
                showTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * Registers the current playlist with the manager and asks it to write the file; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179567.PlaylistManager.action.SAVE", null, this, Audio179567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179567_playlist.json");
        Audio179567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the blinking of the current time and leaves it visible.
    private void showTitleBlink()
    {
        if (titleBlinker != null && blinkingText != null)
        {
            titleBlinker.stop();
            blinkingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and current time once per second. It posts itself again only while the
     * player is playing, and stops once playback ends or the service or seek bar is gone. A -1
     * position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
