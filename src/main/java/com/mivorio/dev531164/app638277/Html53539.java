/*
 * Shows bundled HTML pages in a WebView inside an ad-supporting activity and routes any link the
 * page cannot show to other apps. onCreate configures the WebView and picks the first page: an
 * asset path from the launching intent, saved WebView state, or a URL from resources.
 * UrlLoadingClient sorts each navigation by scheme: some URLs load in place and others become
 * intents. The client shares lastUrl so an about:blank load can be turned back into the previous
 * target. pageLoading and refreshItem link page-load callbacks to the refresh menu item, and
 * geolocation prompts wait in pendingCallback/pendingOrigin until the runtime permission result
 * arrives.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Supplies the hooks the base activity calls for its classes, type, title, ad policy and layout.
 */
public class Html53539 extends MivorioActivity {

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string array resource, so it can change without editing this
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
        return getString(R.string.Html53539_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show depends only on what the shared helper returns for the key "none".
		return appConfig.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
        // Runs the base ad loading first, then fills contentAdLayout with a content ad. onCreate
        // requests the same placement again at its end.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Static, so every instance of this activity uses one helper.
	 */
	private static MivorioActivity.ActivityHelper appConfig = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int requestIndex = -1;
	private int savedIndex = -1;
	/**
	 * With this false, ordinary URLs load inside the WebView and sms links go through
	 * openExternalUri. When true, most URLs take the external branch at the end of handleUrl.
	 */
	private boolean externalHandling = false;
	/**
	 * Set and cleared by the page-load callbacks. onCreateOptionsMenu reads it because the menu
	 * may be built after a load has already started.
	 */
	private boolean pageLoading = false;
	/**
	 * False as initialized, so every page geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by reflection; does nothing if it is unavailable.
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			// getMethod finds only public methods, here with no arguments. Reflection failures are
			// swallowed, so pause and resume go on when the method is missing.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalAccessException ignored) {
		} catch (InvocationTargetException ignored) {
		}
	}

	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			// An expanded action view marks a page load in progress. onPageFinished collapses it
			// again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53539_activity_title);

        // The sync manager must exist before onPause and onResume call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl, so the first page already goes through
        // them.
        webView.setWebChromeClient(new WebChromeDelegate());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabaseEnabled(true);
		// Points web databases at a directory under the app's private data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookies are set only on Lollipop and newer, where these
		// APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimeType,
										long contentLength) {
				// Downloads go to any app that views this URL and MIME type. If none exists,
				// IntentHelper.openUrl is the fallback.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// getStringExtra returns null when the extra is absent, which the null check below
			// covers.
			startPage = startingIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		if (startPage != null && !startPage.equals("")) {
			String requestedPage = "file:///android_asset/Html53539" + startPage;
            webView.loadUrl(requestedPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
            webView.loadUrl(getString(R.string.Html53539_webview_content));
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the item for the page-load callbacks. If a load is already running, the item is
		// expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. The base class handles the key only when no
		// history is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is consumed even when there is no WebView to reload.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing. onResume reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * This request code links a permission result back to the waiting geolocation callback.
	 */
	private static final int GEOPERMISSION_CODE = 1;
	private static String[] locationPermissions =
			{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			};

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		// Results are handled here only for this code while a callback is waiting. Anything else
		// goes to the base class.
		if (requestCode == GEOPERMISSION_CODE && pendingCallback != null && pendingOrigin != null)
		{
			boolean granted = false;
			// An empty result array counts as denied. Otherwise every permission must be granted:
			// fine granted but coarse denied gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			// retain=false, so the page will ask again next time. Clearing both fields stops a
			// later result from reusing this callback.
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore history and page when the activity is recreated without a
		// start-page extra.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private final class WebChromeDelegate extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
											String dbIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size: an estimate of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Location permissions must be granted at runtime before the callback can allow access.
				if (ContextCompat.checkSelfPermission
						(Html53539.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&&
						ContextCompat.checkSelfPermission
								(Html53539.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// The callback is stored before asking because the answer arrives later in
					// onRequestPermissionsResult.
					pendingCallback = callback;
					pendingOrigin = origin;
					// When Android says a rationale is due, a dialog explains it first. Yes
					// requests the permissions, while No or cancel denies the page at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53539.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html53539.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final Context context = Html53539.this;
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53539.this, locationPermissions, GEOPERMISSION_CODE);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
						android.support.v7.app.AlertDialog alert = builder
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, listener)
								.setNegativeButton(android.R.string.no, listener)
								.setOnCancelListener(cancelListener)
								.create();
						alert.show();
					}
					else
					{
						// No rationale is needed, so the system request is shown directly.
						ActivityCompat.requestPermissions(Html53539.this, locationPermissions, GEOPERMISSION_CODE);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}

		}
	}

