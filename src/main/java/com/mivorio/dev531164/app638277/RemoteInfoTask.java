package com.mivorio.dev531164.app638277;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on the web: execute(url). The listener gets the tags, or null when the
 * file could not be read as media.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata>
{
	private final MetadataListener listener;

	RemoteInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// A URL needs the form with headers; the plain one takes only local paths.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// setDataSource throws IllegalArgumentException or another RuntimeException for a file
			// it cannot read; the listener then gets null.
			return null;
		}
		finally
		{
			try
			{
				// Released on every path so the retriever's native resources are freed; newer SDKs
				// declare IOException here.
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to read.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		listener.onMetadata(metadata);
	}
}
