/*
 * Checks that Html53563 loads the page given in the navigation-page extra from its own asset
 * folder. A path whose ".." steps stay inside that folder is loaded unchanged, and a path that
 * would climb out of it falls back to the folder's index.html.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Html53563Test
{
	@Test
	public void navigationPageMayClimbOnlyInsideTheArchive()
	{
		assertEquals("file:///android_asset/Html53563/x/../more.html", open("/x/../more.html"));
		assertEquals("file:///android_asset/Html53563/index.html", open("/../Html53572/index.html"));
	}

	/**
	 * Launches Html53563 with the page in the extra and returns the last URL its WebView was asked
	 * to load.
	 */
	private static String open(String page)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html53563.class)
				.putExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE", page);
		Html53563 activity = Robolectric.buildActivity(Html53563.class, intent).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