	private final class UrlLoadingClient extends WebViewClient {

		/**
		 * Updated by almost every branch so the about:blank handling knows where the user was
		 * headed.
		 */
		String lastUrl = "";  // last URL handled, used to return after an about:blank redirect.

		private boolean openExternalUri(Uri uri, String customScheme)
		{
			// Recorded before launching, so a following about:blank can route back here even if
			// the launch fails.
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, customScheme);
				startActivity(intent);

				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			//Do nothing
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, collapses the refresh item and flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			//Do nothing
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and newer the request's URI is passed straight in. The older overload
			// below parses the string first.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed, so nothing loads.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			return handleUrl(view, Uri.parse(urlString));
		}

		private boolean handleUrl(WebView view, Uri uri)
		{
			String urlString = uri.toString();

			// App URIs always stay out of the WebView. A failure to open one only shows a toast.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53539.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();

				return true;
			}

			String scheme = uri.getScheme();

			// phone numbers are opened in the dialer
			if ("tel".equals(scheme)) {

				// tel links open the dialer with the number filled in through ACTION_DIAL. The
				// user still places the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);

				return true; // no further handling
			}

			// sms and smsto are sent out here only when externalHandling is false. When it is true
			// they reach the external branch below.
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);

				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);

				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);

				return true;
			}

			if (!externalHandling) {
				// This asset URL loads normally and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}

				// about:blank: handle the last URL again, or reload it if it was not a special scheme
				if ("about:blank".equalsIgnoreCase(urlString)) {
					// Example: if lastUrl is "tel:123", the dial link is handled again. If it is
					// an https page, that page is reloaded instead of the blank page.
					Uri prevUri = Uri.parse(lastUrl);
					boolean customScheme = false;
					if (prevUri != null) {
						String prevScheme = prevUri.getScheme();
						customScheme = "mivorio".equals(prevScheme) ||
								"tel".equals(prevScheme) ||
								"mailto".equals(prevScheme) ||
								"geo".equals(prevScheme) ||
								"market".equals(prevScheme) ||
								"vnd.youtube".equals(prevScheme) ||
								"sms".equals(prevScheme) ||
								"smsto".equals(prevScheme);
					}

					if (customScheme) {
						handleUrl(view, prevUri);

						return true;
					}
					else {
						view.loadUrl(lastUrl);

						return true;
					}
				}

				// Ordinary URLs are recorded and then loaded by the WebView itself.
				lastUrl = urlString;
				return false;   // default handling.  The webView loads the url.
			}

			// External handling: web URLs load in the WebView, other URLs are handed to another app.
			String appUrl = null;
			Uri bestDataUri = null;
			try {

				// In external mode, web URIs still load in place. Any other URI is converted and
				// handed to another app.
				if (UriUtils.isWebUri(uri)) {
					lastUrl = urlString;
					return false;
				}

				bestDataUri = IntentFactory.toExternalUri(uri);
				appUrl = bestDataUri.toString();

				try {
					IntentHelper.openUrl(view.getContext(), appUrl);
				}
				catch (ActivityNotFoundException ex) {
					// A missing app still consumes the URL, and lastUrl is set to the converted
					// form.
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				lastUrl = appUrl;

				return true;
			}
			catch (Exception ex) {
			}

			// Reached only after an unexpected exception. The toast shows the web URI, the
			// converted URI or the raw URI, in that order of preference.
			if (UriUtils.isWebUri(uri)) {
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
						UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
			}
			else if (bestDataUri != null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(bestDataUri)),
						Toast.LENGTH_SHORT).show();
				lastUrl = appUrl;

				return true;
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
			}

			lastUrl = urlString;

			return true; // no further handling
		}

		private boolean launchIntent(String action, Uri targetUri, int startErrorStringResourceId)
		{
			// lastUrl is set before the launch. On failure the given message is shown unless its
			// id is 0, and false is returned, though the callers here ignore it.
			lastUrl = targetUri.toString();

			try {
				Intent intent = new Intent(action, targetUri);
				startActivity(intent);

				return true;
			}
			catch (Exception ex) {
				if (startErrorStringResourceId != 0) {
					Toast.makeText(getApplicationContext(), startErrorStringResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

	}
}
