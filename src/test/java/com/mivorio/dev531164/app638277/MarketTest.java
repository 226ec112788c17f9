package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MarketTest
{
	@Test
	public void marketLinkOnAPageOpensTheStorePage() throws Exception
	{
		Html50260 activity = Robolectric.buildActivity(Html50260.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading the shipped asset ties the test to the real page, so renaming the link in the
		// HTML fails here. The "\A" delimiter makes Scanner return the whole stream as one token.
		try(InputStream page = activity.getAssets().open("Html50260/index.html"))
		{
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("href=\"mivorio:Market118166\""));
		}

		WebView webView = activity.findViewById(R.id.webView1);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio:Market118166"));

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://" + activity.getString(R.string.Market118166_sublink)), store.getData());
	}
}
