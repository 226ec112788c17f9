package com.mivorio.dev531164.app638277;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html at the stream's host and port. execute(streamUrl).
 * On success the listener gets onResult(status). On failure it gets onError(streamUrl, code) and
 * then onResult(TrackMetadata2.empty()), so the section always gets a result to close its wait
 * dialog with.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata2>
{
	/**
	 * The stream has no status page: its URL names no http host, or the server answered with
	 * an HTTP status other than 200. Callers remember the stream URL and do not ask again.
	 */
	static final int ERROR_NO_STATUS_PAGE = -1;
	/**
	 * The page could not be fetched this time (no connection, time-out, broken read). Callers
	 * may ask again.
	 */
	static final int ERROR_IO = -2;
	/**
	 * The page was read but is not a 7.html. Callers remember the stream URL and do not ask again.
	 */
	static final int ERROR_NOT_7HTML = -3;

	/**
	 * Called on the main thread.
	 */
	interface ResultListener
	{
		void onResult(TrackMetadata2 metadata);

		/**
		 * @param url the stream URL the task was run with
		 * @param code ERROR_NO_STATUS_PAGE, ERROR_IO or ERROR_NOT_7HTML
		 */
		void onError(String url, int code);
	}

	private static final int TIMEOUT_MS = 10000;
	// A 7.html is a line; a server that sends more is sending something else.
	private static final int MAX_PAGE_BYTES = 4096;

	private final ResultListener listener;
	private String url;
	private int error;

	MetadataTask(ResultListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @return the status page of the stream at streamUrl: the same scheme, host and port, path /7.html
	 */
	static URL statusPageUrl(String streamUrl) throws MalformedURLException
	{
		URL stream = new URL(streamUrl);
		// Rejects schemes such as ftp: or file: and URLs without a host; https passes, as it
		// starts with "http".
		if (!stream.getProtocol().startsWith("http") || stream.getHost().isEmpty())
		{
			throw new MalformedURLException(streamUrl);
		}
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	@Override
	protected TrackMetadata2 doInBackground(String... params)
	{
		url = params[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) statusPageUrl(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast server sends the audio instead of its pages to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status but 200, 204 and 206 included, counts as no status page, which callers do
			// not ask for again.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return fail(ERROR_NO_STATUS_PAGE);
			}
			TrackMetadata2 metadata = TrackMetadata2.parse(read(connection.getInputStream()));
			// A null from parse means the text is not a 7.html, a lasting failure unlike ERROR_IO.
			return metadata != null ? metadata : fail(ERROR_NOT_7HTML);
		}
		catch (MalformedURLException e)
		{
			return fail(ERROR_NO_STATUS_PAGE);
		}
		catch (IOException e)
		{
			return fail(ERROR_IO);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private TrackMetadata2 fail(int code)
	{
		// The code waits for onPostExecute; the empty metadata still reaches onResult.
		error = code;
		return TrackMetadata2.empty();
	}

	/**
	 * @return the page, or "" when it is longer than a 7.html can be
	 */
	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				page.write(buffer, 0, n);
				// Stops once the page passes 4096 bytes, so a server sending audio here is not
				// read to its end.
				if (page.size() > MAX_PAGE_BYTES)
				{
					return "";
				}
			}
			return page.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata2 metadata)
	{
		// Every code is negative, so 0 means success. onError comes before onResult, so the
		// failure is recorded before the caller closes its dialog.
		if (error != 0)
		{
			listener.onError(url, error);
		}
		listener.onResult(metadata);
	}
}
