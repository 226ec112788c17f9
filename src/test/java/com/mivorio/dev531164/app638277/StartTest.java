/*
 * Checks that the launcher is the first entry of activity_000_classes and that Html53572 opens
 * with the "Welcome" title, its index page and a navigation submenu with one item per section. It
 * then opens every section in that submenu twice, first with MediaServer running and then after
 * stopping it. Robolectric only queues the services the app starts, so runPlaylistManager drains
 * that queue and runs the playlist managers by hand.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherShowsItsTitlePageAndNavigation() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String[] sections = context.getResources().getStringArray(R.array.activity_000_classes);
		// The launch component's class name must be the package name, a dot, and the first section
		// listed in the array.
		assertEquals(context.getPackageName() + "." + sections[0], launch.getComponent().getClassName());

		MivorioActivity activity = Robolectric.buildActivity(Html53572.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Welcome", activity.getSupportActionBar().getTitle().toString());
		WebView webView = activity.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Html53572/index.html", shadowOf(webView).getLastLoadedUrl());

		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		MenuItem navigation = menu.findItem(R.id.sections);
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < navigation.getSubMenu().size(); i++)
		{
			titles.add(navigation.getSubMenu().getItem(i).getTitle().toString());
		}
		assertEquals(sections.length, titles.size());
		assertTrue(titles.contains("Welcome"));

		// Every section that the navigation lists opens, showing its title. An audio section lists
		// the tracks of its server playlist, which its manager expands and saves, and Refresh
		// expands it again; with the server gone, it loads the saved copy.
		MediaServer.start();
		// finally stops the server even if the first pass fails an assertion; the second pass then
		// runs with the server down.
		try
		{
			open(navigation, true);
		}
		finally
		{
			MediaServer.stop();
		}
		open(navigation, false);
	}

	/**
	 * Each menu item's intent both names the section class and is passed to that activity, whose
	 * title must match the item's. For audio sections, the first manager action must be LOAD, and
	 * EXPAND appears only when the server is up.
	 */
	private static void open(MenuItem navigation, boolean serverUp) throws Exception
	{
		for(int i = 0; i < navigation.getSubMenu().size(); i++)
		{
			MenuItem item = navigation.getSubMenu().getItem(i);
			String name = item.getIntent().getComponent().getClassName();
			Class<? extends Activity> section = Class.forName(name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(section, item.getIntent()).setup();
			Activity opened = controller.get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(item.getTitle().toString(), opened.getTitle().toString());
			if(section.getSimpleName().startsWith("Audio"))
			{
				String id = section.getSimpleName();
				// getIdentifier returns 0 when no such array exists, and getStringArray then
				// throws, so every Audio section needs an <id>_track_files array.
				int files = opened.getResources().getStringArray(
						opened.getResources().getIdentifier(id + "_track_files", "array", opened.getPackageName())).length;
				List<String> actions = runPlaylistManager();
				assertEquals(id, "LOAD", actions.get(0));
				assertEquals(id, serverUp, actions.contains("EXPAND"));
				RecyclerView list = opened.findViewById(R.id.recycler);
				// The playlist entry stands for the two tracks that playlist.m3u lists.
				assertEquals(id, files + 1, list.getAdapter().getItemCount());
				if(serverUp)
				{
					// Refresh must start exactly one EXPAND and leave the row count unchanged.
					assertTrue(id, shadowOf(opened).clickMenuItem(R.id.refresh));
					assertEquals(id, Arrays.asList("EXPAND"), runPlaylistManager());
					assertEquals(id, files + 1, list.getAdapter().getItemCount());
				}
			}
			// Closed again, so that no section's services hear the broadcasts of the tests after.
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			// Drains what teardown queued, so that those intents do not appear in the next
			// section's action list.
			runPlaylistManager();
		}
	}

	/**
	 * Hands what the app asked of the playlist managers to them, as the system would, and returns
	 * their actions in order; other started services are left.
	 */
	static List<String> runPlaylistManager()
	{
		List<String> actions = new ArrayList<>();
		Intent intent;
		// getNextStartedService removes each intent it returns. Services that a manager starts
		// while handling are queued before the next poll, so the loop also runs those until the
		// queue is empty.
		while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if(intent.getComponent().getClassName().endsWith("_PlaylistManager"))
			{
				// Keeps the action text after its last dot; "x.y.LOAD" is recorded as "LOAD".
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				try
				{
					Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
							.asSubclass(IntentService.class), intent).create().handleIntent();
				}
				catch(ClassNotFoundException e)
				{
					// An intent naming a class that cannot be found fails the test instead of
					// being skipped.
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return actions;
	}
}
