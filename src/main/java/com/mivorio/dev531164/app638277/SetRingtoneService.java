package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a bundled track, or a track saved for offline use, the ringtone, the notification sound
 * or the alarm sound: it copies the track's file to the shared storage and sets the copy as the
 * default sound of that type. It broadcasts RINGTONE_SET when it has, and ERROR when it cannot (a
 * track with no file here, an unknown type, a failed copy, or no right to write the settings).
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev531164.app638277.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// The default 0 is none of the three types, so a missing extra ends in ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = getDirectory(type);
		// The reply starts as ERROR; only a copy set as default turns it into RINGTONE_SET.
		Intent result = new Intent(BROADCAST_ERROR);
		// A remote track without an offline copy has no file to copy and ends in ERROR.
		if (item != null && (item.isAsset() || AudioService.getOfflineCopy(item.uri) != null) && directory != null)
		{
			try
			{
				Uri copy = copyToSharedStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type, directory);
				// Needs the right to write system settings; without it the SecurityException below
				// ends in ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copy);
				result.setAction(BROADCAST_RINGTONE_SET);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		}
		// Every category of an intent must be in the receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The type goes with both results so the receiver knows which sound it concerns.
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * @return the shared folder for sounds of the RingtoneManager type, or null for another type
	 */
	private static String getDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Adds the track's file to the media store, in the folder for its type, and writes it there.
	 *
	 * @return the copy's content URI
	 */
	private Uri copyToSharedStorage(AudioItem item, String folder, int type, String directory) throws IOException
	{
		// Assets are opened by folder and uri: "Audio12" and "song.mp3" give "Audio12/song.mp3",
		// named "song.mp3" with extension "mp3".
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		String name = path.substring(path.lastIndexOf('/') + 1);
		// A name without "." yields the whole name as extension, and then the MIME type may be
		// null.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// Exactly one of the three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Android 10 the store places the file by RELATIVE_PATH; before, DATA gives its full
		// path, so the folder must exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			File sounds = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored; a folder already there is fine.
			sounds.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(sounds, name).getPath());
		}
		Uri copy = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert gives null when the store refuses the row; that ends in ERROR.
		if (copy == null)
		{
			throw new IOException("The media store did not take " + name);
		}
		try
		{
			InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(AudioService.getOfflineCopy(item.uri));
			OutputStream out = getContentResolver().openOutputStream(copy);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (IOException e)
		{
			// No half-written sound is left for the sound pickers to offer.
			getContentResolver().delete(copy, null, null);
			throw e;
		}
		return copy;
	}
}
