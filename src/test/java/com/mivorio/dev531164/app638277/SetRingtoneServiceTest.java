/*
 * Runs SetRingtoneService on the test thread for each request and collects the local broadcasts it
 * sends, in order, into results. Robolectric's content-resolver shadow records inserts and routes
 * writes for the media URI ending in /1 into a byte stream. The single test makes three requests
 * in order: a remote track with no saved file, the same track once a cache map points at a saved
 * copy, and an asset track with a type that is refused.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();

	@Test
	public void aTrackAtAUrlIsCopiedFromItsSavedFileWhileTracksWithoutOneAndOtherTypesAreRefused() throws Exception
	{
		// One receiver hears both outcomes. results.get(0), (1) and (2) follow the order of the
		// setSound calls, because each call idles the looper before returning.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		// Writes to EXTERNAL_CONTENT_URI/1 land in copied, and the test later expects the
		// notification default to point at that same URI.
		shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copied);

		// A track at a URL has no file to copy, until it is saved for offline use.
		String uri = "http://127.0.0.1:1/media/track.ogg";
		AudioItem remote = new AudioItem(uri, "Saved", AudioItem.TrackType.REMOTE);
		setSound(remote, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
		// The map records a saved file name for the URL and marks it cached. The file is then
		// written where getFilePath points, and registerMap makes the map available to the
		// service; the first request made without these steps got an error.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFileName(uri, "saved.ogg");
		cache.setCached(uri, true);
		File saved = new File(cache.getFilePath(uri));
		// The saved file's parent folder may not exist yet, and Files.write does not create it.
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), readAsset("Audio179571/track2.ogg"));
		AudioCacheService.registerMap("audio_cache.dat", cache);
		setSound(remote, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(1));
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", notification.toString());
		// The one insert names the sound after the URL's last segment, "track.ogg", not the cached
		// "saved.ogg", and files it under Notifications for TYPE_NOTIFICATION.
		ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("track.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertArrayEquals(readAsset("Audio179571/track2.ogg"), copied.toByteArray());

		// A type that RingtoneManager lacks has no place.
		setSound(new AudioItem("track1.ogg", "Track one", AudioItem.TrackType.ASSET), 3);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(2));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(1, shadowOf(context.getContentResolver()).getInsertStatements().size());
	}

	/**
	 * Runs one request through handleIntent synchronously, then idles the main looper so
	 * LocalBroadcastManager delivers the resulting broadcast before this returns.
	 */
	private void setSound(AudioItem item, int type)
	{
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio179571");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the asset byte by byte into memory; the same bytes are written as the saved file and
	 * then compared with the copy.
	 */
	private byte[] readAsset(String path) throws Exception
	{
		InputStream in = context.getAssets().open(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			bytes.write(b);
		}
		in.close();
		return bytes.toByteArray();
	}
}
