/*
 * Tests the offline audio cache under Robolectric: AudioCacheService takes DOWNLOAD and DELETE
 * intents, starts the IntentServices FileDownloader, AudioCacheLoader and AudioCacheSaver, and
 * keeps its entries in an AudioCacheMap saved to a private file. A local MediaServer, started once
 * per class, serves the track and the failing responses. Robolectric only records service starts,
 * so each test pulls the next intent of a class, runs onHandleIntent itself, then idles the main
 * looper so posted work and local broadcasts arrive.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Served by the local MediaServer; the first test checks the downloaded bytes against
	 * stubs/media/track1.ogg.
	 */
	private static final String TRACK = MediaServer.url("/media/track1.ogg");
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String EXTRA = "com.mivorio.dev531164.app638277.extra.";

	private Application app;

	@BeforeClass
	public static void startServer() throws Exception
	{
		MediaServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		MediaServer.stop();
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask bodies run on the calling thread, so work handed to an AsyncTask is finished
		// when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The first test repeats this call after destroying its service, so the second service has
		// to load the map back from the file.
		AudioCacheService.registerMap(CACHE_FILE, null);
	}

	/** The next service that the app asked to start, of the given class (others are skipped). */
	private Intent nextStarted(Class<?> service)
	{
		Intent intent;
		// Intents are popped in start order, and those for other classes are dropped, not
		// requeued; the assertion fails once the queue is empty.
		do
		{
			intent = shadowOf(app).getNextStartedService();
			assertNotNull(service.getSimpleName() + " was not started", intent);
		}
		while(!service.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Runs the request the app made of an IntentService, as its worker thread would, and delivers the broadcasts. */
	private void runNext(Class<? extends android.app.IntentService> service) throws Exception
	{
		Intent intent = nextStarted(service);
		// onHandleIntent is protected, so it is reached by reflection on a newly created instance
		// and runs on the test thread.
		handle(Robolectric.buildService(service).create().get(), intent);
		// Delivers whatever the handler posted to the main thread, such as status changes and
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void handle(android.app.IntentService instance, Intent intent) throws Exception
	{
		java.lang.reflect.Method handle = instance.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(instance, intent);
	}

	private void send(ServiceController<AudioCacheService> controller, String action, String uri)
	{
		// The action is the fixed prefix plus DOWNLOAD or DELETE, the URI goes in the FROM_URI
		// extra, and the command uses flags 0 and start id 1.
		controller.withIntent(new Intent("com.mivorio.dev531164.app638277.AudioCache.action." + action, null, app,
				AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> record(String... actions)
	{
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : actions)
		{
			filter.addAction(action);
		}
		// Intents without categories match either way; this also lets broadcasts carrying the
		// default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps the text after the last dot plus the FILE extra; for action
				// "...broadcast.ERROR" with FILE "HTTP 404 Not Found" this gives "ERROR HTTP 404
				// Not Found".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ intent.getStringExtra(EXTRA + "FILE"));
			}
		}, filter);
		return heard;
	}

	@Test
	public void savesForOfflineKeepsItAcrossARestartAndDeletesIt() throws Exception
	{
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = first.get();
		service.switchFile(CACHE_FILE);
		// This load finds no saved map and must run before the downloads.
		runNext(AudioCacheLoader.class); // nothing saved yet

		send(first, "DOWNLOAD", TRACK);
		// The entry stays QUEUED until the FileDownloader request is run.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(TRACK).state);
		runNext(FileDownloader.class);
		CacheItem item = service.getCacheItem(TRACK);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File copy = new File(service.getFilePath(TRACK));
		// getFilePath gives the same path for the URI key and for the entry's stored file name.
		assertEquals(copy.getPath(), service.getFilePath(item.fileName));
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/track1.ogg").toPath()), Files.readAllBytes(copy.toPath()));
		// Asking again for a saved track downloads nothing and leaves no download notification.
		send(first, "DOWNLOAD", TRACK);
		assertTrue(shadowOf(service).isForegroundStopped());

		// The finished download saves the map; a new process loads it back.
		runNext(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
		first.destroy();
		AudioCacheService.registerMap(CACHE_FILE, null);
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		service = second.get();
		service.switchFile(CACHE_FILE);
		runNext(AudioCacheLoader.class);
		assertTrue(service.isCached(TRACK));
		assertEquals(copy.getPath(), service.getFilePath(TRACK));

		send(second, "DELETE", TRACK);
		assertFalse(copy.exists());
		assertFalse(service.isCached(TRACK));
		// After a delete the entry remains, with state READY and no copy.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
	}

	@Test
	public void aFailedDownloadLeavesNoCopy() throws Exception
	{
		List<String> errors = record("com.mivorio.dev531164.app638277.AudioCache.broadcast.ERROR");
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		String missing = MediaServer.url("/media/missing.ogg");
		String page = MediaServer.url("/7.html");
		send(controller, "DOWNLOAD", missing);
		send(controller, "DOWNLOAD", page);
		runNext(FileDownloader.class);
		runNext(FileDownloader.class);

		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
		assertFalse(service.isCached(missing) || service.isCached(page));
		assertEquals("[ERROR HTTP 404 Not Found, ERROR Unacceptable content-type.]", errors.toString());
		// No partial files are left behind by either failed download.
		assertEquals(0, new File(new AudioCacheMap(null).getCacheDirectory()).list().length);

		// Without writable storage nothing is queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		send(controller, "DOWNLOAD", TRACK);
		assertFalse(service.isDownloaded(TRACK));
	}

	@Test
	public void aCancelledDownloadLetsTheQueuedOneRun() throws Exception
	{
		// A server that takes the connection and never answers keeps the first download running.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String stalled = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/stalled.ogg";
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		send(controller, "DOWNLOAD", stalled);
		send(controller, "DOWNLOAD", TRACK);
		// One downloader instance handles both the stalled request and the cancel, so the cancel
		// reaches the running download.
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		final Intent running = nextStarted(FileDownloader.class);
		Intent queued = nextStarted(FileDownloader.class);
		Thread worker = new Thread(() -> {
			try
			{
				handle(downloader, running);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Polls for up to 500 rounds of 10 ms, about 5 s, idling the looper so status updates
		// posted from the worker are applied.
		for(int i = 0; i < 500 && service.getCacheItem(stalled).state != CacheItem.CacheState.DOWNLOADING; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		service.cancelDownload(stalled);
		// The third FileDownloader intent, started by cancelDownload, goes to onStartCommand of
		// the busy instance with start id 3 rather than to onHandleIntent.
		downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 3);
		// Closing the socket ends the blocked read so the worker can finish; it is joined before
		// the queued request runs on this thread.
		silent.close();
		worker.join();
		handle(downloader, queued);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stalled).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
	}

	@Test
	public void theMapReportsChangesAndMergesAndKeepsItsEntries() throws Exception
	{
		final List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = new CacheBinding.StatusListener()
		{
			@Override
			public void onStatusChanged(String fileName, CacheItem.CacheState state)
			{
				changes.add(fileName + " " + state);
			}
		};
		map.setStatus("a", CacheItem.CacheState.QUEUED);
		map.setStatus("a", CacheItem.CacheState.QUEUED);
		map.setCached("a", true); // a flag change is reported with the entry's state
		map.setStatus("a", CacheItem.CacheState.DOWNLOADING);
		// Of the five calls only three reports arrive, and progress changes are not among them.
		map.setProgress("a", 5);
		assertEquals("[a QUEUED, a QUEUED, a DOWNLOADING]", changes.toString());

		// For a URI in both maps the other entry wins, unless only this one has a copy.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("a", CacheItem.CacheState.NONE);
		other.setStatus("b", CacheItem.CacheState.PAUSED);
		map.mergeFrom(other);
		// "a" keeps DOWNLOADING over the other map's NONE because only this map holds a copy of
		// it.
		assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus("a"));
		assertEquals(CacheItem.CacheState.PAUSED, map.getStatus("b"));
		other.setCached("b", true);
		// Changing the other map after the merge leaves this map's "b" untouched, so the merge
		// does not share the entry.
		assertFalse(map.isCached("b"));

		File file = app.getFileStreamPath("map.dat");
		// The generated name keeps the URL's extension, which the check on the loaded entry relies
		// on.
		map.setFileName("a", map.generateFileName("http://host/x/a.ogg"));
		map.save(file);
		AudioCacheMap loaded = AudioCacheMap.load(file);
		CacheItem a = loaded.getItem("a");
		assertEquals(CacheItem.CacheState.QUEUED, a.state); // a download cut off by the save is queued again
		assertTrue(a.cached);
		assertEquals(5, a.progress);
		assertTrue(a.fileName.endsWith(".ogg"));
		assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus("b"));
		// An unknown URI yields an empty path rather than null.
		assertEquals("", loaded.getFilePath("http://host/x/c.ogg")); // neither a key nor a file name
	}
}
