/*
 * Tests how MetadataTask and AssetInfoTask report their results under Robolectric. The first test
 * checks how the status-page address is derived and how TrackMetadata2 parses a page. Then
 * MetadataTask runs against a local HttpServer whose reply is changed between runs, and
 * AssetInfoTask reads a temp file whose tags are registered with the shadow
 * MediaMetadataRetriever. Listener callbacks are written in order into the shared events list, and
 * finish pumps the main looper until each task completes.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * The %s takes the comma-separated status line for each case.
	 */
	private static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>%s</body></html>";

	/**
	 * Only runStatus clears this list, so runTags calls add to each other's events.
	 */
	private final List<String> events = new ArrayList<>();
	private TrackMetadata2 status;
	private TrackMetadata tags;

	private final MetadataTask.ResultListener statusListener = new MetadataTask.ResultListener()
	{
		@Override
		public void onResult(TrackMetadata2 metadata)
		{
			status = metadata;
			// Compared by identity, so only the instance returned by empty() counts as the closing
			// "empty" event.
			events.add(metadata == TrackMetadata2.empty() ? "empty" : "status");
		}

		@Override
		public void onError(String url, int code)
		{
			events.add(url + " " + code);
		}
	};

	@Test
	public void statusPageIsFoundAndParsed() throws Exception
	{
		// The path and query are dropped and /7.html goes at the host root, keeping the scheme and
		// port.
		assertEquals("http://radio.example:8000/7.html", MetadataTask.statusPageUrl("http://radio.example:8000/live/stream.mp3?x=1").toString());
		assertEquals("https://radio.example/7.html", MetadataTask.statusPageUrl("https://radio.example/;stream.nsv").toString());

		TrackMetadata2 metadata = TrackMetadata2.parse(String.format(PAGE, "3,1,7,32,5,128,Artist - Song, Part 1 &amp; 2"));
		// Fields come in this order: current, status, peak, max, unique, bitrate, title. The title
		// keeps its commas, since it takes everything after the sixth comma, and &amp; becomes &.
		assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128, "Artist - Song, Part 1 & 2"), Arrays.asList(metadata.currentListeners,
				metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate, metadata.getSongTitle()));
		// A bare line without HTML still parses, and an empty seventh field gives the title "".
		assertEquals("", TrackMetadata2.parse("0,0,2,32,0,0,").getSongTitle());

		// Each of these gives null: six fields only, a non-numeric field, a page with no status
		// line, and an empty string.
		for (String page : new String[] {String.format(PAGE, "3,1,7,32,5,128"), String.format(PAGE, "3,1,x,32,5,128,Song"),
				"<html><body><h1>Not Found</h1></body></html>", ""})
		{
			assertNull(page, TrackMetadata2.parse(page));
		}
	}

	@Test
	public void streamTaskReportsStatusOrCodeThenEmpty() throws Exception
	{
		final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
		// reply[0] is the HTTP code and reply[1] the body. The handler reads them on each request,
		// so cases change them without restarting the server.
		final Object[] reply = new Object[2];
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = ((String) reply[1]).getBytes("UTF-8");
			exchange.sendResponseHeaders((Integer) reply[0], body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
		try
		{
			reply[0] = 200;
			reply[1] = String.format(PAGE, "3,1,7,32,5,128,Song");
			assertEquals(Arrays.asList("status"), runStatus(stream, false));
			assertEquals("Song", status.getSongTitle());
			// Only the status page was fetched, never the stream path itself.
			assertEquals(Arrays.asList("/7.html"), paths);

			// A page that cannot be had or read is reported as bad (-1, -3), then empty() closes the wait.
			reply[0] = 404;
			assertEquals(Arrays.asList(stream + " -1", "empty"), runStatus(stream, false));
			reply[0] = 200;
			reply[1] = "ICY 200 OK";
			assertEquals(Arrays.asList(stream + " -3", "empty"), runStatus(stream, false));
			assertEquals(Arrays.asList("rtsp://127.0.0.1/live -1", "empty"), runStatus("rtsp://127.0.0.1/live", false));

			// A cancelled task delivers nothing.
			reply[1] = String.format(PAGE, "3,1,7,32,5,128,Song");
			// The task is cancelled right after execute, so even a good page produces no callback.
			assertEquals(Collections.emptyList(), runStatus(stream, true));
		}
		finally
		{
			server.stop(0);
		}

		// A server that is not there is a passing failure (-2).
		int port;
		// The socket binds a free port and is then closed, so nothing is listening there when the
		// task connects.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		String gone = "http://127.0.0.1:" + port + "/stream";
		assertEquals(Arrays.asList(gone + " -2", "empty"), runStatus(gone, false));
	}

	@Test
	public void assetTaskReadsTagsOrNull() throws Exception
	{
		File file = File.createTempFile("track", ".ogg");
		Files.write(file.toPath(), new byte[64]);
		// The asset covers bytes 16 to 63 of the 64-byte file. The tags are registered under a
		// source built from the same descriptor, offset and length.
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 48);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		runTags(asset);
		// No genre was registered, so it comes back as "".
		assertEquals(Arrays.asList("Song", "Artist", "Album", "2001", ""), Arrays.asList(tags.title, tags.artist, tags.album, tags.year, tags.genre));

		AssetFileDescriptor broken = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// Reading this source throws, and the listener is still called, with null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 64), new IllegalArgumentException());
		runTags(broken);
		// events was not cleared between the two runs, so both callbacks show here.
		assertEquals(Arrays.asList("tags", "tags"), events);
		assertNull(tags);
	}

	private List<String> runStatus(String url, boolean cancel) throws Exception
	{
		events.clear();
		MetadataTask task = new MetadataTask(statusListener);
		task.execute(url);
		if (cancel)
		{
			task.cancel(true);
		}
		finish(task);
		return new ArrayList<>(events);
	}

	private void runTags(AssetFileDescriptor file) throws Exception
	{
		AssetInfoTask task = new AssetInfoTask(new MetadataListener()
		{
			@Override
			public void onMetadata(TrackMetadata metadata)
			{
				tags = metadata;
				events.add("tags");
			}
		});
		task.execute(file);
		finish(task);
	}

	/**
	 * Runs the main looper, where results arrive, until the task is done.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// The 20-second limit makes the assertion below fail instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end)
		{
			// idle runs the messages posted to the main looper, where results are delivered, and
			// the sleep gives the background thread time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}
}
