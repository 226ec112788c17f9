/*
 * Tests AudioService on its own, created by Robolectric without any section. command() passes an
 * intent straight to onStartCommand and then drains the main looper. The shadow player makes every
 * track one second long and ready at once, so advance(1000) ends a track. A receiver on
 * LocalBroadcastManager records the service's state, now-playing and error broadcasts, and last()
 * returns the latest one of an action. tracks() builds playlists as a manager would, and
 * playFromManager builds a PLAY for a playlist the service does not hold.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The action prefix of a playlist manager: "action.LOAD" and "broadcast.PLAYLIST_NOT_LOADED"
	 * are appended to it.
	 */
	private static final String MANAGER = "com.mivorio.dev531164.app638277.Audio0.PlaylistManager.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;

	@Before
	public void setUp()
	{
		// Every track lasts a second and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Created but never started; each test drives it only through command().
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	@Test
	public void aTrackThatEndsIsFollowedByTheRepeatMode()
	{
		Playlist tracks = tracks("Audio0/playlist_0", track("First"), track("Second"));
		service.setPlaylist(tracks);
		command(play(0));
		assertTrue(service.isPlaying());

		// OFF: the next track, and a stop after the last one.
		advance(1000);
		// With repeat off, the first second ends track 0 and moves on to index 1.
		assertEquals(1, tracks.getCurrentIndex());
		assertTrue(service.isPlaying());
		advance(1000);
		assertTrue(service.isStopped());
		// The end of the last track stops playback and leaves the index on it.
		assertEquals(1, tracks.getCurrentIndex());

		// ALL_TRACKS: the first track after the last.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(play(1));
		advance(1000);
		// With ALL_TRACKS, the end of index 1 wraps to index 0.
		assertEquals(0, tracks.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ONE_TRACK: the same track again, from its start.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		advance(1000);
		assertEquals(0, tracks.getCurrentIndex());
		assertTrue(service.isPlaying());
		// The same index plays again, and a position under 500 ms shows that it restarted rather
		// than went on.
		assertTrue(service.getPosition() < 500);
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError()
	{
		AudioItem stream = new AudioItem("http://127.0.0.1:1/missing.mp3", "Missing", AudioItem.TrackType.REMOTE);
		// The shadow player throws this IOException when the URI is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream.uri), new IOException());
		service.setPlaylist(tracks("Audio0/playlist_0", stream));
		command(play(0));
		assertTrue(service.isStopped());
		// The error text is "Unable to play " followed by the track's title.
		assertEquals("Unable to play Missing", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsManager() throws Exception
	{
		final Playlist awaited = tracks("Audio0/playlist_0", track("First"), track("Second"));
		service.setPlaylist(tracks("Audio1/playlist_1", track("Other")));
		command(playFromManager(awaited.id, 1));
		// The service holds another playlist, so it waits in Preparing and shows the intent's
		// EXTRA_TITLE as its now-playing text.
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		assertEquals("Saved track", service.getNowPlayingText());
		// The wait sends the load PendingIntent, which shows up as a started service with the
		// manager's LOAD action.
		assertEquals(MANAGER + "action.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// The manager hands its playlists over on its worker thread; only the awaited one is taken.
		Thread manager = new Thread(() ->
		{
			AudioService.onPlaylistLoaded(tracks("Audio2/playlist_2", track("Other")));
			// onPlaylistLoaded is static and called off the main thread; the first playlist's id
			// matches no wait, so only the second is taken.
			AudioService.onPlaylistLoaded(awaited);
		});
		manager.start();
		manager.join();
		// Runs what the worker thread posted, after which the awaited playlist plays index 1.
		idle();
		assertSame(awaited, service.getPlaylist());
		assertEquals(1, awaited.getCurrentIndex());
		assertTrue(service.isPlaying());

		// A manager that cannot load the playlist ends the wait with an error.
		command(playFromManager("Audio3/playlist_3", 0));
		// The manager's failure broadcast, sent under its prefix, ends the wait with a stop and an
		// error.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
		idle();
		assertTrue(service.isStopped());
		assertEquals("The playlist could not be loaded", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

		// A section that hands over its own playlist ends the wait too.
		command(playFromManager("Audio4/playlist_4", 0));
		service.setPlaylist(awaited);
		service.startPosition = 0;
		service.setAutoResume(false);
		assertTrue(service.isStopped());
		// Once the section has set a playlist, a late playlist for the awaited id does not replace
		// it.
		AudioService.onPlaylistLoaded(tracks("Audio4/playlist_4", track("Other")));
		idle();
		assertSame(awaited, service.getPlaylist());
	}

	private Intent play(int index)
	{
		Intent intent = new Intent(service.getPlayAction());
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		return intent;
	}

	/**
	 * A PLAY that a section leaves behind, as for a track that plays once it is downloaded.
	 */
	private Intent playFromManager(String playlistId, int index)
	{
		Intent intent = play(index);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, MANAGER);
		intent.putExtra(AudioService.EXTRA_TITLE, "Saved track");
		Intent load = new Intent(MANAGER + "action.LOAD").setPackage(context.getPackageName());
		// A fresh request code per call keeps each PendingIntent distinct, so one does not replace
		// another that shares the same load intent.
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}

	private void command(Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			if (action.equals(intent.getAction()))
			{
				// Keeps overwriting, so the latest match is returned, or null when none matched.
				found = intent;
			}
		}
		return found;
	}

	/**
	 * A bundled track of Audio179571, which the shadow player plays for a second.
	 */
	private static AudioItem track(String title)
	{
		return new AudioItem("track1.ogg", title, AudioItem.TrackType.ASSET);
	}

	/**
	 * A playlist of the given tracks, as a playlist manager builds it, in Audio179571's folder.
	 */
	private static Playlist tracks(String id, AudioItem... items)
	{
		String[] uris = new String[items.length], titles = new String[items.length];
		String[] descriptions = new String[items.length], types = new String[items.length];
		for (int i = 0; i < items.length; i++)
		{
			uris[i] = items[i].uri;
			titles[i] = items[i].title;
			descriptions[i] = "";
			types[i] = items[i].type.name();
		}
		// Parallel arrays, one entry per item, with empty descriptions and the type given by its
		// enum name.
		Playlist playlist = new Playlist.PlaylistExpander(id, "").expand(uris, titles, descriptions, types).build();
		// Set after build so the bundled asset is found in Audio179571's folder, and repeat starts
		// off so each test sets the mode it needs.
		playlist.folder = "Audio179571";
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		return playlist;
	}
}
