package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio179523's own rule for a bundled track that cannot be opened: the track info is not shown, and
 * only a track whose address already failed as a stream gets a warning.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio179523Test
{
	private ActivityController<Audio179523> controller;
	private Audio179523 section;

	@Before
	public void setUp() throws Exception
	{
		controller = Robolectric.buildActivity(Audio179523.class).setup();
		section = controller.get();
		// Track info is asked for once the playlist is there.
		MediaServer.start();
		StartTest.runPlaylistManager();
		MediaServer.stop();
	}

	@After
	public void tearDown()
	{
		// Closed, so that its services hear none of the next test's broadcasts.
		controller.pause().stop().destroy();
		// Runs the work that destroy posted, before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMissingBundledTrackShowsNoInfoAndWarnsOnlyForAKnownBadAddress()
	{
		AudioItem missing = new AudioItem("missing.ogg", "Missing", AudioItem.TrackType.ASSET);
		askForTrackInfo(missing);
		assertFalse(section.showingTrackInfo);
		// No address has failed yet, so the section warns of nothing.
		assertNull(ShadowToast.getLatestToast());

		// The track's address now counts as one that already failed as a stream.
		section.lastBadHtml = "missing.ogg";
		askForTrackInfo(missing);
		assertFalse(section.showingTrackInfo);
		assertEquals(section.getString(R.string.error_cant_retrieve_track_info), ShadowToast.getTextOfLatestToast());
	}

	private void askForTrackInfo(AudioItem item)
	{
		section.pendingItem = item;
		// Dialog 3 is the wait dialog, and showing it starts the lookup for pendingItem.
		section.showDialog(3);
		// The lookup's result reaches the section on the main thread only here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
