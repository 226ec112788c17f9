/*
 * Shows bundled asset pages or a configured start URL in a WebView, and decides for each
 * navigation whether the WebView loads it or an Intent hands it to another app. PageClient records
 * each routed target in lastUrl, so a later about:blank navigation can replay it. ChromeClient
 * grants storage quota and answers geolocation prompts. When a runtime permission is needed, it
 * parks the callback and origin in activity fields, which onRequestPermissionsResult answers under
 * request code 1. The pageLoading flag, set by PageClient and read when the menu is built, keeps
 * the refresh item's loading indicator in step with page loads; lifecycle methods pause and resume
 * the WebView and cookie syncing, and save or restore its history.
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

/**
 * Supplies the base activity's hooks for title, type, layout and ad visibility, and owns the
 * WebView together with its two client objects.
 */
public class Html53561 extends MivorioActivity
{
	private final class PageClient extends WebViewClient 
	{
		/**
		 * Starts empty and is overwritten by most routing branches; the about:blank branch replays
		 * whatever it holds at that moment.
		 */
		String	lastUrl = "";
		
		/**
		 * Central routing for navigation. It returns true when the URL was consumed here, whether
		 * sent to another app or reloaded, and false to let the WebView load it. Branch order
		 * matters: isAppUri is checked first, then the fixed schemes, then the
		 * external-handling catch-all, so a scheme matched earlier is never externalized.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App URIs go to IntentHelper.openUri, and a false result only raises a toast. Like
			// the fixed-scheme branches below, this falls through to the final return true, so the
			// WebView never loads the URI.
			if (UriUtils.isAppUri(uri))
			{
				if (!IntentHelper.openUri(Html53561.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme))
			{
				// The tel URI is rewritten into a dial URI before wrapping. ACTION_DIAL opens the
				// dialer with the number filled in but does not place the call.
				uri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
			}
			else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
			}
			else if ("mailto".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
			}
			else if (externalSchemeHandling)
			{
				// Both start null so the catch block can tell whether wrapping finished before the
				// failure.
				Uri wrappedUri = null;
				String wrappedUrl = null;

				try
				{
					// Let the WebView load these itself
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}

					wrappedUri = IntentFactory.toExternalUri(uri);
					wrappedUrl = wrappedUri.toString();

					// Only ActivityNotFoundException is caught here, so a missing handler still
					// counts as consumed; any other failure goes to the outer catch.
					try
					{
						IntentHelper.openUrl(view.getContext(), wrappedUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = wrappedUrl;

					return true;
				}
				catch (Exception e)
				{
					// If wrapping or opening fails, a web or file URI gets a shortened display name in
					// the toast. If a wrapped URI was already built, the wrapped form becomes
					// lastUrl; otherwise the original does. Either way, true keeps the WebView
					// from loading it.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (wrappedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(wrappedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = wrappedUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = urlString;
				}

				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
				return false;
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// about:blank replays lastUrl. For example, with lastUrl "tel:123" the scheme tel
				// sets reOpen, and the dial branch runs again. With a web URL, the WebView reloads
				// it instead; either way about:blank itself is never loaded.
				boolean reOpen = false;
				uri = Uri.parse(lastUrl);

				if (uri != null)
				{
					scheme = uri.getScheme();
					reOpen = "mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme) 
							|| "sms".equals(scheme)
							|| "smsto".equals(scheme);
				}

				if (reOpen)
					handleUrlLoading(view, uri);
				else
					view.loadUrl(lastUrl);

				return true;
			}
			else 
			{
				// Any other URI, such as an http page here, is remembered and left to the WebView.
				lastUrl = urlString;
				return false;
			}

			return true;
		}
		
		/**
		 * Records the URI before trying, so even a failed launch becomes the about:blank replay
		 * target. Any exception from startActivity yields a toast unless errorMessageId is 0; the
		 * callers in handleUrlLoading ignore the return value.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Same pattern as startIntentWithFallback, but IntentHelper.createIntent builds the Intent
		 * from the URI and scheme, and a failure always shows the generic message.
		 */
		private boolean startUriIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}		
		}

		@Override
		public final void onLoadResource(WebView view, String url) 
		{
		}

		/** 
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final void onPageFinished(WebView view, String url) 
		{
			// Clearing the flag first keeps a menu rebuilt afterwards from re-expanding the
			// indicator. Collapsing the refresh action view ends the loading display, and the
			// cookie sync pushes new cookies to storage.
			pageLoading = false;

			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
		}

		/** 
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// The flag is set before expanding so onCreateOptionsMenu can restore the indicator if
			// the menu is built only after loading began.
			pageLoading = true;
			startRefreshing();
		}

		/** 
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		}

		/** 
		 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/** 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
		{
			// API 24+ variant; it forwards the request URL to the same routing as the String
			// overload used on older platforms.
			return handleUrlLoading(view, request.getUrl());
		}

		/** 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// A null or empty URL is stored in lastUrl and consumed, so the WebView never attempts
			// it.
			if (url != null && !url.equals(""))
				return handleUrlLoading(view, Uri.parse(url));
			else 
			{
				lastUrl = url;
				return true;
			}
		}
	}
	
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// The new quota is twice the estimate, regardless of the current or total quota; an
			// estimate of 5 MB grants 10 MB.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
		{
			// Three outcomes: with the feature off, deny; with both location permissions held,
			// allow; otherwise park the callback and ask. The third argument is false in each
			// case, so the WebView does not retain the answer.
			if (!geolocationEnabled)
				callback.invoke(origin, false, false);
			else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53561.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html53561.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				callback.invoke(origin, true, false);
			else 
			{
				// Stored on the activity so the dialog listeners or onRequestPermissionsResult can
				// answer later; a second prompt before an answer overwrites the first.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// When neither permission needs a rationale, request both at once with code 1,
				// which onRequestPermissionsResult matches.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53561.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html53561.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					ActivityCompat.requestPermissions(Html53561.this, LOCATION_PERMISSIONS, 1);
				else {
					String message = getString(R.string.location_permission_request);

					// Positive asks the system and leaves the answer to the result callback;
					// negative denies the page at once.
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html53561.this, LOCATION_PERMISSIONS, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};

					// Dismissing the dialog without a button, such as by back press, counts as a
					// denial.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53561.this);
					builder.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener);
					builder.create().show();
				}
			}
		}
	}

	WebView webView;
	MenuItem refreshItem;
	int lastIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When on, handleUrlLoading hands every non-web URI not matched by an earlier scheme to
	 * another app.
	 */
	private boolean externalSchemeHandling = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer ChromeClient gives to
	 * prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * onRequestPermissionsResult allows location only when every entry in this array is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = 	{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ActivityHelper visibilityChecker = new ActivityHelper();

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
	 * invocation failures are ignored, so a method the running platform lacks is a no-op, as is
	 * any call before onCreate sets webView.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try 
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) 
			{
			}
			catch (IllegalAccessException e) 
			{
			}
			catch (InvocationTargetException e) 
			{
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {return "HTML Archive";}

	@Override
	protected final String getActivityTitle() {return getString(R.string.Html53561_activity_title);}

	@Override
	protected final boolean shouldShowAds() {return visibilityChecker.isEnabled(this, "none");}

	@Override
	protected final void setContentLayout() 
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; this is a no-op until the
	 * options menu has been created.
	 */
	protected final void startRefreshing() 
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53561_activity_title);
		// Must exist before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
	    webView.setWebChromeClient(new ChromeClient());
	    
	    // Only turns on the WebView setting; ChromeClient still checks the same flag when a prompt
	    // arrives.
	    if (geolocationEnabled)
	    	webView.getSettings().setGeolocationEnabled(true);
	    
	    webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true); 
		// Places WebView databases under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On Lollipop and later, allows mixed content in compatibility mode and accepts
			// third-party cookies for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an ACTION_VIEW Intent carrying the server's MIME type. If no app handles
		// that type, IntentHelper.openUrl gets the raw URL instead.
		webView.setDownloadListener(new DownloadListener() 
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

		// Load content if it exists. Restore if not
		if (pageName != null && !pageName.equals(""))
		{
			String pageUrl = "file:///android_asset/Html53561" + pageName;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else 
			webView.loadUrl(getString(R.string.Html53561_webview_content));

		// Load ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/** 
	 * Called to create the options menu
	 * 
	 * @param menu The options menu.
	 * 
	 * @return True if the menu is to be displayed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu has changed
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back steps through WebView history first; only when none remains does default handling
		// run. webView must already be set by onCreate.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/** 
	 * Called when an options menu item is selected
	 * 
	 * @param item The selected menu item
	 * 
	 * @return true Returns true to consume this event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Reload triggers onPageStarted, which expands the indicator. The event is
				// consumed even when webView is null.
				if (webView != null)
					webView.reload();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Mirrors onResume: it pauses the WebView through reflection and stops cookie syncing
		// while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/** 
	 * Called by Android system to pass permission request callback result
	 * 
	 * At present we only get callbacks for Geolocation permissions
	 * 
	 * @param requestCode Request code passed when the request was issued
	 * @param permissions The permissions requested
	 * @param grantResults Results or SUCCESS
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode)
		{
			case 1:
				// Allowed only if grantResults is non-empty and every entry is granted; an empty
				// array denies. For example, [GRANTED, DENIED] stops at the second entry and gives
				// false. Clearing the fields afterwards keeps a parked callback from being
				// answered twice.
				if (pendingGeoCallback != null && pendingGeoOrigin != null)
				{
					boolean allowed = false;

					if (grantResults.length > 0)
					{
						allowed = true;
						for (int result : grantResults)
						{
							allowed = result == PackageManager.PERMISSION_GRANTED;
							if (!allowed)
								break;
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
				else
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate restores when no navigation extra is
		// present.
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
}
