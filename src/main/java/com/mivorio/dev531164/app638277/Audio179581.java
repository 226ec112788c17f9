/*
 * Runs an audio playlist screen: it shows the tracks in a list, drives a bound playback service
 * with play, pause, seek, next, previous, shuffle and repeat controls, and binds a cache service
 * that tracks downloaded copies. The playlist is either built at once from resource arrays or
 * requested from a playlist-manager service, whose load and expand results come back as local
 * broadcasts that replace the playlist, merge it into the playback service and refresh the list.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so the
 * service fields and cached views are only usable between those two calls. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the local playlist and the service,
 * while context-menu group ids route each row to ringtone setting, sharing, track-info dialogs,
 * cache downloads or playback commands.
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

public class Audio179581 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Static, so all instances share one checker; shouldShowAds is its only reader here.
	 */
	private static MivorioActivity.ActivityHelper accessChecker = new MivorioActivity.ActivityHelper();

	private static boolean firstLaunch = true;
	/**
	 * Created with no looper argument while the activity is constructed on the main thread, so
	 * runnables posted here (from showTrackInfo and the track-info error paths) run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every caller null-checks it
	 * because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The list shown in the RecyclerView; load and expand broadcasts replace the whole object, and
	 * onServiceConnected may swap it for the service's own instance.
	 */
	private Playlist playlist;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Together with bindPending this gates binding: onStart binds only when neither is set, and
	 * onStop clears both after unbinding, so a bind already in flight is not started twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SyncCacheTask cacheTask;

	private View trackInfoView;

	private boolean playlistExpandable;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; saved and restored with the
	 * instance state.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is inflated.
	 */
	private boolean refreshInProgress;

	/**
	 * Starts at -1 and is passed to TrackLabels.getLabel when share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; it is consumed once, and reset to
	 * -1, by whichever of onServiceConnected or refreshTrackList first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no autoplay track is pending, track 0 is played once playlist and service are
	 * both available; onCreate clears it and each consumer clears it after use.
	 */
	private boolean pendingPlaylistRefresh;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused by showToast, so each new message updates the same
	 * toast object.
	 */
	private Toast toast = null;

	private int controlsColor;
	/**
	 * ARGB color used until applyThemeColors replaces it from the theme in onCreate or from
	 * applyColors.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor = 0xDFFFFFFF;
	private boolean showShareAction = true;

	/**
	 * These four flags decide which context-menu entries are added and are checked again when an
	 * entry is chosen; only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
	 * instance state and compared against the no_track string before the title is overwritten.
	 */
	private String statusText;
	/**
	 * Flipped by each blinker tick, so successive ticks alternate the time label between visible
	 * and invisible.
	 */
	private boolean titleVisible = false;

	private int displayRotation = -1;

	// Saved dialog state
	boolean showingTrackInfo;
	/**
	 * These fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2; they go
	 * through the saved Bundle so a recreated activity can show the same content.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured from the live scroll view in onSaveInstanceState
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	// Saved task to get track info
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * nulled by showTrackInfo and endTrackInfoLookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a value written on another thread is seen by isNewHtml on the UI thread; it is
	 * also saved under LastBad7Html in the instance state.
	 */
	volatile String lastBadHtml;

	private CacheBinding pendingRequest;
	private boolean cacheBound;

	/**
	 * Set true when a non-configuration instance is retained and reset to false in every onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Hold a ringtone request across the confirm dialog, the settings screen and the permission
	 * result; -1 means nothing pending, and the type (1, 2 or 3) also serves as the permission
	 * request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the checks below treat a null result
			// as no service.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist merge so the controls already reflect whatever the service
			// was doing when the bind completed.
			updatePlaybackUi();

			// A service that is paused on this activity's playlist stops the time-label blink that
			// updatePlaybackUi may just have started.
			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				stopTitleBlink();
			}

			if(playlist != null && audioService != null)
			{
				// Merge our playlist with the playlist that the service is already playing (if any)
				Playlist otherList = audioService.getPlaylist();
				// Three outcomes: a service list that isSamePlaylist with ours replaces the local
				// object so both share one instance; an empty or missing service list receives
				// ours; a different non-empty list leaves both sides unchanged.
				if(otherList != null && otherList.size() != 0)
				{
					if(playlist.isSamePlaylist(otherList))
					{
						playlist = otherList;
						// Reset so the next play starts from position 0 without auto resume.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(otherList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if(autoPlayTrack >= 0)
				{
					boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
					// By operator precedence this reads isStopped() || (isPaused() &&
					// !sameAsService): a playing service is never interrupted, and a service
					// paused on this same playlist keeps its pause, while one paused on another
					// list is taken over.
					if(audioService.isStopped() || audioService.isPaused() && !sameAsService)
					{
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not a track was started, so the launch request fires at
					// most once.
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				}
				else if(pendingPlaylistRefresh)
				{
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators are redrawn from the stored preferences, not from the service, after
			// every connect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same cast pattern as the audio connection; cacheService stays set after disconnect,
			// only the flag and pendingRequest are cleared.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Called on every connect, and onStart rebinds after each onStop, so the cache files
			// are named again on each return to the screen.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio179581_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * Despite its name the blinker toggles currentTimeView, the elapsed-time label, not the title
	 * view.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime or another lookup has cached the time view.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once a second; it re-posts itself only while the
	 * service reports playing, so the chain ends on pause or stop and is restarted from
	 * updatePlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
			{
				return;
			}
			if(seekBar != null)
			{
				int newPosition = audioService.getPosition();
				String posFormatted;
				// getPosition returns -1 when there is no position; the label then falls back to
				// 0:00.
				if(newPosition != -1)
				{
					seekBar.setProgress(newPosition);
					posFormatted = TimeFormatter.format(newPosition);
				}
				else
				{
					seekBar.setProgress(newPosition);
					posFormatted = "0:00";
				}
				setCurrentTime(posFormatted);
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the text displayed for the current track, also used when doing a Share.
	 *
	 * A song might have Title, Artist, Album and Year tags which are all optional, plus the url from the AudioItem.
	 *
	 * @param item An AudioItem representing the current track.
	 * @return The string describing the track.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// An item that is null, or has neither title nor uri, leaves this empty, so the result is
		// the listening_to text formatted with an empty string.
		String trackText = "";
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)"; title alone gives just "Song" with no parentheses.
				trackText = item.title;
				if(hasArtist || hasAlbum || hasYear)
				{
					trackText += " (";
					if(hasArtist)
					{
						trackText += artist;
						if(hasAlbum)
						{
							trackText += ", " + album;
						}
						if(hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						trackText += album;
						if(hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if(hasYear)
					{
						trackText += year;
					}
					trackText += ")";
				}
				// The URL is appended only to titled items, after one space; an untitled item
				// falls to the branch below and shows its uri alone whether or not hasUrl holds.
				if(item.hasUrl())
				{
					if(trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else
			{
				if(item.uri != null && item.uri.length() > 0)
				{
					trackText = item.uri;
				}
			}
		}

		// The built text is wrapped in the listening_to resource string, which is also what the
		// share actions send.
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Starts the manager service's LOAD action for the saved JSON file; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
	 * expandPlaylist. Callers pass 86400000 ms (24 hours), or 0 when a track-info dialog is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.action.LOAD",
				null,
				this,
				Audio179581_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179581_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Ends the pending lookup; the track-info helpers call it once they take over its result.
	 */
	void endTrackInfoLookup()
	{
		// Only clears the two fields; it neither cancels the task nor removes the progress dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll()
	{
		// Lets the next info dialog open scrolled to the top.
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// Pending state is cleared at once on the calling thread, while the dialog work is posted
		// to the handler so this may be called from a lookup callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, so the two never appear together.
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");
					// Compared by reference, so only the exact object returned by
					// TrackMetadata2.empty() counts as no metadata; any other instance fills the
					// stream section.
					if(metadata != null && metadata != TrackMetadata2.empty())
					{
						trackInfoTitle = item.title;
						if(metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						// A non-zero status selects the online text; the section then lists
						// current and unique listeners, peak, max and bitrate, one per line.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for any lookup shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The analytics label records whether isNewHtml accepts the item's uri at the
					// time the dialog opens.
					String analyticsLabel = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Audio", "Show Track Info", analyticsLabel);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL resets the
	 * icon and uses the toolbar color; any other value, including null, resets and tints with the
	 * toolbar color and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			int color;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				color = accentColor;
			}
			else if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = toolbarColor;
			}
			else
			{
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a mode everywhere it lives: the local playlist, the service's playlist, the
	 * indicator, the PLAYLIST_MODE preference and an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(activePlaylist != null)
		{
			activePlaylist.shuffleMode = shuffleMode;

			// The service list is reshuffled only when hasSameOrder reports it differs from the
			// local one, so a list whose order already matches, such as the same shared instance
			// shuffled just above, is left as it is; with no local playlist it is always shuffled.
			boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true);
			if(shuffle)
			{
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value on the very
				// next call.
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the toolbar color; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int color;
			switch(repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = toolbarColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told through its own setRepeatMode, unlike shuffle, where the service's
	 * playlist object is edited directly; the REPEAT_MODE preference is then written for
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, so each listener must branch on the which argument;
		// back or outside-touch dismissal goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored; the toast is created once with empty text and only
		// its text changes afterwards.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service is playing this activity's own playlist; a service
		// playing some other list leaves the play button visible. Exactly one of the two buttons
		// is visible after each call.
		boolean active = isPlaying && isCurrentPlaylistPlaying();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True unless the url is the last one whose metadata could not be read
	private boolean isNewHtml(String html)
	{
		// A null uri is never new; with lastBadHtml null every non-null uri is new.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String path)
	{
		// False without a bound cache service or with an empty path; otherwise it checks for the
		// file at the location getFilePath maps the name to. SyncCacheTask calls this from its
		// background thread.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Records the request, then either continues at once when storage permission is held or asks
	 * for it, showing a rationale dialog first when the system recommends one. Worked example:
	 * type 2 with permission already granted calls setAsSound with TYPE_NOTIFICATION and clears
	 * the pending pair.
	 */
	private void requestRingtoneWithPermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the pending type (1 to 3), which
										// onRequestPermissionsResult maps back to a ringtone type.
										ActivityCompat.requestPermissions(Audio179581.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining, or any other button, abandons the request so
										// nothing stays pending.
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing but still clears the pending pair below.
			switch(type)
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
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks for confirmation, then opens the system screen for changing settings for this package
	 * with request code 50; onActivityResult rechecks the permission and resumes
	 * requestRingtoneWithPermission with the stored values.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app638277"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings()
	{
		// Below API level 23 the right is granted at install time, so this is true without asking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void setTotalTime(String time)
	{
		// The view is looked up once and cached; onStop does not clear this one.
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * @param newAccentColor The accent color, or -1 to derive it from the toolbar theme.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		// -1 is the sentinel for deriving the accent from the toolbar theme's text color, so an
		// int of 0xFFFFFFFF (also -1) is derived rather than applied; when the theme attribute
		// resolves to 0 the accent keeps its previous value.
		if(newAccentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				Context colorPrimary = ThemeUtils.getThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.getTextColor(colorPrimary);
			}
		}
		else
		{
			accentColor = newAccentColor;
		}

		// The toolbar color starts equal to the accent and is replaced by the theme's secondary
		// color for that accent when a toolbar theme exists; the shuffle and repeat indicators use
		// it, all other controls the accent.
		toolbarColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			Context bgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			toolbarColor = ThemeUtils.getSecondaryColor(bgColor, accentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
		{
			timeView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * @param ringtoneType One of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and a phone present when a ringtone is asked for; each failure shows a long toast and
		// stops. Success hands item, folder and type to SetRingtoneService.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this,
					message,
					Toast.LENGTH_LONG)
					.show();
		}
		else
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this,
								message,
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							// The service reports back through the RINGTONE_SET or ERROR local
							// broadcasts registered in onStart.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void resetSeekBar()
	{
		// Lazily looked up because onStop clears the cached seek bar.
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void playTrack(int position)
	{
		// The playlist's current index is moved even when the adapter or service is missing and
		// nothing is played.
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item is taken from the adapter, which shares the playlist object set in
		// refreshTrackList, so the index means the same row in both.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action and service class come from the bound service, and TRACK_INDEX tells
			// it which track to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached view makes updatePlaybackUi treat the title as unset and rewrite
			// it from the service's now-playing text.
			trackTitleView = null;

			// When not bound, the same intent is used to bind, and onServiceConnected refreshes
			// the UI later; otherwise the UI is refreshed now.
			if(!serviceBound)
			{
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String status)
	{
		// Stored before the view lookup so the text survives in the saved instance state even
		// while no view is found.
		statusText = status;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * @param ringtoneType One of {@link RingtoneManager#TYPE_RINGTONE},
	 *                     {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}.
	 * @return The name of the sound type, eg. Ringtone, Notification sound or Alarm sound
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		// Any value other than the three ringtone types throws IllegalArgumentException; every
		// call here passes one of the three.
		int typeNameResId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeNameResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeNameResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeNameResId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(typeNameResId);
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Built on the application context; the manager service reads the resource array ids,
		// writes the result to the JSON file because SAVE_AFTER_EXPANDING is true, and answers
		// with PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio179581_PlaylistManager.class);
		// The base playlist is described with the current shuffle and repeat modes and this class
		// name, then published through the manager's static setCurrentPlaylist before the service
		// is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179581/playlist_638277_531164_179581";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		Audio179581_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179581_track_files);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179581_track_titles);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179581_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179581_track_types);
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179581_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		startRefreshAnimation();
	}

	private void refreshTrackList()
	{
		if(trackList == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into the existing adapter.
		if(trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179581));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the activity-private preferences written by savePosition,
		// a different store from the named file used by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			boolean sameAsService;
			// The autoplay track is consumed once here, under the same rule as onServiceConnected:
			// a stopped service, or one paused on another playlist, is started; a playing service
			// is left alone.
			if(autoPlayTrack >= 0)
			{
				sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(pendingPlaylistRefresh)
			{
				sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending there is nothing to clear, so the method ends here.
				return;
			}
			pendingPlaylistRefresh = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named file holding PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and
		// getRepeatMode.
		return getSharedPreferences("com.mivorio.dev531164.app638277.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String sRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant; with
			// nothing stored the default OFF is used.
			repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
		}
		// The stored name wins; the playlist, the service and finally OFF are consulted only when
		// no preferences object is available.
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the last
			// fallback.
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	private void savePosition()
	{
		if(layoutManager == null)
		{
			return;
		}

		// NO_POSITION, for example with an empty list, is saved as 0 so refreshTrackList always
		// scrolls to a valid start.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", index);
				if(playlist != null)
				{
					// Player state and current index are saved next to the scroll position
					// whenever a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void stopTitleBlink()
	{
		if(titleBlinker != null)
		{
			titleBlinker.stop();
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service's playlist is the same as this one, whatever the player state;
		// a service paused on this list also counts.
		return audioService != null
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean hasPhone()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so the ringtone entry is still
		// offered.
		boolean deviceHasPhone =
				telephony == null
						|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return deviceHasPhone;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item the request is only remembered, and onCreateOptionsMenu starts the
		// animation once the item exists.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a later menu creation does not restart a finished refresh.
		refreshInProgress = false;
	}

	// Gives the service the newly loaded playlist, keeping the track the service is on where possible
	private void mergeServicePlaylist(Playlist newList)
	{
		// Both callers have already assigned newList to playlist, so the comparisons below compare
		// the service list against the new list itself.
		if(audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				// Playlist.prepare() runs before the lists are compared; isEqualTo and isSamePlaylist
				// keep no state, so nothing needs clearing.
				Playlist.prepare();
				// When the service list already equals the new list only the player state is
				// copied; otherwise an unrelated playlist makes the method return without handing
				// the new list over.
				if(!serviceList.isEqualTo(playlist))
				{
					if(!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by uri. Example: with no current index, an item found at
					// position 5 makes 5 the new list's current index.
					int newIndex = serviceList.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null)
						{
							newIndex = newList.indexOf(serviceItem);
							if(newIndex == -1)
							{
								newIndex = newList.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					if(newList.isValidIndex(newIndex))
					{
						newList.setCurrentIndex(newIndex);
					}
				}
				// The new list takes the service's player state so the list rows show the same
				// state as the player.
				newList.playerState = audioService.getState();
			}

			// A service with no playlist at all also receives the new list here.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private void updatePlaybackUi()
	{
		// Looked up again each time because onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// With no service or another playlist playing, every control is reset to the idle
			// state, the no_track title is shown, the time label blinks and the list is redrawn.
			if(audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// Duration becomes the seek bar's maximum, so progress values are positions on
					// the same scale as getPosition.
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// The title is rewritten only when it is unset, still says no_track, or its
					// view was dropped, so an error or status text set by the receiver is not
					// overwritten on every refresh.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String posFormatted;
					int newPosition = audioService.getPosition();
					if(newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						posFormatted = TimeFormatter.format(newPosition);
					}
					else
					{
						seekBar.setProgress(0);
						posFormatted = "0:00";
					}
					setCurrentTime(posFormatted);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater chain while the service is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; only user drags seek, and only
				// when this playlist is the one playing, while the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.action.SAVE",
				null, this, Audio179581_PlaylistManager.class);
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent, so it must be set before the service is started.
		intent.putExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME", "Audio179581_playlist.json");
		Audio179581_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return accessChecker.isEnabled(this, "none");
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		// The base class loads its own ads first, then the content ad placement is filled.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private void startTitleBlink()
	{
		// Only starts when the time view has been looked up; the view is made visible so each
		// blink run begins from the shown state.
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids encode the action and item ids carry the row position, which
		// onContextItemSelected decodes again.
		if(playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only for a real item; the ringtone entry additionally needs a
			// phone.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneAllowed && hasPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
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
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio179581_activity_title);
		// Each play started from a row click is reported with the same category, action and label.
		Analytics.trackEvent("Audio", "Play", "Audio179581");
	}

	@Override
	protected final void applyColors(int controlsColor, int accentColor)
	{
		// A controls color of -1 leaves the background as it is; the accent color is passed on,
		// where -1 means derive it from the theme.
		if(controlsColor != -1)
		{
			this.controlsColor = controlsColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio179581_activity_title);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again and
		// a SAVED status reloads with a 24-hour age limit; any other status does nothing.
		if(playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio179581_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				// Request code 50 is the settings screen opened by requestWriteSettingsPermission;
				// granted rights resume the stored request, otherwise it is dropped.
				if(canWriteSettings())
				{
					if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						requestRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the list position and track for the next refreshTrackList, even if the
		// activity is later destroyed.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause resets this, so it stays true only while a configuration change is in progress.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if(playlistExpandable && !Audio179581_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			// Cancelling with interrupt stops the sync loop, which checks isCancelled on each
			// item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Each service and receiver is released and its field reset, so onStart can bind and
		// register again on the next start.
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here and clearing audioService means a late progressUpdater run returns at
		// once.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		stopTitleBlink();
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// PLAYER_TYPE 0 is sent with the START action; onServiceConnected completes the setup
		// asynchronously.
		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if(!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// LocalBroadcastManager delivers only broadcasts sent inside this process, and each
		// receiver is registered once per start.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before any bind completes, so the idle state shows until onServiceConnected calls
		// it again.
		updatePlaybackUi();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}

		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play hands the local playlist to the service and starts its current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio179581_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179581");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service plays this list, the service moves; otherwise only the local
			// selection moves and the list is redrawn, without starting playback.
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// The button toggles between the two modes; the menu's shuffle entries set them
			// directly.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch(repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState read it while the dialog lives.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a closed dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog; a later showDialog(3) builds
				// a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			// Each of the five sections is shown with its heading and divider only when its text
			// is non-empty, and hidden entirely otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					// An empty or missing title falls back to the track_has_no_title string.
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(trackTitle);
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null && trackInfoArtist.length() > 0))
				{
					if(artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
				{
					if(albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null && trackInfoYear.length() > 0))
				{
					if(yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
				{
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null && trackInfoDescription.length() > 0))
				{
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out the
							// description text.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem item = pendingTrackInfoItem;
			if(item != null)
			{
				// Live streams query metadata only when isNewHtml accepts the uri; otherwise the
				// dialog opens at once with empty metadata.
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						MetadataTask task = new MetadataTask(new Audio179581ItemListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}

				pendingTrackInfoItem = item;

				// Asset items open a file descriptor from the app's assets, remote items query
				// their uri.
				if(item.isAsset())
				{
					AssetInfoTask trackInfoTask = new AssetInfoTask(new Audio179581MetadataListener(this, item));
					this.trackInfoTask = trackInfoTask;
					try
					{
						String fileUrl = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes asset paths: folder "music" and uri "a.mp3"
						// open "music/a.mp3"; a null or empty folder uses the uri unchanged.
						if(folder != null && !"".equals(folder))
						{
							fileUrl = folder + "/" + fileUrl;
						}

						AssetFileDescriptor afd = getAssets().openFd(fileUrl);
						trackInfoTask.execute(afd);
					}
					catch(IOException e)
					{
						e.printStackTrace();

						// On a missing asset the progress dialog is closed and the info dialog
						// shows the item without tags.
						this.trackInfoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Audio179581ErrorRunnable(this, item));
						}
					}
				}
				else
				{
					RemoteInfoTask trackInfoTask = new RemoteInfoTask(new Audio179581MetadataListener(this, item));
					this.trackInfoTask = trackInfoTask;
					trackInfoTask.execute(item.uri);
				}
			}
			else
			{
				// With no item to look up, the error is shown through a posted runnable and
				// reported to analytics.
				if(handler != null)
				{
					handler.post(new Audio179581ToastRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being looked up is saved as a Parcelable, which onCreate reads back to decide
		// how the playlist is loaded.
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the stored value is kept.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		// The refresh flags and status text round-trip so the menu and title look the same after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		// Must be set before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio179581_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if(inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its adapter contents, so item changes need no full
		// relayout.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if(inState != null)
		{
			restoringTrackInfo = inState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = inState.getString("LastBad7Html");
			pendingTrackInfoItem = inState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			statusText = inState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = inState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1, the default, means no track is to be played on launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistRefresh = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously and a
		// non-expandable one is built at once from resource arrays; when it is busy, its result
		// will arrive through PlaylistManagerReceiver.
		if(!Audio179581_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179581_track_types,
					R.array.Audio179581_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// No info dialog showing or being restored gives 86400000 ms (24 hours); otherwise
				// 0 is passed.
				long maxAgeMs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179581/playlist_638277_531164_179581";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio179581_track_files, R.array.Audio179581_track_titles, R.array.Audio179581_track_descriptions, R.array.Audio179581_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			if(inState == null)
			{
				// On a fresh start the flags are computed here; on recreation the restored values
				// are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio179581_track_types,
						R.array.Audio179581_track_files);
				refreshNeeded = playlistExpandable;
			}

			if(Audio179581_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 derives the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int checkedId = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				MenuItem shuffleModeItem = shuffleMenu.findItem(checkedId);
				if(shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat entries default to the "off" item, and only ONE_TRACK and ALL_TRACKS pick
				// another.
				int checkedId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatModeItem = repeatMenu.findItem(checkedId);
				if(repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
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

		// The refresh item is kept only when refreshNeeded; the item is cached for the animation,
		// and a refresh started before the menu existed begins now.
		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		int id = item.getItemId();

		switch(id)
		{
			// The scroll position is saved before the refresh so the rebuilt list returns to it.
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio179581_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio179581");
				Analytics.trackEvent("Audio", "Refresh", null);
				result = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.share:
			{
				String messageText = "";
				// Share text prefers the service's now-playing text, skipped when it equals
				// no_track, followed by the current item's URL; e.g. "Song" and URL u give
				// listening_to("Song") followed by a space and u.
				if(audioService != null && audioService.hasTrack())
				{
					String audioTitle = audioService.getNowPlayingText();
					if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
					{
						messageText = getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasUrl())
					{
						if(messageText.length() > 0)
						{
							messageText += " ";
						}
						messageText += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					messageText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(messageText.length() == 0)
				{
					// The last fallback labels currentTrackIndex, which starts at -1.
					String trackTitle = TrackLabels.getLabel(this, currentTrackIndex);
					messageText = getString(R.string.listening_to, trackTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// The shuffle entries leave result false, so the base class also receives them
				// after the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat entries count as handled only while a playlist exists.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
		}

		if(!result)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int targetID = item.getItemId();
		// Items without a row position go straight to the base class.
		if(targetID == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId)
		{
			case 1:
			{
				if(ringtoneAllowed)
				{
					// Without the right to change settings, the system screen is visited first and
					// onActivityResult resumes the request.
					if(canWriteSettings())
					{
						requestRingtoneWithPermission(1, targetID);
					}
					else
					{
						requestWriteSettingsPermission(1, targetID);
					}
				}
				break;
			}
			case 2:
			{
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtoneWithPermission(2, targetID);
					}
					else
					{
						requestWriteSettingsPermission(2, targetID);
					}
				}
				break;
			}
			case 3:
			{
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtoneWithPermission(3, targetID);
					}
					else
					{
						requestWriteSettingsPermission(3, targetID);
					}
				}
				break;
			}
			case 4:
			{
				if(shareAllowed)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(targetID);
						if(audioItem != null)
						{
							String messageText = buildNowPlayingText(audioItem);
							if(messageText.length() == 0)
							{
								String trackTitle = TrackLabels.getLabel(this, currentTrackIndex);
								messageText = getString(R.string.listening_to, trackTitle);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(targetID);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Setting the pending item first is required: showDialog(3) leads to
						// onPrepareDialog, which starts the lookup for it.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(targetID);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Request codes from IdGenerator keep each PendingIntent distinct, so a
						// new download-and-play request does not reuse an earlier one with
						// different extras.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev531164.app638277.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", targetID);
						intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
						{
							intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX", Audio179581_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							intent.putExtra("com.mivorio.dev531164.app638277.extra.TITLE", title);
						}
						Intent loadIntent = Audio179581_PlaylistManager.createLoadIntent(this, "Audio179581_playlist.json");
						// The nested PendingIntent lets the receiver reload the saved playlist;
						// FLAG_IMMUTABLE keeps its contents fixed.
						intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent onPrepared = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

						if(onPrepared == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}

						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true carries the same PendingIntent.
						if(cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, onPrepared);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", onPrepared);
							startService(downloadIntent);
						}

						getEventName();
						getString(R.string.Audio179581_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio179581");
					}
				}
				break;
			}
			case 12:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(targetID);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download only: same paths as above but without autoplay.
						if(cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// here.
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(targetID);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(targetID);

				getEventName();
				getString(R.string.Audio179581_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio179581");
				break;
			}
			case 16:
			{
				// Pause and stop act only when the chosen row is the current track of the
				// service's playlist.
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetID))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetID))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				if(audioService != null && playlist != null)
				{
					boolean forcedChange = false;
					// For the playing track the player seeks to 0 and its cached progress resets;
					// for other rows only the cached progress resets, which needs the cache
					// service. The list is redrawn only if something changed.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetID))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if(cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(targetID), 0);
						}
						forcedChange = true;
					}
					else if(cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(targetID), 0);
						forcedChange = true;
					}

					if(forcedChange)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(targetID);
					if(audioItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the uri.
						if(cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the pending types; a grant runs setAsSound with the stored
		// index.
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// All broadcasts are ignored unless the service is playing this activity's own
			// playlist.
			if(!isCurrentPlaylistPlaying())
			{
				return;
			}

			if("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no known state.
				switch(AudioService.PlayerState.valueOf(stateText))
				{
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and restarts the time display
						// from zero.
						updatePlayPauseButtons(true);
						startTitleBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A stopped player blanks the title, unless it already shows no_track.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// A full refresh also restarts the progressUpdater chain.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						stopTitleBlink();
						break;
					}
				}

				// Every state change redraws the rows so their playback markers follow.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a stopped player blanks any other title instead of
				// showing the new text.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if(message != null)
				{
					// The error message replaces the title until the next state or text broadcast.
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If the current playlist is playing, give the newly loaded playlist to the player
				boolean autoplay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The stored modes override those saved with the loaded list.
				Playlist.RepeatMode repeatModeCopy = getRepeatMode();
				Playlist.ShuffleMode shuffleModeCopy = getShuffleMode();
				Playlist newList = Audio179581_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatModeCopy;
					playlist.shuffleMode = shuffleModeCopy;
					mergeServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back at once.
					savePlaylist();
					if(autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						stopTitleBlink();
					}
				}
			}
			else if("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list is available, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If the current playlist is playing, give the newly expanded playlist to the player
				boolean autoplay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatModeCopy = getRepeatMode();
				Playlist.ShuffleMode shuffleModeCopy = getShuffleMode();
				Playlist newList = Audio179581_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatModeCopy;
					playlist.shuffleMode = shuffleModeCopy;
					mergeServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The manager already saved the expanded list, since expandPlaylist asked for
					// saving after expanding.
					if(autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stopped even when no new list arrived.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev531164.app638277.Audio179581.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if(error != null)
				{
					// valueOf throws if STATUS names no known status; only an expansion error
					// stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch(status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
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
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Brings the cache states of the playlist's items in line with the cached files and the player
	final class SyncCacheTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute; its fields are read from the background thread while the UI
		 * thread can change them.
		 */
		Audio179581 owner;

		@Override
		protected void onPostExecute(Object result)
		{
			boolean modified = (Boolean)result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if(!isCancelled() && modified && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean modified = false;
			Playlist playlist = owner.playlist;
			if(playlist != null && owner.cacheService != null)
			{
				// Both policies are read once per run.
				boolean saveCachedFiles = CachePolicy.isCacheEnabled();
				boolean autoDownloadQueued = CachePolicy.isAutoDownloadEnabled();

				if(owner.audioService != null)
				{
					boolean matchesQueue = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the lists differ, matchesQueue is false, so the state-setting branch
					// below is skipped whatever matches returns.
					AudioItem serviceItem = matchesQueue ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean serviceItemMatchesForeach = item.matches(serviceItem);
							if(owner.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// A kept file stays flagged only when caching is on and the file
								// exists; otherwise the flag drops.
								if(cacheItem.cached)
								{
									// Drop the keep flag when the cached file is gone
									if(!(saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName)))
									{
										owner.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on, unless
								// they are live streams or not downloadable.
								if(autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!matchesQueue || !serviceItemMatchesForeach)
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current item takes its live state: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if(matchesQueue && serviceItemMatchesForeach)
							{
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if(owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the kept-file flags and downloaded states
					// are reconciled.
					int count = owner.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							if(owner.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if(cacheItem.cached)
								{
									if(!(saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName)))
									{
										owner.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if(owner.playlist != null)
				{
					AudioCacheService cacheService = owner.cacheService;
				}
			}

			// Boxed so onPostExecute can unbox it as the modified flag.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
