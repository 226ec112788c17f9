/*
 * Checks what the track info dialog of Audio179546 says when there are no tags to show. For an
 * asset track that cannot be opened, it shows the track_info_dialog_message text with the track's
 * title. With no chosen track, it shows the error_could_not_get_selected_item text. The playlist
 * manager is run once while MediaServer answers, so the section has its playlist before dialog 3
 * is asked for.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio179546Test
{
	@Test
	public void trackInfoForAnUnreadableTrackOrNoTrackIsAPlainMessage() throws Exception
	{
		// Track info is asked for once the playlist is there.
		ActivityController<Audio179546> controller = Robolectric.buildActivity(Audio179546.class).setup();
		Audio179546 activity = controller.get();
		MediaServer.start();
		StartTest.runPlaylistManager();
		MediaServer.stop();
		// The test expects that the section cannot open this asset, so the dialog has no tags and
		// falls back to the message that names the title.
		activity.contextItem = new AudioItem("missing.ogg", "Lost track", AudioItem.TrackType.ASSET);
		assertEquals(activity.getString(R.string.track_info_dialog_message, "Lost track"), waitDialog(activity));
		// With contextItem null there is no track at all, which gives the second message.
		activity.contextItem = null;
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), waitDialog(activity));
		// Closed, so that its services hear none of the next test's broadcasts.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String waitDialog(Audio179546 activity)
	{
		// Dialog 3 is the one through which a section asks for track info. Idling the main looper
		// lets that request finish, so the latest dialog is the answer.
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
