/*
 * Builds TrackMetadata from Robolectric's ShadowMediaMetadataRetriever and feeds it straight into
 * each section's metadata listener or error runnable, then reads what the resulting dialog shows.
 * Every section opened goes into opened so that tearDown can close them all. Each read removes the
 * dialog, so the next listener's dialog is created afresh.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Track-info rules that some sections have of their own: a file's title tag wins over the track's
 * title (Audio179569, Audio179578, Audio179581, Audio179587), a bundled track that cannot be
 * opened says so under its title (Audio179585), and a file's genre tag shows under Genre, not Year
 * (Audio179517, Audio179526, Audio179542, Audio179555, Audio179561, Audio179564).
 */
@RunWith(RobolectricTestRunner.class)
public class SectionTrackInfoRulesTest
{
	/**
	 * One asset track serves every listener; "Track title" is what shows when no usable title tag
	 * is present.
	 */
	private final AudioItem item = new AudioItem("track1.ogg", "Track title", AudioItem.TrackType.ASSET);
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Takes each opened section through pause, stop and destroy, then runs what the looper holds,
	 * so no section outlives its test.
	 */
	@After
	public void tearDown()
	{
		for (ActivityController<? extends Activity> controller : opened)
		{
			controller.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTitleTagWinsOverTheTrackTitle()
	{
		Audio179569 a69 = open(Audio179569.class);
		new Audio179569MetadataListener(a69, item).onMetadata(tags("Tag title"));
		assertEquals("Tag title", shownTitle(a69));
		new Audio179569MetadataListener(a69, item).onMetadata(tags(""));
		assertEquals("Track title", shownTitle(a69));

		Audio179578 a78 = open(Audio179578.class);
		new Audio179578MetadataListener(a78, item).onMetadata(tags("Tag title"));
		assertEquals("Tag title", shownTitle(a78));
		new Audio179578MetadataListener(a78, item).onMetadata(null);
		assertEquals("Track title", shownTitle(a78));

		Audio179581 a81 = open(Audio179581.class);
		new Audio179581MetadataListener(a81, item).onMetadata(tags("Tag title"));
		assertEquals("Tag title", shownTitle(a81));

		Audio179587 a87 = open(Audio179587.class);
		new Audio179587MetadataListener(a87, item).onMetadata(tags("Tag title"));
		assertEquals("Tag title", shownTitle(a87));
	}

	@Test
	public void aBundledTrackThatCannotBeOpenedSaysSoUnderItsTitle()
	{
		Audio179585 section = open(Audio179585.class);
		// The error runnable is run directly on the test thread. The title shown is the track
		// title, a blank line, then the cannot_get_metadata string.
		new Audio179585ErrorRunnable(section, item).run();
		assertEquals("Track title\n\n" + section.getString(R.string.cannot_get_metadata), shownTitle(section));
	}

	@Test
	public void aGenreTagShowsUnderGenreNotYear()
	{
		Audio179561 section = open(Audio179561.class);
		new Audio179561MetadataListener(section, item).onMetadata(tags(MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz"));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView genre = (TextView) dialog.findViewById(R.id.genre_text);
		assertEquals("Jazz", genre.getText().toString());
		assertEquals(View.VISIBLE, genre.getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
		// The year field must not pick up the genre value.
		assertNotEquals("Jazz", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// Removed directly because this test reads the dialog itself instead of through
		// shownTitle.
		section.removeDialog(2);
	}

	/**
	 * Sets the section up, records its controller for tearDown and idles the looper before handing
	 * it back.
	 */
	private <T extends Activity> T open(Class<T> section)
	{
		ActivityController<T> controller = Robolectric.buildActivity(section).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static TrackMetadata tags(String title)
	{
		return tags(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
	}

	/**
	 * The data-source path is built from the value, so each distinct value has its own path and
	 * the retriever reads back just that one tag.
	 */
	private static TrackMetadata tags(int key, String value)
	{
		String path = "tags of " + value;
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		return new TrackMetadata(retriever);
	}

	/**
	 * The title that the track-info dialog shows. The dialog is removed afterwards: Robolectric
	 * prepares a managed dialog only when it creates it.
	 */
	private static String shownTitle(Activity section)
	{
		// Idles first so that any dialog work the listener posted has run before the latest dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		section.removeDialog(2);
		return title;
	}
}
