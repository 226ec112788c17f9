package com.mivorio.dev531164.app638277;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled with the app: execute(getAssets().openFd(path)). The task closes
 * the descriptor. The listener gets the tags, or null when the file is no readable media.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
	private final MetadataListener listener;

	AssetInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor file = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length limit reading to this asset's range of the descriptor, not the
			// whole underlying file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// Any runtime failure from the retriever becomes null, so the listener is told there
			// are no tags instead of the task crashing.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				file.close();
			}
			catch (IOException e)
			{
				// Nothing is left to read from either.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		listener.onMetadata(metadata);
	}
}
