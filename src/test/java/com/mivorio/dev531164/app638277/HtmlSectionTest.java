/*
 * Drives what Html53572 installs on its WebView: the WebViewClient, the menu, the back key, the
 * download listener and the chrome client. Robolectric shadows record loads, started intents and
 * toasts instead of carrying them out. Each test first calls open(), which fills the activity and
 * webView fields that the rest of the test reads.
 */
package com.mivorio.dev531164.app638277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlSectionTest
{
	private Html53572 activity;
	private WebView webView;

	/**
	 * Idles the main looper before reading the client, so any work the activity posted during
	 * setup has run first.
	 */
	private WebViewClient open()
	{
		activity = Robolectric.buildActivity(Html53572.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		webView = activity.findViewById(R.id.webView1);
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void pageLinksMenuAndBack()
	{
		WebViewClient client = open();
		ShadowWebView shadowWebView = shadowOf(webView);
		ShadowActivity shadowActivity = shadowOf(activity);
		assertEquals("file:///android_asset/Html53572/index.html", shadowWebView.getLastLoadedUrl());

		String about = "file:///android_asset/Html53572/about.html";
		// A page inside the section's own asset folder returns false, which leaves the WebView to
		// load it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, about));
		// The host keeps no history of its own; give it the two pages the WebView went through.
		shadowWebView.pushEntryToHistory(shadowWebView.getLastLoadedUrl());
		shadowWebView.pushEntryToHistory(about);

		// An app-scheme link that names another section is consumed. It starts that section's
		// activity and passes the rest of the link, here "/more.html", as the navigation page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Html50260/more.html"));
		Intent section = shadowActivity.getNextStartedActivity();
		assertEquals(Html50260.class.getName(), section.getComponent().getClassName());
		assertEquals("/more.html", section.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE"));

		// The spaces in the tel link are dropped from the dial intent's data, while "*123#" keeps
		// its star and hash in the scheme-specific part.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
		Intent dial = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+15550100"), dial.getData());
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:*123#"));
		assertEquals("*123#", shadowActivity.getNextStartedActivity().getData().getSchemeSpecificPart());

		assertTrue(shadowActivity.clickMenuItem(R.id.refresh));
		assertEquals(1, shadowWebView.getReloadInvocations());

		// Back is consumed and steps the WebView back once; with the two pushed entries, the
		// original URL is index.html again.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertEquals("file:///android_asset/Html53572/index.html", webView.getOriginalUrl());
	}

	@Test
	public void downloadsGoToAViewerAndLocationIsRefusedByTheSectionsFlag()
	{
		open();
		// The download listener does not save anything; it starts a view intent carrying the MIME
		// type it was given.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:18531/media/track1.ogg", "", "", "audio/ogg", 0);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("audio/ogg", download.getType());

		// The flag starts as true, so the assertion passes only if the callback actually ran with
		// allow set to false.
		final boolean[] allowed = {true};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
				(origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
	}

	@Test
	public void appLinkThatOpensNothingToasts()
	{
		WebViewClient client = open();
		// A link to a section that does not exist is still consumed, and the failure shows as a
		// toast that names the link.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:NoSuchSection"));
		assertEquals("Failed to open mivorio:NoSuchSection", ShadowToast.getTextOfLatestToast());
	}
}
