/*
 * Drives Audio179571 as the app opens it, under Robolectric. Each test opens the section, binds
 * the running AudioService and AudioCacheService to call them directly, then moves the app on by
 * hand: runStartedServices delivers the queued service intents and idle() runs the main looper's
 * due messages. MediaServer runs for the whole class and serves the playlist, the tracks and a
 * live stream's status page. Tests that need another answer put their own server on its address or
 * on a free port, and restart MediaServer afterwards. readTags feeds a bundled track's Vorbis
 * comments to the shadow retriever. tearDown closes every section and connection it recorded.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of an audio section, through Audio179571 as the app opens it: its services are bound as
 * on a device (robolectric.bindRealServices) and the media server stand-in answers its URLs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio179571Test
{
	/**
	 * Must equal the address that the section writes into the share text for the track at row 2.
	 */
	private static final String SERVER_TRACK = "http://127.0.0.1:18531/media/track2.ogg";

	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private Audio179571 section;
	/**
	 * open() and bind() append here, so tearDown can close each section and unbind each connection
	 * a test made.
	 */
	private final List<ActivityController<Audio179571>> opened = new ArrayList<>();
	private final List<ServiceConnection> connections = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Started once for the class; a test that stops it starts it again in a finally block, so
		// later tests still find it.
		MediaServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		MediaServer.stop();
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs on the calling thread at once, so its result is already posted when
		// idle() drains the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every track lasts five seconds and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		AudioCacheService.registerMap("audio_cache.dat", null);
		// The section is opened first so that its binds create the services; bind() then reaches
		// those same instances, and runStartedServices runs the playlist manager the section
		// queued, so every test starts with the full list.
		section = open();
		audio = bind(AudioService.class);
		cache = bind(AudioCacheService.class);
		runStartedServices();
	}

	/**
	 * The sections close and the services end, so that none of them hears the next test's
	 * broadcasts (LocalBroadcastManager outlives a test).
	 */
	@After
	public void tearDown()
	{
		for (ActivityController<Audio179571> controller : opened)
		{
			// Each controller is taken through pause, stop and destroy in the order of a real
			// close.
			controller.pause().stop().destroy();
		}
		for (ServiceConnection connection : connections)
		{
			app.unbindService(connection);
		}
		// Lets the unbinds and destroys take effect before the next test.
		idle();
	}

	@Test
	public void thePlaylistListsItsTracksAndThoseOfTheServerPlaylistWhichRefreshExpandsAgain()
	{
		RecyclerView list = section.findViewById(R.id.recycler);
		// Six rows after setUp: the live stream is at row 3, and the server playlist's two tracks
		// have already replaced its entry at rows 4 and 5.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Track one", text(row(0), R.id.row_title));
		assertEquals("The first bundled track.", text(row(0), R.id.row_description));
		assertEquals("Stand-in Radio", text(row(3), R.id.row_title));
		// The playlist entry is replaced by the tracks that the server's playlist.m3u lists.
		assertEquals("Server track one", text(row(4), R.id.row_title));
		assertEquals("A track from the media server's playlist.", text(row(4), R.id.row_description));
		assertEquals("Server track two", text(row(5), R.id.row_title));
		assertEquals(MediaServer.url("/media/track2.ogg"), audio.getPlaylist().getUri(5));

		assertTrue(shadowOf(section).clickMenuItem(R.id.refresh));
		// peek leaves the EXPAND intent queued, so runStartedServices still hands it to the
		// manager.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		runStartedServices();
		assertEquals(PlaylistStatus.SAVED, Audio179571_PlaylistManager.getStatus(section));
		// Still six rows after SAVED, so expanding again replaced the server tracks rather than
		// adding them a second time.
		assertEquals(6, list.getAdapter().getItemCount());
	}

	@Test
	public void aServerWithoutThePlaylistStopsTheRefreshAndLeavesTheList() throws Exception
	{
		MediaServer.stop();
		// ADDRESS has the form "host:port"; the 404 server takes MediaServer's place there, so the
		// section's usual URLs reach it.
		String[] address = MediaServer.ADDRESS.split(":");
		HttpServer server = HttpServer.create(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 0);
		server.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try
		{
			assertTrue(shadowOf(section).clickMenuItem(R.id.refresh));
			MenuItem refresh = ((Toolbar) section.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
			// While the manager works, the refresh item's action view stays expanded; it collapses
			// when the failure is reported, and the list keeps its rows.
			assertTrue(refresh.isActionViewExpanded());
			runStartedServices();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio179571_PlaylistManager.getStatus(section));
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(6, ((RecyclerView) section.findViewById(R.id.recycler)).getAdapter().getItemCount());
		}
		finally
		{
			server.stop(0);
			// Restores the class-wide server for the tests that follow.
			MediaServer.start();
		}
	}

	@Test
	public void anAppLinkToATrackOpensTheSectionPlayingIt()
	{
		Html53572 page = Robolectric.buildActivity(Html53572.class).setup().get();
		// The path's last part is a track index counted from 0, so 1 is the second row, "Track
		// two", as asserted below.
		assertTrue(IntentHelper.openUri(page, Uri.parse("mivorio:Audio179571/1")));
		ActivityController<Audio179571> controller =
				Robolectric.buildActivity(Audio179571.class, shadowOf(page).getNextStartedActivity()).setup();
		opened.add(controller);
		idle();
		// Delivers the requests the new section queued, after which the service must be playing
		// the linked track.
		runStartedServices();
		assertTrue(audio.isPlaying());
		assertEquals("Track two", audio.getCurrentItem().title);
	}

	@Test
	public void aPlayThatWaitsForThePlaylistPlaysFromItsRefresh()
	{
		String playlistId = audio.getPlaylist().id;
		// The service now holds a different playlist, so a PLAY that names this section's playlist
		// id has to wait for that playlist to be loaded.
		audio.setPlaylist(new Playlist.PlaylistExpander("Other/playlist", "").expand(new String[] { "track1.ogg" },
				new String[] { "Other" }, new String[] { "" }, new String[] { "ASSET" }).build());
		// A track of this section's playlist that is to play once it is there, as a finished download asks.
		Intent play = new Intent(audio.getPlayAction());
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 5);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId);
		// The prefix tells the service which manager's broadcasts and playlists belong to this
		// wait.
		play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio179571_PlaylistManager.getActionPrefix());
		audio.onStartCommand(play, 0, 1);
		idle();

		assertTrue(shadowOf(section).clickMenuItem(R.id.refresh));
		// The refresh makes the manager build the playlist again; handing it to the service ends
		// the wait and starts index 5.
		runStartedServices();
		assertTrue(audio.isPlaying());
		assertEquals("Server track two", audio.getCurrentItem().title);
	}

	@Test
	public void playPauseNextSeekAndStopReachTheServiceAndTheControlsFollow()
	{
		// A click on a row plays that track; the controls then show pause and hide play.
		row(0).performClick();
		runStartedServices();
		assertTrue(audio.isPlaying());
		assertEquals("Track one", text(section, R.id.track_title));
		assertEquals(View.VISIBLE, section.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, section.findViewById(R.id.play).getVisibility());

		// Advances the looper clock by a second, so the position when paused is at least 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		section.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertTrue(audio.isPaused());
		assertTrue(audio.getPosition() >= 1000);
		assertEquals(View.VISIBLE, section.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = section.findViewById(R.id.seekbar);
		// Called with fromUser true, as a drag would be: 3000 ms moves both the service and the
		// bar, and the time reads "0:03", three whole seconds in m:ss.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		idle();
		assertEquals(3000, audio.getPosition());
		assertEquals(3000, seekBar.getProgress());
		assertEquals("0:03", text(section, R.id.time_current));

		section.findViewById(R.id.play).performClick();
		runStartedServices();
		assertTrue(audio.isPlaying());
		// Resuming continues from the sought position instead of starting over.
		assertTrue(audio.getPosition() >= 3000);

		// Next moves from row 0's track to the following one, and the title view follows.
		section.findViewById(R.id.next).performClick();
		runStartedServices();
		assertEquals("Track two", audio.getCurrentItem().title);
		assertEquals("Track two", text(section, R.id.track_title));

		shadowOf(section).clickMenuItem(R.id.stop);
		runStartedServices();
		// After stop the title falls back to "No track" and play is offered again.
		assertTrue(audio.isStopped());
		assertEquals("No track", text(section, R.id.track_title));
		assertEquals(View.VISIBLE, section.findViewById(R.id.play).getVisibility());

		// Going to the current track answers that none is playing, as this section always does.
		shadowOf(section).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlaybackNotificationShowsTheTrackAndItsControlsWork() throws Exception
	{
		row(0).performClick();
		runStartedServices();
		// The service is in the foreground while it plays, so its notification is read from the
		// shadow service.
		android.app.Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertEquals("Track one", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Pause", notification.actions[0].title.toString());
		// Sending the Pause action's PendingIntent queues a service intent, which
		// runStartedServices delivers.
		notification.actions[0].actionIntent.send();
		runStartedServices();
		assertTrue(audio.isPaused());
	}

	@Test
	public void repeatAndShuffleFromTheMenuReachTheServiceAndStay()
	{
		// These menu items reach the service without any started service, since the modes are
		// asserted with no runStartedServices call.
		shadowOf(section).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(section).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

		// The repeat button goes on to the next mode.
		section.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		// A section opened later starts with the modes chosen.
		Audio179571 reopened = open();
		// A second section opened through open() reads the modes back; onPrepareOptionsMenu is
		// called by hand so the checked items reflect them.
		Menu menu = ((Toolbar) reopened.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		reopened.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledTrack() throws Exception
	{
		// Must come before the dialog opens, since the section reads the tags through the shadow
		// retriever.
		readTags("Audio179571/track1.ogg");
		contextMenu(0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track one", text(info, R.id.title_text));
		assertEquals("Ada Lark", text(info, R.id.artist_text));
		assertEquals("Evening Radio", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		// A bundled file has no status page, so the stream status view stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aTurnWhileTrackInfoIsFetchedShowsItAgain() throws Exception
	{
		readTags("Audio179571/track1.ogg");
		// Unlike contextMenu, no idle follows, so the fetch is still pending when the screen
		// turns.
		chooseFromContextMenu(0, "Track info");
		// The screen turns before the info arrives. Android shows the restored wait dialog again
		// before the playlist is loaded again; Robolectric restores no dialog, so the test shows it.
		opened.get(0).recreate();
		opened.get(0).get().showDialog(3); // the wait dialog
		idle();
		assertEquals("Track one", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsTheStatusPageOfALiveStream() throws Exception
	{
		// A listener of the stream, as the player would be.
		new java.net.URL(audio.getPlaylist().getUri(3)).openStream().close();
		contextMenu(3, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		// The title view holds the row's title, a blank line, then the song that the status page
		// names.
		assertEquals("Stand-in Radio\n\ntrack1.ogg", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 100\nBitrate: 24 kbps",
				text(info, R.id.shoutcast_text));
		// A stream shows status lines instead of file tags, so the artist view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, and the counter records every request the
		// server gets.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// Points the stream row at the failing server, so its status page answers 404.
			audio.getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			for (int i = 0; i < 2; i++)
			{
				contextMenu(3, "Track info");
				Dialog info = ShadowDialog.getLatestDialog();
				assertEquals("Stand-in Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				// Dismissed so that the next pass reads the dialog that the second request opens.
				info.dismiss();
			}
			// One request for two dialogs: the failure is remembered for this address, and the
			// second dialog asks no status page.
			assertEquals(1, asked.get());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void shareTextNamesThePlayingTrackOrTheChosenOne()
	{
		row(0).performClick();
		runStartedServices();
		shadowOf(section).clickMenuItem(R.id.share);
		// The share item names the track that is playing, here row 0's track.
		assertEquals("Listening to Track one", shadowOf(section).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(2, "Share");
		Intent share = shadowOf(section).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The context menu's share names the chosen row instead, and for this row adds the server
		// address it plays from.
		assertEquals("Listening to Track two, from the server " + SERVER_TRACK, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Audio179571 open()
	{
		ActivityController<Audio179571> controller = Robolectric.buildActivity(Audio179571.class).setup();
		opened.add(controller);
		// Runs the messages that setup posted, so the section is ready when returned.
		idle();
		return controller.get();
	}

	/** The running service (the one the section is bound to). */
	private <T> T bind(Class<T> service)
	{
		// A one-slot array, because the anonymous connection cannot assign a local variable.
		final Object[] bound = new Object[1];
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder holds a reference to its service, which is read here to reach the
				// instance directly.
				bound[0] = ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		app.bindService(new Intent(app, service), connection, Context.BIND_AUTO_CREATE);
		connections.add(connection);
		// onServiceConnected is only delivered once the looper runs, so bound[0] is filled after
		// this idle.
		idle();
		return service.cast(bound[0]);
	}

	/** The row of the track list at that position. */
	private View row(int position)
	{
		RecyclerView list = section.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out; the class
		// runs on an h1000dp screen, which gives the list height for its rows.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a track's row and picks the entry of its context menu. */
	private void contextMenu(int position, String entry)
	{
		chooseFromContextMenu(position, entry);
		idle();
	}

	/** The same, with what the entry started left pending. */
	private void chooseFromContextMenu(int position, String entry)
	{
		row(position).performLongClick();
		idle();
		// The long press opens the context menu as a list dialog, whose entries are matched by
		// their text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (entry.equals(entries.getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached only when no entry's text matched, and the message names the entry that was
		// sought.
		fail(entry + " is not offered");
	}

	/**
	 * Hands the requests that the app made of its services to them, as the system would. Robolectric
	 * lists the sections' binds (START, and the cache service's intent without an action) among the
	 * started services; a bind starts nothing.
	 */
	private void runStartedServices()
	{
		Intent intent;
		// Each request is taken off the queue, and requests queued while handling one are picked
		// up by the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String service = intent.getComponent().getClassName();
			String action = String.valueOf(intent.getAction());
			// A START intent only comes from a section's bind, and the bound service is already
			// running, so it is skipped.
			if (service.equals(AudioService.class.getName()) && !action.endsWith(".audio.action.START"))
			{
				audio.onStartCommand(intent, 0, 1);
			}
			else if (service.equals(AudioCacheService.class.getName()) && intent.getAction() != null)
			{
				cache.onStartCommand(intent, 0, 1);
			}
			else if (service.equals(Audio179571_PlaylistManager.class.getName()))
			{
				// Each manager intent gets a freshly created IntentService, whose handleIntent
				// does the work on this thread.
				Robolectric.buildIntentService(Audio179571_PlaylistManager.class, intent).create().handleIntent();
			}
			// Delivers what the handled request posted or broadcast before the next request is
			// taken.
			idle();
		}
	}

	/**
	 * Robolectric's MediaMetadataRetriever reads no file: it is told the tags that the bundled
	 * track carries in its Vorbis comment header, under the keys a device's retriever uses.
	 */
	private void readTags(String asset) throws Exception
	{
		// The shadow keys data sources by this string, so the section's later open of the same
		// asset, at the same offset, finds the tags added here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor file = app.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		byte[] bytes = readAsset(asset);
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// A Vorbis comment header starts with packet type 3 and the word "vorbis", seven bytes,
		// after which the fields follow in little-endian order.
		header.position(new String(bytes, "ISO-8859-1").indexOf("\3vorbis") + 7);
		int vendor = header.getInt();
		// Skips the vendor string, whose 32-bit length comes first.
		header.position(header.position() + vendor);
		for (int count = header.getInt(); count > 0; count--)
		{
			byte[] comment = new byte[header.getInt()];
			header.get(comment);
			// Each comment is UTF-8 "KEY=value", split only at the first "=", so "TITLE=Track one"
			// gives TITLE and "Track one" and a value may hold "=".
			String[] tag = new String(comment, "UTF-8").split("=", 2);
			int key = tag[0].equals("TITLE") ? MediaMetadataRetriever.METADATA_KEY_TITLE
					: tag[0].equals("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
					: tag[0].equals("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
					: tag[0].equals("YEAR") ? MediaMetadataRetriever.METADATA_KEY_YEAR
					: tag[0].equals("DATE") ? MediaMetadataRetriever.METADATA_KEY_DATE : -1;
			// Tags outside these five keys are not given to the retriever.
			if (key != -1)
			{
				ShadowMediaMetadataRetriever.addMetadata(source, key, tag[1]);
			}
		}
		file.close();
	}

	private byte[] readAsset(String path) throws IOException
	{
		InputStream in = app.getAssets().open(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Three overloads, since View, Activity and Dialog each declare their own findViewById.
	 */
	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		// Runs only the messages due now; tests that need time to pass use idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
