/*
 * An activity that shows HTML pages in a WebView, either a bundled asset page named by the
 * launching intent, a restored session, or a default content URL. onCreate configures the WebView
 * and installs ChromeClient and NavigationClient. NavigationClient.handleUrl sorts each link by
 * scheme into app intents, an external handler, or normal WebView loading, and remembers the last
 * link in lastUrl so an "about:blank" navigation can replay it. ChromeClient parks a page's
 * geolocation request in locationCallback and locationOrigin until onRequestPermissionsResult
 * answers it under request code 1. onPause and onResume pause and resume the WebView and cookie
 * syncing together.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html53572 extends MivorioActivity
{
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it about the key "none".
	 */
	private static MivorioActivity.ActivityHelper accessChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Requested together under request code 1; onRequestPermissionsResult denies the page if any
	 * entry in the result is not granted.
	 */
	private static String[] LOCATION_PERMISSIONS =
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;
	MenuItem refreshItem;
	int lastItemIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When false, sms and smsto links go straight to an app intent; when true, they and any other
	 * non-web link fall through to the external-handler branch of handleUrl.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can show
	 * the loading indicator at once.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * A single switch that drives built-in zoom, zoom support, overview mode and wide viewport in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending WebView location request between the prompt in ChromeClient and the
	 * permission result; it is always set together with locationOrigin.
	 */
	private GeolocationPermissions.Callback
			locationCallback = null;
	private String locationOrigin = null;

	// Invokes a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String methodName)
	{
		if(webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ignored) { }
			catch (IllegalAccessException ignored) { }
			catch (InvocationTargetException ignored) { }
		}
	}

	// Checks that a file URL has no parent-directory segments
	private static boolean staysInAssetFolder(String url)
	{
		if(url.indexOf('\\') >= 0)
		{
			return false;
		}
		for (String segment : Uri.parse(url).getPathSegments())
		{
			if("..".equals(segment) || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Define the screen name
	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	// Default title
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html53572_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown only when the shared checker reports the "none" key as enabled for this
		// activity.
		return accessChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		// The base class's ads load first, then the content placement is filled in
		// contentAdLayout.
		super.loadAds();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator. This does nothing
	 * until onCreateOptionsMenu has stored the item.
	 */
	protected final void showRefreshIcon()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53572_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so it must run before any of them.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// geolocationEnabled starts false, so the WebView setting stays off and ChromeClient
		// denies location prompts unless the flag is changed first.
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under the app's own data directory, built from the package name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above, where these
		// calls exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved here; the URL and MIME type go to any app that can view them. If
		// no app accepts the intent, IntentHelper.openUrl is tried instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String defaultContent = "";
		String requestedPage = "";

		Intent intent = getIntent();
		if(intent != null)
		{
			requestedPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}

		if(requestedPage != null && !requestedPage.equals("")
				&& staysInAssetFolder("file:///android_asset/Html53572" + requestedPage))
		{
			defaultContent = "file:///android_asset/Html53572" + requestedPage;
			webView.loadUrl(defaultContent);
		}
		else
		{
			if(savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				defaultContent = getString(R.string.Html53572_webview_content);
				webView.loadUrl(defaultContent);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is requested here during creation, independently of loadAds.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so showRefreshIcon and onPageFinished can reach the item; if a page is already
		// loading, the indicator is expanded right away.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading)
		{
			showRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handle back button to navigate browser history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first. Only when there is no earlier page does the key go
		// to the activity, which normally finishes it.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if(webView != null)
				{
					// The refresh item is consumed even when webView is null.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The WebView and cookie syncing are paused together, and onResume restarts both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Only a result for code 1 with a parked request is handled here; any other result goes to
		// the superclass.
		if(requestCode == 1 && locationCallback != null && locationOrigin != null)
		{
			boolean permissionGranted = true;

			// An empty result, such as an interrupted request, counts as a denial. So does any
			// single denial; for example, [GRANTED, DENIED] gives false.
			if(grantResults.length > 0)
			{
				for (int grantResult : grantResults)
				{
					if(grantResult != PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = false;
						break;
					}
				}
			}
			else
			{
				permissionGranted = false;
			}
			// The final false asks the WebView not to remember the decision. The fields are then
			// cleared so a later code-1 result reaches the superclass.
			locationCallback.invoke(locationOrigin, permissionGranted, false);
			locationCallback = null;
			locationOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads the WebView state back only when no navigation page was passed in.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// If both location permissions are already held, the page is allowed at once.
			// Otherwise the request is parked, and a rationale dialog may be shown first. Choosing
			// yes requests the permissions, while no or cancel denies the page.
			if(geolocationEnabled)
			{
				if(ContextCompat.checkSelfPermission(Html53572.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html53572.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					locationCallback = callback;
					locationOrigin = origin;
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html53572.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html53572.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String dialogMessage = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53572.this, LOCATION_PERMISSIONS, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html53572.this)
								.setMessage(dialogMessage)
								.setPositiveButton(android.R.string.yes, buttonListener)
								.setNegativeButton(android.R.string.no, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html53572.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * lastUrl records the most recent link this client dispatched or let load, and the
	 * "about:blank" case of handleUrl uses it.
	 */
	private final class NavigationClient extends WebViewClient
	{
		String lastUrl = "";

		/**
		 * Records the URL before trying, so lastUrl changes even when no app accepts the intent.
		 * Returns true only if startActivity did not throw.
		 */
		private boolean startActivityForUri(Uri uri, String scheme)
		{
			boolean successful = false;
			String url = uri.toString();
			lastUrl = url;
			try
			{
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				successful = true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return successful;
		}

		/**
		 * Returning true stops the WebView from loading the link; returning false lets it load.
		 * Checks run in this order: app URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube,
		 * the external handler, the asset webkit URL, about:blank, then everything else.
		 */
		private boolean handleUrl(WebView view, Uri link)
		{
			String scheme = link.getScheme();
			String url = link.toString();

			if(UriUtils.isAppUri(link))
			{
				if(!IntentHelper.openUri(Html53572.this, link))
				{
					int messageResId = R.string.failed_to_open_url;
					Toast.makeText(getApplicationContext(),
							getString(messageResId, UriUtils.toDisplayString(link)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = link.toString();
				return true;
			}
			if("tel".equals(scheme))
			{
				// Phone links are rewritten by UriUtils.toDialUri and opened in the dialer rather
				// than called directly.
				startIntentActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(
						UriUtils.toDialUri(link), 5432), R.string.dialer_not_available);
				return true;
			}
			if(!useExternalHandler && ("sms".equals(scheme)
					|| "smsto".equals(scheme)))
			{
				startActivityForUri(IntentFactory.buildUri(link, 5432), scheme);
				return true;
			}
			if("mailto".equals(scheme))
			{
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(link, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			if("geo".equals(scheme))
			{
				startIntentActivity(Intent.ACTION_VIEW,
						IntentFactory.buildUri(link, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme))
			{
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(
						link, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if("vnd.youtube".equals(scheme))
			{
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(
						link, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			// On this branch every path returns true except a web URI, which the WebView loads
			// itself.
			if(useExternalHandler)
			{
				String externalUrl = null;
				Uri externalUri = null;

				try
				{
					// Web and file URIs stay in the WebView even when the external handler is on.
					if(UriUtils.isWebUri(link))
					{
						lastUrl = url;
						return false;
					}

					// A failure from here on lands in the catch. A non-null externalUri there
					// means the converted link is named in the message and becomes lastUrl.
					externalUri = IntentFactory.toExternalUri(link);
					externalUrl = externalUri.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;
				}
				catch (Exception ex)
				{
					int messageResId = R.string.failed_to_open_url;

					if(UriUtils.isWebUri(link))
					{
						Toast.makeText(getApplicationContext(), getString(messageResId, UriUtils.formatForDisplay(UriUtils.toDisplayString(link))), Toast.LENGTH_SHORT).show();
					}
					else if(externalUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(messageResId, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(messageResId, UriUtils.toDisplayString(link)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				}
			}
			else if("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url))
			{
				// Replays the previous link. If lastUrl's scheme is one of the app schemes listed,
				// handleUrl dispatches it again; otherwise it is reloaded into the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleUri = false;
				if(lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					handleUri = ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme));
				}

				if(handleUri)
				{
					handleUrl(view, lastUri);
					return true;
				}
				else
				{
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else
			{
				lastUrl = url;
				return false;
			}

			// Reached only after the external-handler catch, so the failed link is consumed rather
			// than loaded.
			return true;
		}

		/**
		 * Sets lastUrl before the attempt. A toast appears only when a non-zero message resource
		 * is supplied.
		 */
		private boolean startIntentActivity(String intentAction, Uri uri, int messageResourceId)
		{
			boolean successful = false;
			String url = uri.toString();
			lastUrl = url;
			try
			{
				Intent i = new Intent(intentAction, uri);
				startActivity(i);
				successful = true;
			}
			catch (Exception e)
			{
				if(messageResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
				}
			}

			return successful;
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Collapses the loading indicator and flushes cookies to storage after each finished
			// page.
			pageLoading = false;
			if(refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			showRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * This overload exists on API 24 and above; it passes the request URL straight to
		 * handleUrl.
		 */
		@Override
		@TargetApi(value = 24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if(url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}
}
