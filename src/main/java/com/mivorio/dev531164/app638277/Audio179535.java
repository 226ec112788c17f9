/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and manages offline copies through a bound AudioCacheService. onCreate builds the
 * views and either builds a fixed playlist from resource arrays or asks
 * Audio179535_PlaylistManager to load or expand one. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes each of those steps. Player, cache and
 * playlist-manager broadcasts update the shared playlist field, the seek bar, the title and the
 * list rows. A long-press context menu offers track info, ringtone, notification and alarm sounds,
 * sharing, and cache actions, and routes permission requests through pendingPermissionRequest and
 * pendingPermissionType.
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
import com.mivorio.dev531164.app638277.CacheItem.CacheState;
import com.mivorio.dev531164.app638277.Playlist.AdvanceReason;
import com.mivorio.dev531164.app638277.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app638277.Playlist.PlaylistSource;
import com.mivorio.dev531164.app638277.Playlist.RepeatMode;
import com.mivorio.dev531164.app638277.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio179535 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean enabled = true;

	// Media player type
	private PlayerType playerType = PlayerType.STREAM;

	// Analytics
	private static String getAnalyticsEvent() {
		// Yields "audio_event": the lowercased word followed by the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * onStart creates and registers these three receivers with localBroadcastManager, and onStop
	 * unregisters and nulls them, so null means not currently registered.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds the last background color given to applyColors. It is set only when that color is not
	 * -1.
	 */
	private int color;
	/**
	 * showToast creates this Toast once and reuses it, so a new message replaces the text on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	// Theme colors
	private int accentColor = 0xDFFFFFFF;
	/**
	 * toolbarColor tints the shuffle and repeat indicators while they are inactive, and
	 * accentColor tints the controls and the active indicators. Both keep 0xDFFFFFFF until
	 * applyThemeColors runs.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * Works out the accent and toolbar tints, then applies them to each music control. A
	 * playlistColor of 0xFFFFFFFF takes the accent from the toolbar theme's text color. onCreate
	 * passes -1, which is the same 32-bit value, so its call takes that branch. Any other value is
	 * used directly as the accent.
	 */
	private void applyThemeColors(final int playlistColor) {
		if (0xFFFFFFFF == playlistColor) {
			final int itemTheme = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
			// A resolved id of 0 means the attribute is absent, and accentColor then keeps its
			// previous value.
			if (0 != itemTheme) {
				final Context themeContext = ThemeUtils.getThemedContext(this, itemTheme);
				accentColor = ThemeUtils.getTextColor(themeContext);
			}
		} else {
			accentColor = playlistColor;
		}
		// toolbarColor falls back to the accent when no toolbar theme resolves. Otherwise it
		// becomes the theme's secondary color derived from the accent.
		toolbarColor = accentColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			final Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.toolbarColor = ThemeUtils.getSecondaryColor(
				themeContext, accentColor);
		}

		// Each lookup is null-checked because the controls come from a ViewStub inflated in
		// onCreate, and a layout without one of these ids simply skips it.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (null != play) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (null != pause) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tView = (TextView)findViewById(R.id.track_title);
		if (null != tView) {
			tView.setTextColor(accentColor);
		}
		tView = (TextView)findViewById(R.id.time_current);
		if (null != tView) {
			tView.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (null != prev) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (null != next) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators start with the muted toolbar tint. updateShuffleIndicator and
		// updateRepeatIndicator switch them to the accent when a mode is active.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != shuffle) {
			shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeat) {
			repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		tView = (TextView)findViewById(R.id.time_total);
		if (null != tView) {
			tView.setTextColor(accentColor);
		}
	}

	// Song list
	protected RecyclerView recyclerView;
	/**
	 * savePlaylistState reads the first fully visible row from this manager, and refreshAdapter
	 * scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;


	// Context menu extras
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the entries that onCreateItemContextMenu adds and the actions that
	 * onContextItemSelected performs, so a disabled entry does nothing even if its group id
	 * arrives. shareMenuVisible gates the toolbar share item instead.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Each entry's group id selects the action and its item id carries the playlist position,
	 * which onContextItemSelected reads back. An invalid position, or no playlist, leaves the menu
	 * empty. The track info entry is added only when the item exists.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(
					6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as decided by hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(
					1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(
					2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(
					3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(
					4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored. Otherwise the tapped row starts playing through playTrack
	 * and an analytics event is recorded.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);

			// Analytics
			final String eventName = getAnalyticsEvent();
			final String viewTitle = getString(R.string.Audio179535_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio179535");
		}
	}

	/**
	 * Builds the share line from the item's metadata. For example, title "Song", artist "A", no
	 * album and year "1999" give "Song (A, 1999)". A URL item then adds a space and its uri. A
	 * null item gives an empty info string, and the result is always wrapped in the listening_to
	 * format.
	 */
	private String buildShareText(final AudioItem item) {
		String itemInfo = "";
		if (null != item) {
			if (null != item.title && item.title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = (null != artist && artist.length() > 0);
				final boolean haveAlbum = (null != album && album.length() > 0);
				final boolean haveYear = (null != year && year.length() > 0);
				itemInfo = item.title;
				// The parentheses appear only when at least one of artist, album or year is
				// non-empty. The fields are joined with ", " in that fixed order.
				if (haveArtist || haveAlbum || haveYear) {
					itemInfo += " (";
					if (haveArtist) {
						itemInfo += artist;
						if (haveAlbum) {
							itemInfo += ", " + album;
						}
						if (haveYear) {
							itemInfo += ", " + year;
						}
					} else if (haveAlbum) {
						itemInfo += album;
						if (haveYear) {
							itemInfo += ", " + year;
						}
					} else if (haveYear) {
						itemInfo += year;
					}
					itemInfo += ")";
				}
				// The uri is appended even when no parenthesised metadata was added.
				if (item.hasUrl()) {
					if (itemInfo.length() > 0) {
						itemInfo += " ";
					}
					itemInfo += item.uri;
				}
			} else {
				// With no title, only the uri is shared, or nothing if the uri is empty too.
				itemInfo = "";
				if (null != item.uri && item.uri.length() > 0) {
					itemInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemInfo);
	}

	// Context menu
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the playlist position that onCreateItemContextMenu stored. A value of -1
		// means the item did not come from that menu and goes to the superclass.
		final int position = menuItem.getItemId();
		if (-1 != position) {
			// Group ids: 6 is track info; 1, 2 and 3 are ringtone, notification and alarm; 4 is
			// share; 11 to 19 are play, cache and playback actions on the selected position.
			switch (menuItem.getGroupId()) {
				// pendingItem is set before showDialog so that onPrepareDialog for
				// DIALOG_GETTING_TRACK_INFO_ID finds it and starts the matching lookup task.
				case 6:
					// Track info
					if (null != playlist) {
						final AudioItem item = playlist.getItem(position);
						if (null != item) {
							item.type.isLiveStream();
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;

				// When system settings can already be written, the flow goes straight to the
				// storage permission step. Otherwise the user is first sent to grant
				// write-settings, and onActivityResult resumes the same request.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;

				// Same flow as the ringtone entry under request code 2. The permission handlers
				// later map that code to ringtone type 2.
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;

				// Same flow under request code 3. The handlers later map it to ringtone type 4,
				// the alarm sound.
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;

				// Shares the selected row's description as plain text through the system chooser.
				// A missing playlist or item shows an error toast and returns no intent.
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (null != playlist) {
							final AudioItem item = playlist.getItem(position);
							if (null != item) {
								String text = buildShareText(item);
								// Falls back to the label for restoredIndex when the built text is
								// empty.
								if (0 == text.length()) {
									text = getString(
										R.string.listening_to,
										TrackLabels.getLabel(this, restoredIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (null != shareIntent) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				// Both group ids start playback of the selected position, in the same way as a row
				// tap.
				case 14:
				case 15:
					{
						playTrack(position);

						// Analytics
						final String eventName = getAnalyticsEvent();
						final String viewTitle = getString(R.string.Audio179535_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio179535");
					}
					return true;

				// Downloads the item and plays it once cached. A PLAY intent for this position and
				// playlist is wrapped in a PendingIntent that the cache service receives, together
				// with a second PendingIntent that reloads the saved playlist file. Live streams
				// and non-downloadable items are skipped, but the case still reports the selection
				// as handled.
				case 11:
					if (null != playlist) {
						final AudioItem item = playlist.getItem(position);
						if (null != item &&
							item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// intents built for different items are not merged into one by the
							// system.
							final int id = IdGenerator.next();

							// Build a pending intent to start the service and play
							// this item from the current playlist.
							final Playlist queue = playlist;
							final String itemTitle = item.title;
							Intent playIntent = new Intent(
								"com.mivorio.dev531164.app638277.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.TRACK_INDEX", position);
							playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
							if (null != queue) {
								playIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.PLAYLIST_ID", queue.id);
							}
							playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYLIST_MANAGER_PREFIX",
								Audio179535_PlaylistManager.getActionPrefix());
							if (null != itemTitle && !itemTitle.isEmpty()) {
								playIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.TITLE", itemTitle);
							}
							// The load intent lets the receiver of the play request reload
							// "Audio179535_playlist.json" before playing.
							final Intent loadIntent = Audio179535_PlaylistManager.createLoadIntent(
								this, "Audio179535_playlist.json");
							playIntent.putExtra(
								"com.mivorio.dev531164.app638277.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							final PendingIntent pi = PendingIntent.getService(
								this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (null != pi) {
								// Pass to the caching service, which plays the item
								// once it is cached.
								if (null != cacheService) {
									cacheService.download(
										item.uri, false, true, pi);
								} else {
									// When the cache service is not bound yet, the same request
									// goes out through startService with the DOWNLOAD action.
									// AUTOPLAY true makes it carry the play PendingIntent.
									final Intent serviceIntent = new Intent(
										"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra(
										"com.mivorio.dev531164.app638277.extra.FROM_URI",
										item.uri);
									serviceIntent.putExtra(
										"com.mivorio.dev531164.app638277.extra.AUTOPLAY", true);
									serviceIntent.putExtra(
										"com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", pi);
									startService(serviceIntent);
								}

								// Analytics
								final String eventName = getAnalyticsEvent();
								final String viewTitle = getString(R.string.Audio179535_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio179535");
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;

				// Downloads only, with no autoplay. The bound service is used when available, and
				// otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
				case 12:
					if (null != playlist) {
						final AudioItem item = playlist.getItem(position);
						if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
							if (null != cacheService) {
								cacheService.downloadFile(item.uri);
							} else {
								// Start the service to download the file
								final Intent serviceIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.FROM_URI",
									item.uri);
								serviceIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					return true;

				// Cancelling needs the bound cache service. Without it nothing is sent, but the
				// selection still counts as handled.
				case 13:
					if (null != playlist && null != cacheService) {
						final AudioItem item = playlist.getItem(position);
						if (null != item) {
							cacheService.cancelDownload(item.uri);
						}
					}
					return true;

				case 16:
					// Pause only if this is the current track of the playing playlist.
					if (null != playerService &&
						null != playlist &&
						(playlist.isSamePlaylist(playerService.getPlaylist())  && playlist.isCurrentIndex(position))) {
						// startPosition and auto-resume are reset before the pause command, as the
						// other command paths in this class do before handing control to the
						// service.
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						Intent serviceIntent = new Intent(
							playerService.getPauseAction(), null, this, playerService.getClass());
						startService(serviceIntent);
					}
					return true;

				case 17:
					// Stop only if this is the current track of the playing playlist.
					if (null != playerService &&
						null != playlist &&
						(playlist.isSamePlaylist(playerService.getPlaylist())  && playlist.isCurrentIndex(position))) {
						// Same reset as the pause entry, followed by the service's stop action.
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						Intent serviceIntent = new Intent(
							playerService.getStopAction(), null, this, playerService.getClass());
						startService(serviceIntent);
					}
					return true;

				// Rewinds to the start. For the current track of the playing list, the player
				// seeks to 0 and the cached progress resets. For any other row, only the cached
				// progress resets, and only when the cache service is bound. The list is redrawn
				// only if something changed.
				case 18:
					if (null != playerService && null != playlist) {
						boolean forceRefresh = false;
						if (playlist.isSamePlaylist(playerService.getPlaylist())  && playlist.isCurrentIndex(position)) {
							playerService.startPosition = 0;
							playerService.setAutoResume(false);
							playerService.seekTo(0);
							if (null != cacheService) {
								cacheService.updateProgress(
									playlist.getUri(position), 0);
							}
							forceRefresh = true;
						} else {
							if (null != cacheService) {
								cacheService.updateProgress(
									playlist.getUri(position), 0);
								forceRefresh = true;
							}
						}
						if (forceRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				case 19:
					if (null != playlist) {
						final AudioItem item = playlist.getItem(position);
						if (null != item) {
							if (null != cacheService) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								// Start the service to delete the file
								final Intent serviceIntent = new Intent(
									"com.mivorio.dev531164.app638277.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(
									"com.mivorio.dev531164.app638277.extra.FROM_URI",
									item.uri);
								startService(serviceIntent);
							}
						}
					}
					return true;

				// Unknown group ids are left to the superclass.
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Cases that break out of the switch, namely track info and disabled or unfinished
			// ringtone or share entries, still report the selection as handled.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so the check returns true without
	 * asking the system.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a manager reporting PHONE_TYPE_NONE counts as having no phone. A null manager is
	 * treated as having telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Request codes 1, 2 and 3 set a ringtone, a notification sound and an
	// alarm sound.
	private void requestRingtonePermission(final int request, final int position) {
		// Records the request code (1, 2 or 3) and the playlist position so the asynchronous
		// permission callbacks can finish the job. The position is stored in
		// pendingPermissionType.
		pendingPermissionRequest = request;
		pendingPermissionType = position;
		// Without the storage permission, the method either explains first or asks at once, then
		// returns. The answer arrives in onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, a confirm dialog is shown first, and only its
			// OK button triggers the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field when OK is pressed.
									// That is the value this method stored above.
									ActivityCompat.requestPermissions(
										Audio179535.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancel, or any other button, drops the pending request.
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(
				this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// With the permission held, the action runs now. Request codes map to ringtone types 1→1,
		// 2→2 and 3→4, so an alarm request for position 5 calls setAsRingtone(5, 4).
		switch (request) {
			case 1:
				setAsRingtone(position, 1);
				break;

			case 2:
				setAsRingtone(position, 2);
				break;

			case 3:
				setAsRingtone(position, 4);
				break;

			default:
				break;
		}
		// The pending state is cleared once the immediate path has run.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Stores the request and position, explains the need, and on OK opens the system
	 * write-settings screen for this package. The outcome returns to onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own entry on the settings screen
							// rather than the whole list.
							writeSettingsIntent.setData(Uri.parse(
								"package:com.mivorio.dev531164.app638277"));
							startActivityForResult(
								writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	/**
	 * Identifies the return from the write-settings screen in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	protected void onActivityResult(final int request, final int result,
									final Intent data) {
		switch (request) {
			case WRITE_SETTINGS_REQUEST_CODE:
				// If we can write to system settings now and there is a
				// pending request, make the request. Otherwise clear it.
				if (canWriteSettings()) {
					// The request resumes only when both pending fields are set.
					// requestRingtonePermission may then go on to ask for storage permission.
					if (pendingPermissionRequest != -1 &&
						pendingPermissionType != -1) {
						requestRingtonePermission(
							pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					// When the user returned without granting write access, the pending request is
					// dropped.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;

			default:
				break;
		}
		// super is called for every request code, so the base activity still sees results it
		// started.
		super.onActivityResult(request, result, data);
	}

	/**
	 * An empty grantResults array, which a cancelled request produces, counts as a denial. Codes
	 * 1, 2 and 3 map to ringtone types 1, 2 and 4, as in requestRingtonePermission.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes passed on to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	// Playlist
	private Playlist playlist;
	/**
	 * Passed to TrackLabels.getLabel for the share fallback text. It starts at -1.
	 */
	int restoredIndex = -1;
	/**
	 * True when the resource track list can be expanded. It decides whether the playlist comes
	 * from the manager service or is built in place, and whether onStop saves it and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 to play once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * autoPlayTrack holds the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever of
	 * onServiceConnected and refreshAdapter runs with both playlist and service available consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;

	// Play menu icon and progress spinner
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress remembers a spinner request made before the menu existed, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private boolean refreshInProgress;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	// Cache service binding
	private boolean cacheBound;
	/**
	 * cacheBound is set on connection and cleared on disconnect or in onStop.
	 */
	private CacheBinding cacheConnection;
	private AudioCacheService cacheService;
	/**
	 * onStop cancels this task and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	// Permission handling
	private int pendingPermissionRequest = -1;
	/**
	 * Both fields hold -1 when no ringtone, notification or alarm request is waiting on a
	 * permission.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Shows the spinner by expanding the refresh item's action view. If the menu is not built yet,
	 * refreshInProgress is set so onCreateOptionsMenu starts the spinner instead.
	 */
	private void startRefreshing() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the spinner if the menu exists, and always clears the deferred flag so a later
	 * menu build does not restart it.
	 */
	private void stopRefreshing() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	// Service binding and broadcasts
	private boolean bindRequested = false;
	/**
	 * bindRequested stops onStart and playTrack from binding twice before the connection arrives.
	 * serviceBound becomes true only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	private AudioService playerService;

	/**
	 * Set in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The Handler is created with the activity on the main thread. showTrackInfo posts its dialog
	 * work here so it runs on that thread whichever thread calls it.
	 */
	private final Handler handler = new Handler();


	/**
	 * Reconciles the cache service's per-uri records for this playlist with the auto-cache and
	 * auto-download settings and, when the player is bound, with its live state. The work runs off
	 * the main thread, and onPostExecute redraws the list when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio179535 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updateUi = false;
			if (null != activity.playlist &&
				null != activity.cacheService) {
				final boolean autoCache = CachePolicy.isCacheEnabled();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				// With a player bound, play states are synced as well. Without one, only the
				// cached flags are reconciled, in the else branch further down.
				if (null != activity.playerService) {
					// Sync with user autoCache/autoDownload settings.
					// Re-start downloads.
					// Sync playback state.
					final boolean onPlaylist = activity.playlist.isSamePlaylist(
						activity.playerService.getPlaylist());
					// The service's current item counts only when the service plays this same
					// list. Otherwise AudioItem.empty() is compared against, and isCurrentItem is
					// always read together with onPlaylist.
					final AudioItem currentItem =
						(onPlaylist ? activity.playerService.getCurrentItem() :
						AudioItem.empty());

					final int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel ends the pass
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);

							// Check to see if the cache item is flagged or not
							// based on the autoCache setting
							if (activity.cacheService.isDownloaded(uri)) {
								final CacheItem cacheItem =
									activity.cacheService.getCacheItem(uri);

								// If the item has an autoCache status set then
								// make sure we still do
								if (cacheItem.cached) {
									// A flagged item stays flagged only when auto-cache is on and
									// its file name is non-empty and exists at the cache path.
									// With auto-cache off, every flagged item is unflagged.
									boolean validCache = false;
									if (autoCache) {
										validCache = activity.cacheService != null &&
											(cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(
													cacheItem.fileName))).exists());
									}
									if (!validCache) {
										activity.cacheService.setItemFlag(
											uri, false);
										updateUi = true;
									}
								} else {
									// If the item has no download status set but
									// is downloaded, then mark it as cached or
									// reset its play status as per autoCache
									// setting.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										// A downloaded item without the flag gains the flag if its
										// file is still valid under auto-cache. Otherwise its
										// state resets to NONE.
										boolean validCache = false;
										if (autoCache) {
											validCache = activity.cacheService != null &&
												(cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													(new File(activity.cacheService.getFilePath(
														cacheItem.fileName))).exists());
										}
										if (validCache) {
											activity.cacheService.setItemFlag(
												uri, true);
										} else {
											activity.cacheService.setItemStatus(
												uri, CacheState.NONE);
										}
										updateUi = true;
									}
								}

								final CacheState status = cacheItem.state;
								// Under auto-download, queued items are sent back to the
								// downloader, except live streams and items that cannot be
								// downloaded.
								if (autoDownload && status == CacheState.QUEUED) {
									// If we are supposed to auto download put
									// queued items back in the queue, unless
									// it is a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(
											item.uri);
									}
								} else if (status == CacheState.PLAYING ||
									status == CacheState.STREAMING) {
									// If it's not the current track, mark it
									// as stopped.
									if (!onPlaylist || !isCurrentItem) {
										// A PLAYING or STREAMING record for anything other than
										// the service's current item is set to STOPPED.
										activity.cacheService.setItemStatus(
											uri, CacheState.STOPPED);
										updateUi = true;
									}
								}
							}
							// The current item takes its status from the player whether or not it
							// is downloaded: STREAMING or PLAYING while playing, PAUSED while
							// paused, and no change otherwise.
							if (onPlaylist && isCurrentItem) {
								// Update the status of the current item.
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setItemStatus(
											uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(
											uri, CacheState.PLAYING);
									}
									updateUi = true;
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setItemStatus(
										uri, CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Not currently playing. Sync cache state to autoCache
					// setting.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								final CacheItem cacheItem =
									activity.cacheService.getCacheItem(uri);

								// If the item has an autoCache status set then
								// make sure we still do
								if (cacheItem.cached) {
									boolean validCache = false;
									if (autoCache) {
										validCache = activity.cacheService != null &&
											(cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(
													cacheItem.fileName))).exists());
									}
									if (!validCache) {
										activity.cacheService.setItemFlag(
											uri, false);
										updateUi = true;
									}
								} else {
									// If the item has no download status set but
									// is downloaded, then mark it as cached or
									// reset its play status as per autoCache
									// setting.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean validCache = false;
										if (autoCache) {
											validCache = activity.cacheService != null &&
												(cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													(new File(activity.cacheService.getFilePath(
														cacheItem.fileName))).exists());
										}
										if (validCache) {
											activity.cacheService.setItemFlag(
												uri, true);
										} else {
											activity.cacheService.setItemStatus(
												uri, CacheState.NONE);
										}
										updateUi = true;
									}
								}
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				final AudioCacheService acs = activity.cacheService;
			}
			// The result is boxed so that onPostExecute can compare it with Boolean.TRUE.
			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task does not touch the list, even if records were changed before the
			// cancel.
			if (!isCancelled() && Boolean.TRUE.equals(result)) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	/**
	 * The player binding is what links this screen to playback. If the service already holds a
	 * non-empty playlist that isSamePlaylist this one, the activity takes over the service's instance so
	 * that both share a single current index. A different non-empty playlist is left in place.
	 * Only an empty or missing one is replaced by this screen's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef.
			// Every later call in this class goes through this reference.
			playerService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlist is adopted below, so it reflects whichever
			// list the service already holds.
			refreshPlaybackUi();

			// If we are paused, blink the current time
			if (null != playerService && isPlayingCurrentPlaylist()) {
				if (playerService.getState() == PlayerState.Paused) {
					if (null != titleBlinkTimer) {
						titleBlinkTimer.start();
					}
				}
			}

			// Check for a queued playlist. If it is the same one, use it
			// instead. If there is none, set the player service to use this
			// playlist.
			if (null != playlist && null != playerService) {
				Playlist queuedPlaylist = playerService.getPlaylist();
				if (null != queuedPlaylist && 0 != queuedPlaylist.size()) {
					if (playlist.isSamePlaylist(queuedPlaylist)) {
						// Use the queued playlist, as it's the same list.
						playlist = queuedPlaylist;
						playerService.startPosition = 0;
						playerService.setAutoResume(false);

						// The adapter is pointed at the service's instance so the rows show the
						// index the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(queuedPlaylist);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
				}

				// A requested track starts only if the service is stopped, or is paused on another
				// list. A service that is playing, or paused on this list, is left alone. The
				// request is cleared either way so it runs once.
				if (autoPlayTrack >= 0) {
					final boolean isPlayingPlaylist =
						playlist.isSamePlaylist(playerService.getPlaylist());
					if (playerService.isStopped() ||
						(playerService.isPaused() && !isPlayingPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					// Without a specific track, a pending autoplay starts from track 0.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are redrawn from the stored preferences, which may differ from the
			// service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here. playerService keeps its reference, and bindRequested
			// stays as it was.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnectionListener =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cache service is read from the binder's serviceRef, as for the player.
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;

				// switchFile is called before requestLoad, so the load of this screen's cache file
				// runs against the switched file.
				cacheService.switchFile("audio_cache.dat");
				cacheService.requestLoad("Audio179535_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// The binding is reported as lost and the connection field is dropped.
				cacheConnection = null;
			}
		};

	/**
	 * Each run flips currentTimeView between visible and invisible, and Blinker repeats it while
	 * started. It does nothing until the time view has been looked up.
	 */
	private final class TitleBlinkTimerTask implements Runnable {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	}
	private boolean titleBlinkOn = false;
	/**
	 * Started when playback of this list pauses, and stopped by startTitleBlink or onStop.
	 */
	private Blinker titleBlinkTimer = new Blinker(new TitleBlinkTimerTask());

	// Seekbar/Progress Updater
	private SeekBar seekBar;
	/**
	 * Copies the player position into the seek bar and time text, then reposts itself a second
	 * later only while the service is playing. The loop therefore ends by itself once playback
	 * pauses or stops, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != playerService) {
				if (null != seekBar) {
					int pos = playerService.getPosition();
					// A position of -1 means the player has none, and the time text then shows
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the info dialog and 3 is
	 * the progress dialog shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	// Music controls
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These fields fill the track info dialog in onPrepareDialog. onSaveInstanceState saves them
	 * and onCreate restores them, so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved under "GettingTrackInfo", and a restored
	 * non-null value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Inflated in onCreateDialog, and read by onSaveInstanceState to keep the scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to isNewBadHtml, which compares it with a
	 * track uri.
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so every instance of this screen shares one ActivityHelper. shouldShowAds asks it
	 * whether ads are enabled.
	 */
	private static ActivityHelper adHelperState = new ActivityHelper();


	/**
	 * statusText is updated even when the view is missing, so saved state and the Stopped handling
	 * see the last title. The view is looked up again whenever playTrack or onStop has dropped the
	 * cached reference.
	 */
	private void setTrackTitleText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The last title text. "StatusText" saves it, onCreate restores it, and refreshPlaybackUi and
	 * the receiver compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * The time view is looked up lazily, as are the other views in this class.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only while playing and while the service's list is this screen's
	 * list. For example, a service playing another screen's list leaves the play button visible
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local current index, hands this playlist to the service, and sends the play action
	 * with the index. If the adapter has no item at that index, or no service is bound, only the
	 * local index changes.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate, before any row or menu can trigger this.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (null == adapter ? null :
			adapter.getItem(trackIndex));
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoResume(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.mivorio.dev531164.app638277.extra.TRACK_INDEX", trackIndex);
			// The service is started before any bind, so it runs independently of the binding.
			// trackTitleView is dropped so the next title update finds the view again.
			startService(intent);
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and the UI refresh waits for
			// onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	// Ends the pending lookup, as showTrackInfo does first.
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the saved scroll offset of the track info text.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the lookup, then posts the dialog work to the main thread: the progress dialog is
	 * removed, the info fields are filled, and the info dialog is shown. For a live stream with
	 * metadata, the title gains the current song after two line breaks, and the stream text lists
	 * status, listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 mediaInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio179535.DIALOG_GETTING_TRACK_INFO_ID);

					// The identity comparison with TrackMetadata2.empty() treats the empty sentinel as
					// no metadata, so only the item's own title is shown.
					if (mediaInfo != null && mediaInfo != TrackMetadata2.empty()) {
						// The platform line separator joins the title, the song and the stream
						// lines.
						String nl = System.getProperty("line.separator");
						trackInfoTitle =
							(mediaInfo.getSongTitle().length() > 0 ?
							audioItem.title + nl + nl +
							mediaInfo.getSongTitle() :
							audioItem.title);
						trackInfoShoutcast =
							getString(
							mediaInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners,
							mediaInfo.currentListeners,
							mediaInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners,
							mediaInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners,
							mediaInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate,
							mediaInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// The text starts scrolled to the top for a newly fetched item.
					trackInfoScrollY = 0;

					// The flag is set before showDialog because onPrepareDialog fills the view
					// only while it is true.
					showingTrackInfo = true;
					showDialog(Audio179535.DIALOG_TRACK_INFO_ID);

					// The analytics label depends on whether isNewBadHtml accepts the item's uri.
					Analytics.trackEvent("Audio",
						"Show Track Info",
						(isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * Hands the playlist over with setCurrentPlaylist before starting the SAVE action. Only the
	 * file name goes into the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.action.SAVE", null,
			this, Audio179535_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
			"Audio179535_playlist.json");
		Audio179535_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds. The
	 * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	private void startPlaylistLoad(final long maxAge) {
		Intent intent = new Intent(
			"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.action.LOAD", null,
			this, Audio179535_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
			"Audio179535_playlist.json");
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * Publishes a base playlist with this screen's path, modes and class name, then asks the
	 * manager to fill it from the four resource arrays and save it afterwards. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
			"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio179535_PlaylistManager.class);
		// The base list carries the current shuffle and repeat preferences, so the expanded list
		// starts with them.
		final PlaylistExpander pe = new PlaylistExpander(this);
		pe.path = "Audio179535/playlist_638277_531164_179535";
		pe.source = PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		Audio179535_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio179535_track_files);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio179535_track_titles);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio179535_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio179535_track_types);
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.FILENAME",
			"Audio179535_playlist.json");
		intent.putExtra(
			"com.mivorio.dev531164.app638277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * SHUFFLE only retints the current icon with the accent. SEQUENTIAL and any other mode reset
	 * the shuffle icon with the muted toolbar tint.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list. The service's list is
	 * reshuffled only when its order differs from the local one, so a list shared by both is not
	 * shuffled twice. The mode is then stored under "PLAYLIST_MODE", and getShuffleMode reads it
	 * back.
	 */
	private void setShuffleMode(
			final ShuffleMode shuffleMode, final String toastText) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (null != playerService) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (servicePlaylist.shuffleMode == ShuffleMode.SHUFFLE) {
				if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the display
		updateShuffleIndicator(shuffleMode);

		// Update the shuffle setting
		SharedPreferences preferences = getPreferences2();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the setting
		if (null != toastText && toastText.length() > 0) {
			// Menu selections pass null here and get no toast. The indicator button passes text
			// and does.
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the plain icon with the
	 * toolbar tint, and ALL_TRACKS uses the plain icon with the accent tint.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode through the service's setter and on the local list, redraws the indicator, and
	 * stores the name under "REPEAT_MODE".
	 */
	private void setRepeatMode(
			final RepeatMode repeatMode, final String toastText) {
		if (null != playerService) {
			playerService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		// Update the display
		updateRepeatIndicator(repeatMode);

		// Update the setting
		SharedPreferences preferences = getPreferences2();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the setting
		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Stops the blinking and shows the current time.
	private void startTitleBlink() {
		if (titleBlinkTimer != null && null != currentTimeView) {
			titleBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the control state from the service. If the service plays this list, the seek bar is
	 * enabled and filled from its duration and position. Otherwise every control resets to 0:00
	 * and no_track. Nothing happens when the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		// Update the music controls.
		// If this is the current playlist being displayed, get and display
		// player state. If not, reset to defaults.

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Initialize the seek bar
			if (playerService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());

					// A title already set by a broadcast or by restored state is kept. Only a
					// missing or no_track title is replaced with the service's text.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(playerService.getNowPlayingText());
					}
					// A position of -1 shows 0 and 0:00. A duration of -1 below likewise shows
					// 0:00.
					int pos = playerService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = playerService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					if (playerService.isPlaying()) {
						// The per-second updater is started only while the service is actually
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list is the one playing. The time text
				// follows the drag either way, as long as a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
						final SeekBar seekBar, final int progress,
						final boolean fromUser) {
						if (fromUser) {
							// Seek through.
							if (playerService == null) {
								return;
							}
							if (isPlayingCurrentPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
						final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(
						final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// With no service, or with the service playing another list, the controls reset to
				// defaults and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				startTitleBlink();

				// Update UI
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Toast
	private void showToast(final String msg) {
		// Empty or null messages are ignored. Others reuse the single Toast, so quick shuffle or
		// repeat taps replace its text.
		if (null != msg && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Confirm dialog
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Back or an outside tap goes to the cancel listener.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		final android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Maps ringtone type 1, 2 or 4 to its display name for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Checks, in order, that external storage is mounted, that the playlist exists, that the
	 * position is valid and that the item is not a live stream. It then hands the item, folder and
	 * type to SetRingtoneService and returns at once. Each failed check shows its own toast.
	 */
	private void setAsRingtone(final int position, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (null != playlist) {
				final AudioItem item = (playlist.isValidIndex(position) ?
					playlist.getItem(position) : null);
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// Only type 1, the ringtone, needs a phone radio. Notification and alarm
						// sounds are set on any device.
						if (hasTelephony() || type != 1) {
							// Start service to set as ringtone and
							// return immediately.
							final Intent serviceIntent = new Intent(
								this, SetRingtoneService.class);
							serviceIntent.putExtra(
								"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra(
								"com.mivorio.dev531164.app638277.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							serviceIntent.putExtra(
								"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	// Shuffle/Repeat and Playlist preferences

	private SharedPreferences getPreferences2() {
		// A named file shared with any code that opens the same name. savePlaylistState and
		// refreshAdapter use getPreferences instead, which is private to this activity.
		return getSharedPreferences(
			"com.mivorio.dev531164.app638277.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. The playlist, the service and finally
	 * SEQUENTIAL are consulted, in that order, only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		// Try to get the mode selected
		SharedPreferences preferences = getPreferences2();
		if (null != preferences) {
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			shuffleMode = ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == shuffleMode) {
			// If that doesn't work, try the playlist or player service mode
			if (null != playlist) {
				return playlist.shuffleMode;
			} else if (null != playerService) {
				return playerService.getShuffleMode();
			} else {
				return ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode, with "REPEAT_MODE" and a default of OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		// Try to get the mode selected
		SharedPreferences preferences = getPreferences2();
		if (null != preferences) {
			// valueOf throws if the stored text is not a RepeatMode name.
			repeatMode = RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (null == repeatMode) {
			// If that doesn't work, try the playlist or player service mode
			if (null != playlist) {
				return playlist.repeatMode;
			} else if (null != playerService) {
				return playerService.getRepeatMode();
			} else {
				return RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Persists the list position and the playlist state.
	private void savePlaylistState() {
		// Saves the top row, plus the player state and current index when a playlist exists. A -1
		// from the layout manager, when no row is fully visible, is stored as 0.
		if (null != layoutManager) {
			int firstVisibleIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == firstVisibleIndex) {
				firstVisibleIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (null != playlist) {
						editor.putString(
							"playerState", playlist.playerState.name());
						editor.putInt(
							"currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service is playing a list that isSamePlaylist this screen's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (playerService != null && playlist != null &&
			(playlist.isSamePlaylist(playerService.getPlaylist())));
	}

	// Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the bound service is playing this screen's list, so
		 * playback started from another list leaves this screen's controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
					"com.mivorio.dev531164.app638277.extra.STATE");
				final int playerType = intent.getIntExtra(
					"com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant. valueOf throws on a null or
				// unknown name.
				switch (PlayerState.valueOf(stateString)) {
					// While preparing, the title shows the service's text, the pause button
					// appears, blinking stops, and the time resets to 0:00.
					case Preparing:
						if (playerService != null) {
							setTrackTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// On stop, the controls reset and the title is cleared, unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();

						if (null != statusText &&
							!statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Playing runs a full refresh, which also restarts the progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;

					// Pausing shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinkTimer != null) {
							titleBlinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Update UI
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position broadcasts move the bar and the time text only when the seek bar
				// is present.
				if (seekBar != null) {
					int pos = intent.getIntExtra(
						"com.mivorio.dev531164.app638277.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped, real text is blanked
				// unless the title already reads no_track. For example, stopped with the title
				// "Song" shows "".
				String text =
					intent.getStringExtra(
						"com.mivorio.dev531164.app638277.extra.NOW_PLAYING_TEXT");
				if (null == text || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (playerService != null &&
						playerService.getState() ==
							PlayerState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			} else if ("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.mivorio.dev531164.app638277.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title text.
				String text =
					intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces this screen's
	 * list, a missing save triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old list before it is replaced: true when the service has
				// no list or holds the same one.
				boolean resume = null != playerService &&
					(null == playerService.getPlaylist() ||
					playerService.getPlaylist().isSamePlaylist(playlist));
				// The stored preferences override whatever modes the loaded list carried.
				RepeatMode resumeRepeatMode = getRepeatMode();
				ShuffleMode resumeShuffleMode = getShuffleMode();
				Playlist newPlaylist =
					Audio179535_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = resumeRepeatMode;
					playlist.shuffleMode = resumeShuffleMode;
					final boolean hasPlaylist =
						(null != playerService && null != playlist);
					// When a playlist has just loaded, the service's current track is carried over
					// to the new instance, matched first by item and then by uri. A queued list
					// that is not isSamePlaylist is left untouched, and the labelled break skips the
					// handover.
					syncQueued:
					if (hasPlaylist) {
						// If we have a playlist queued in the player service
						// already and it is the same playlist, update the
						// play position from it.
						Playlist queuedPlaylist = playerService.getPlaylist();
						if (null != queuedPlaylist) {
							Playlist.prepare();
							if (!queuedPlaylist.isEqualTo(playlist)) {
								if (!queuedPlaylist.isSamePlaylist(playlist)) {
									// Not the same list; leave the player alone.
									break syncQueued;
								}
								// Starts from the service list's index. If that index is -1, or
								// its item is not the service's current item, the item is looked
								// up in the new list first by identity and then by uri. For
								// example, current item X at index 3 in the service list but at
								// index 5 in the new list gives index 5.
								int oldTrackIndex =
									queuedPlaylist.getCurrentIndex();
								if (-1 == oldTrackIndex ||
									!AudioItem.areSame(
										queuedPlaylist.getItem(oldTrackIndex),
										playerService.getCurrentItem())) {
									// No old item or not the same old item.
									AudioItem oldItem = playerService.getCurrentItem();
									if (null != oldItem) {
										oldTrackIndex =
											playlist.indexOf(oldItem);
										if (-1 == oldTrackIndex) {
											oldTrackIndex =
												playlist.indexOfUri(oldItem.uri);
										}
									} else {
										oldTrackIndex = -1;
									}
								}
								// An index of -1, or one outside the new list, leaves the new
								// list's current index unchanged.
								if (playlist.isValidIndex(oldTrackIndex)) {
									playlist.setCurrentIndex(oldTrackIndex);
								}
							}

							// Take the player state from the queued one.
							playlist.playerState = playerService.getState();
						}
						// The service now plays the new instance, so both share one current index.
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves. The expanded branch relies on
					// SAVE_AFTER_EXPANDING, set in startPlaylistExpand.
					savePlaylist();
					// When the service had no list, or the old one, it is pointed at the new list
					// again with the start position reset.
					if (resume) {
						// Reset the player service playlist
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					// After the swap, the controls are refreshed, and blinking resumes if this
					// list is paused.
					refreshPlaybackUi();
					if (playerService != null && isPlayingCurrentPlaylist()) {
						if (playerService.getState() == PlayerState.Paused) {
							if (titleBlinkTimer != null) {
								titleBlinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list, so a new one is expanded from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean resume = null != playerService &&
					(null == playerService.getPlaylist() ||
					playerService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode resumeRepeatMode = getRepeatMode();
				ShuffleMode resumeShuffleMode = getShuffleMode();
				Playlist newPlaylist =
					Audio179535_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = resumeRepeatMode;
					playlist.shuffleMode = resumeShuffleMode;
					final boolean hasPlaylist =
						(null != playerService && null != playlist);
					syncQueued:
					if (hasPlaylist) {
						// If we have a playlist queued in the player service
						// already and it is the same playlist, update the
						// play position from it.
						Playlist queuedPlaylist = playerService.getPlaylist();
						if (null != queuedPlaylist) {
							Playlist.prepare();
							if (!queuedPlaylist.isEqualTo(playlist)) {
								if (!queuedPlaylist.isSamePlaylist(playlist)) {
									// Not the same list; leave the player alone.
									break syncQueued;
								}
								int oldTrackIndex =
									queuedPlaylist.getCurrentIndex();
								if (-1 == oldTrackIndex ||
									!AudioItem.areSame(
										queuedPlaylist.getItem(oldTrackIndex),
										playerService.getCurrentItem())) {
									// No old item or not the same old item.
									AudioItem oldItem = playerService.getCurrentItem();
									if (null != oldItem) {
										oldTrackIndex =
											playlist.indexOf(oldItem);
										if (-1 == oldTrackIndex) {
											oldTrackIndex =
												playlist.indexOfUri(oldItem.uri);
										}
									} else {
										oldTrackIndex = -1;
									}
								}
								if (playlist.isValidIndex(oldTrackIndex)) {
									playlist.setCurrentIndex(oldTrackIndex);
								}
							}

							// Take the player state from the queued one.
							playlist.playerState = playerService.getState();
						}
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (resume) {
						// Reset the player service playlist
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
				// The spinner stops even when no expanded list was available.
				stopRefreshing();
			} else if ("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only an expand error
				// affects this screen, by stopping the spinner.
				final String statString =
					intent.getStringExtra("com.mivorio.dev531164.app638277.PlaylistManager.extra.STATUS");
				if (null != statString) {
					PlaylistStatus status = PlaylistStatus.valueOf(statString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as context and as menu and click listener, and
	 * later only swaps its list. It then restores the saved top row and consumes any pending
	 * autoplay.
	 */
	private void refreshAdapter() {
		if (null == recyclerView) {
			return;
		}
		// Set up the adapter.
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio179535));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list index.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			// Restores the top row that savePlaylistState stored under "listIndex", defaulting to
			// 0.
			int firstVisibleIndex = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
		// Without a bound service, the autoplay request waits for onServiceConnected.
		if (null != playlist && null != playerService) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingPlaylist =
					playlist.isSamePlaylist(playerService.getPlaylist());
				// The same state rule as in onServiceConnected: play only if the service is
				// stopped, or paused on another list.
				if (playerService.isStopped() ||
					(playerService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean isPlayingPlaylist =
					playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() ||
					(playerService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither request pending, so there is nothing to clear.
				return;
			}
			// The pending flag is cleared after the attempt, even when the service state blocked
			// playback.
			autoPlayPending = false;
		}
	}

	// Activity callbacks

	@Override
	protected final void applyColors(final int backgroundColor, final int foregroundColor) {

		// Theme colors
		if (backgroundColor != -1) {
			// A background of -1 leaves the controls background unchanged.
			color = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(color);
			}
		}

		// A foreground of -1 equals 0xFFFFFFFF, so applyThemeColors takes the theme's text color.
		applyThemeColors(foregroundColor);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio179535_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri gives false.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared helper, with "none" as its second argument.
		return adHelperState.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Adds the content ad after the base class's ads.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled with interruption. The service binding itself is released
		// earlier, in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated and wired before the list is set up, and
		// the list exists before any playlist path can call refreshAdapter.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio179535_activity_title);

		// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the ids from their
		// own layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View result = stub.inflate();
			if (null == result) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control routes its taps to onClick in this activity.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this only if each item's change does not affect the layout size.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Critical state handling
		final boolean startProgressSpinnerWhenReady;
		// Restores the dialog, title and spinner state saved by onSaveInstanceState.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo");
			// A lookup that was running survives recreation as pendingItem, which also forces a
			// fresh playlist load below.
			startProgressSpinnerWhenReady = (null != pendingItem);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			// Restores a deferred spinner request so onCreateOptionsMenu can show it again.
			refreshInProgress =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			startProgressSpinnerWhenReady = false;
		}

		// Services and receivers
		Intent intent = getIntent();
		if (null != intent) {
			// -1 means no track was requested by the launching intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist asynchronously
		final boolean playlistLoading =
			Audio179535_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio179535_track_types, R.array.Audio179535_track_files);
			if (playlistExpandable) {
				// An expandable list keeps the refresh menu item.
				needRefreshAction = true;
				// Load the saved playlist.
				startPlaylistLoad(
					showingTrackInfo || startProgressSpinnerWhenReady ? 0 :
					24 * 60 * 60 * 1000);
			} else {
				// Build the static playlist from the resources.
				final PlaylistExpander pe = new PlaylistExpander(this);
				// A fixed list is built straight from the four resource arrays and shown at once.
				// Autoplay then waits for the service connection.
				pe.path = "Audio179535/playlist_638277_531164_179535";
				final PlaylistExpander loaded = pe.fromResources(this,
					R.array.Audio179535_track_files,
					R.array.Audio179535_track_titles,
					R.array.Audio179535_track_descriptions,
					R.array.Audio179535_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = this.getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// After recreation these values were already restored from the bundle.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio179535_track_types, R.array.Audio179535_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown again if an expand is still running.
			if (Audio179535_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Set up audio to use separate media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up content ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Remember the display rotation.
		WindowManager wm =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme-derived accent, as described in applyThemeColors.
		applyThemeColors(-1);
	}


	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Holds the display rotation read in onCreate, with -1 until then.
	 */
	private int displayRotation = -1;


	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playlist state are saved on every pause.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only if it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio179535_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling the sync task stops its item loop, and its onPostExecute then skips the
		// redraw.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// bindRequested is reset so the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnectionListener);
			cacheBound = false;
		}
		if (null != serviceReceiver) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped, and the setters look them up again on next use.
		trackTitleView = null;
		seekBar = null;

		if (titleBlinkTimer != null) {
			titleBlinkTimer.stop();
		}

		stopRefreshing();
	}

	/**
	 * Reads the player type, binds the player and cache services, registers the three receivers,
	 * and refreshes the controls. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Skips binding when already bound, or when playTrack has already asked for a bind.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev531164.app638277.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps the offline copies in its shared map, where playback finds them.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnectionListener, BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev531164.app638277.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app638277.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev531164.app638277.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531164.app638277.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.mivorio.dev531164.app638277.Audio179535.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Until the service connects, the refresh shows the default controls.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Only expandable lists are reloaded on return: an EXPANDED status expands again, a SAVED
	 * status reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus =
				Audio179535_PlaylistManager.getStatus(this);

			// Load the current playlist
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Just reload it.
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * The info dialog clears showingTrackInfo on OK or cancel. The progress dialog's cancel stops
	 * the lookup task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				return builder.create();

			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// Cancelling removes the dialog only when a task exists. Otherwise the
							// dialog closes in the normal way.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(Audio179535.DIALOG_GETTING_TRACK_INFO_ID);
							}
						}
					});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a dialog is shown. The info dialog's rows are filled from the fields, and the
	 * progress dialog is what starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// An empty or missing title shows track_has_no_title.
						TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							title.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
										: getString(R.string.track_has_no_title)));
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each section's heading, divider line and text are shown together only
						// when its text is non-empty, and are otherwise hidden together.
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
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

								// The scroll is posted so it runs after the new text is laid out.
								final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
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
				}
				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				// Start the download or local file info request task
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final boolean hadBadHtml =
							isNewBadHtml(item.uri);
						if (hadBadHtml) {
							Audio179535ItemListener callback = new Audio179535ItemListener(
								this, item);
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackMetadata2.empty());
						}
					} else {
						Audio179535MetadataListener callback = new Audio179535MetadataListener(
							this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								// Construct folder path from track path.
								String path = item.uri;
								// The asset path adds the playlist folder first. For example,
								// folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a
								// null or empty folder leaves the uri as it is.
								String tracksPath = playlist != null ? playlist.folder : null;
								if (tracksPath != null && !("".equals(tracksPath))) {
									path = tracksPath + "/" + path;
								}

								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup ends and an error
								// runnable is posted for the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio179535ErrorRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no pending item, an error toast is posted and the failure is logged to
					// analytics.
					if (handler != null) {
						handler.post(new TrackInfoErrorToast(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu) {
		// Share stays as an always-shown action with its icon when shareMenuVisible is set, and is
		// removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. Its reference lets
		// startRefreshing show the spinner, and any deferred spinner starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat preferences each
		// time the menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(
					shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				// Unknown repeat modes leave the "off" entry checked.
				int itemId = R.id.repeat_mode_off;
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Handle item selection
		boolean handled = true;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
					this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;

			// Refreshing saves the list position, then expands the playlist again from resources.
			case R.id.refresh:
				{
					// To refresh, expand the playlist.
					savePlaylistState();
					startPlaylistExpand();

					// Analytics
					final String eventName = getAnalyticsEvent();
					final String viewTitle = getString(R.string.Audio179535_activity_title);
					Analytics.trackEvent("Audio", "Refresh", "Audio179535");
					Analytics.trackEvent("Audio", "Refresh", null);
				}
				break;

			// Repeat choices apply only when a playlist exists. Otherwise the superclass gets the
			// selection.
			case R.id.repeat_mode_off:
				if (null != playlist) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			// Share text prefers the service's now-playing text plus the current item's uri.
			// Without a service track, the local current item is described. If the text is still
			// empty, the restoredIndex label is used.
			case R.id.share:
				String shareText = "";
				if (!(null == playerService || !playerService.hasTrack())) {
					final String currentTrack = playerService.getNowPlayingText();
					if (null != currentTrack &&
						currentTrack.length() > 0 &&
						!currentTrack.equals(
							getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTrack);
					}
					final AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (null != playlist &&
					playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (0 == shareText.length()) {
					shareText =
						getString(
							R.string.listening_to,
							TrackLabels.getLabel(this, restoredIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			// Stop is sent only when a service is bound.
			case R.id.stop:
				// Need to stop music playing.
				if (null != playerService) {
					Intent serviceIntent = new Intent(
						playerService.getStopAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				}
				break;

			default:
				handled = false;
		}
		// Returns false only when the selection was not handled here and the superclass also
		// declines it.
		if (!handled) {
			if (!super.onOptionsItemSelected(menuItem)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Play sends the current local index, or 0 with no playlist. Previous and next control the
	 * service only while it plays this list, and otherwise move the local index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(final View v) {
		if (null != v) {
			switch (v.getId()) {
				case R.id.play:
					// Start the play service and return
					if (playerService != null) {
						// The service is given this playlist before every play command, so the
						// play button always plays this screen's list.
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
						Intent intent = new Intent(
							playerService.getPlayAction(), null, this, playerService.getClass());
						intent.putExtra(
							"com.mivorio.dev531164.app638277.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.mivorio.dev531164.app638277.extra.PLAYER_TYPE", 0);
						startService(intent);

						// Analytics
						final String eventName = getAnalyticsEvent();
						final String viewTitle =
							getString(R.string.Audio179535_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio179535");
					}
					break;

				case R.id.pause:
					if (null != playerService) {
						Intent intent = new Intent(
							playerService.getPauseAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (null != playerService) {
						Intent intent = new Intent(
							playerService.getStopAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
							playerService.getPreviousAction(), null, this, playerService.getClass());
						startService(intent);
					} else if (null != playlist) {
						playlist.previous();

						// Update UI
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
							playerService.getNextAction(), null, this, playerService.getClass());
						startService(intent);
					} else if (null != playlist) {
						playlist.advance(AdvanceReason.MANUAL);

						// Update UI
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE
					// and shows a toast each time.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
					// for each step.
					final RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}
}
