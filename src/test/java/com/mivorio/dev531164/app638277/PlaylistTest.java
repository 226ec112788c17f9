/*
 * Exercises Playlist on its own: index movement under the repeat and shuffle modes, saving and
 * loading through PlaylistLoader, and PlaylistExpander replacing m3u and pls entries with the
 * tracks they list. One more test checks PlaylistAdapter rows inside a RecyclerView. The helper
 * playlist(count) builds the lists, and walk() records the index reached by each advance.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Each test gets a fresh folder, removed afterwards, for the playlist files that the expansion
	 * test writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Makes count asset tracks named track0.ogg onward. The titles array is passed as both the
	 * second and the third array that expand takes.
	 */
	private static Playlist playlist(int count)
	{
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "track" + i + ".ogg";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("Audio1/playlist_1", "List").expand(files, titles, titles, types).build();
	}

	/**
	 * Calls advance steps times and collects getCurrentIndex after each call, so the list shows
	 * where each advance landed, including -1 once the end is passed.
	 */
	private static List<Integer> walk(Playlist list, Playlist.AdvanceReason reason, int steps)
	{
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < steps; i++)
		{
			list.advance(reason);
			indexes.add(list.getCurrentIndex());
		}
		return indexes;
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist list = playlist(3);
		assertEquals(0, list.getCurrentIndex());
		// With the default modes, an automatic advance past the last of three tracks gives -1. A
		// manual advance from index 2 stays at 2, and three calls to previous from 2 stop at 0.
		assertEquals("[1, 2, -1]", walk(list, Playlist.AdvanceReason.AUTOMATIC, 3).toString());

		list.setCurrentIndex(1);
		assertEquals("[2, 2]", walk(list, Playlist.AdvanceReason.MANUAL, 2).toString());
		list.previous();
		list.previous();
		list.previous();
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK repeats the current track only on automatic advances; a manual advance still
		// moves from 0 to 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals("[0, 0]", walk(list, Playlist.AdvanceReason.AUTOMATIC, 2).toString());
		assertEquals("[1]", walk(list, Playlist.AdvanceReason.MANUAL, 1).toString());

		// ALL_TRACKS wraps in both directions: automatic advances from 1 give 2, 0, 1, and
		// previous from 0 goes to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals("[2, 0, 1]", walk(list, Playlist.AdvanceReason.AUTOMATIC, 3).toString());
		list.setCurrentIndex(0);
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		Playlist list = playlist(20);
		list.setCurrentIndex(7);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling keeps the current track where it is, so index 7 stays current and the shuffled
		// order begins from it.
		list.shuffle();
		assertEquals(7, list.getCurrentIndex());

		List<Integer> order = walk(list, Playlist.AdvanceReason.AUTOMATIC, 20);
		// remove(int) takes the 20th entry by position, which must be the -1 that ends the run.
		// The other 19 indexes plus 7 must make 20 distinct values, so no track played twice.
		assertEquals(-1, (int) order.remove(19));
		Set<Integer> played = new HashSet<Integer>(order);
		played.add(7);
		assertEquals(20, played.size());

		list.setCurrentIndex(order.get(4));
		// previous follows the shuffled order back, from the fifth visited track to the fourth,
		// rather than to the current index minus one.
		list.previous();
		assertEquals(order.get(3), Integer.valueOf(list.getCurrentIndex()));
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = playlist(4);
		saved.setCurrentIndex(2);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffle();

		// The time is taken before saving, so the loaded timestamp must fall between it and the
		// moment of the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "Audio1_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio1_playlist.json");
		// load reads the saved file and readPlaylist rebuilds the list from it. The rebuilt list
		// must have the same tracks and the same shuffled order, current index 2, ALL_TRACKS and
		// folder Audio1.
		Playlist loaded = loader.readPlaylist(context);

		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
		assertEquals("Audio1", loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Track 3", loaded.getItem(3).title);

		// Loading a name with no saved file must throw FileNotFoundException; fail() catches the
		// case where load returns normally.
		try
		{
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void expansionReplacesPlaylistEntriesByTheirTracks() throws Exception
	{
		// The m3u lists an entry with length -1 and a relative file, and the pls lists one URL
		// with a title. Three input entries expand to four items. The -1 entry becomes a live
		// stream titled "Live". songs/one.mp3 is resolved against the m3u's own folder and takes
		// the entry title "Radio" because its EXTINF title is empty.
		File m3u = write("radio.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:8000/live\n#EXTINF:12,\nsongs/one.mp3\n");
		File pls = write("more.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/two.mp3\nTitle1=Two\nLength1=30\n");
		String[] files = {"intro.ogg", m3u.toURI().toString(), pls.toURI().toString()};
		Playlist list = new Playlist.PlaylistExpander("Audio1/playlist_1", "List")
				.expand(files, new String[] {"Intro", "Radio", "More"}, new String[] {"a", "b", "c"},
						new String[] {"asset", "playlist", "playlist"}).build();

		assertEquals(4, list.size());
		assertTrue(list.getItem(0).isAsset());
		assertTrue(list.getItem(1).type.isLiveStream());
		assertEquals("Live", list.getItem(1).title);
		assertEquals(new File(folder.getRoot(), "songs/one.mp3").toURI().toString(), list.getUri(2));
		assertTrue(list.getItem(2).isDownloadable());
		assertEquals("Radio", list.getItem(2).title);
		assertEquals("Two", list.getItem(3).title);

		// When the only entry is a playlist file that does not exist, build returns null rather
		// than an empty list.
		Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio1/playlist_1", "List");
		assertNull(failing.expand(new String[] {new File(folder.getRoot(), "gone.m3u").toURI().toString()},
				new String[] {"Gone"}, new String[] {""}, new String[] {"playlist"}).build());
	}

	@Test
	public void rowsReportTheirPositionAndMarkTheCurrentTrack()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		Playlist list = playlist(3);
		list.setCurrentIndex(1);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ContextMenuListener()
		{
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position)
			{
				calls.add("menu " + position);
			}
		}, new PlaylistAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				calls.add("click " + position);
			}
		}, list, R.layout.audio_list_row_audio179571));
		activity.setContentView(recycler);
		// Idling lets the RecyclerView lay out its rows, so getChildAt returns the three row
		// views.
		shadowOf(Looper.getMainLooper()).idle();

		View row = recycler.getChildAt(2);
		row.performClick();
		row.performLongClick();
		// The click and long click on the third row report position 2. row_current is visible only
		// on the current track's row, index 1.
		assertEquals("[click 2, menu 2]", calls.toString());
		assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.row_current).getVisibility());
	}

	/**
	 * newFile throws if the name already exists in the folder, so each call in a test must use a
	 * new name.
	 */
	private File write(String name, String text) throws Exception
	{
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
