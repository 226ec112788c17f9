/*
 * Shows bundled HTML content in a WebView inside an activity with ads, a refresh menu item and
 * back-key history navigation. onCreate configures the WebView and installs two clients: a view
 * client that routes link clicks, and a chrome client that answers database quota and geolocation
 * prompts. It then picks the page to load. The view client decides for each URI whether the
 * WebView loads it or an outside app opens it, and remembers the last URI it handled so an
 * about:blank navigation can replay it. Page start and finish toggle the loading flag and the
 * refresh item, while the lifecycle methods pause, resume and save the WebView along with cookie
 * syncing.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

public class Html53541 extends MivorioActivity {
	MenuItem refreshItem;
	WebView webView;
	int pendingIndex = -1;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches to resume a parked geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private int lastIndex = -1;
	/**
	 * Switches handleUrlLoading between routing sms links itself and sending every non-web URI to
	 * an outside app through a wrapped URI.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set while a page loads, so onCreateOptionsMenu can restore the refresh item's expanded state
	 * if the menu is built mid-load.
	 */
	private boolean loading = false;
    /**
     * When false, every geolocation prompt from a page is denied without asking the user, and
     * onCreate leaves the WebView geolocation setting untouched.
     */
    private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
    /**
     * Held between a permission request and its result; set together with pendingOrigin and
     * cleared together once the result is delivered.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

	private static ActivityHelper appHelper = new ActivityHelper();

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// Lookup and invocation failures are all swallowed, including exceptions thrown by
				// the method itself, which arrive wrapped in InvocationTargetException.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(this.webView);
			}
			catch (NoSuchMethodException ignored) {
			}
			catch (IllegalAccessException ignored) {
			}
			catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	public String[] getActivityClasses() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html53541_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; the null check covers a page
	 * that starts before the options menu exists.
	 */
	protected void updateRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53541_activity_title);

		// createInstance has to run before the CookieSyncManager.getInstance calls in onPause,
		// onResume and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package p gives "/data/data/p/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and the third-party cookie setting exist only from Lollipop, hence
		// the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to whatever app can view the URL with its MIME type; if none
		// matches, IntentHelper.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ignored)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Page choice runs in priority order: the intent extra, then saved WebView state, then the
		// default URL string resource.
		String targetUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			targetUrl = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		if (targetUrl != null && !targetUrl.equals("")) {
			String address = "file:///android_asset/Html53541" + targetUrl;
			webView.loadUrl(address);
		}
        else if (savedInstanceState != null) {
            // Restores the history and page written by saveState in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
		else {
			String url = getString(R.string.Html53541_webview_content);
			webView.loadUrl(url);
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu may be built after a page has started loading, so the expanded state is
		// reapplied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with no history left does the key reach the
		// activity and close it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (this.webView != null) {
					this.webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a parked callback is handled here; other results go to the
		// superclass.
		if (requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
			// An empty result array, as when the request is interrupted, counts as a denial;
			// [GRANTED, DENIED] also gives false.
			boolean allGranted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			// The third argument false means the WebView does not remember the decision, so the
			// origin is asked again next time.
			this.pendingCallback.invoke(this.pendingOrigin, allGranted, false);
			this.pendingCallback = null;
			this.pendingOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

        invokeWebViewMethod("onResume");

		// Restarts the cookie syncing that onPause stopped.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate so the page survives recreation.
        this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Return value convention throughout: true keeps the WebView from loading the URL, false lets
	 * it load the URL itself.
	 */
	private final class HtmlViewClient extends WebViewClient {
		/**
		 * The most recent URI this client handled or passed through; the about:blank branch reads
		 * it to replay that navigation.
		 */
		String lastUrl = "";

		/**
		 * Any exception from building or starting the intent is caught, shows the given message
		 * unless it is 0, and returns false.
		 */
		private boolean launchActionIntent(String action, Uri uri, int nullMessage) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e) {
				if (nullMessage != 0) {
					Toast.makeText(getApplicationContext(), nullMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Same as launchActionIntent but builds the intent through IntentHelper.createIntent and
		 * always shows the generic no-app message on failure.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Checks run in a fixed order and the first match wins: app URIs, tel, sms, mailto, geo,
		 * market, vnd.youtube, the external-handler branch, the asset page, about:blank, then
		 * everything else.
		 */
		private boolean handleUrlLoading(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App URIs are opened through IntentHelper; the WebView never loads them, whether
			// opening succeeds or not.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53541.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// tel links are converted for the dialer and opened with ACTION_DIAL, which shows
				// the number without placing the call.
				Uri dialUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				launchActionIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}

			// sms and smsto are routed here only when useExternalHandler is false; otherwise they
			// fall into the wrapped-URI branch below.
			if (!useExternalHandler) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
					return true;
				}
			}

			// mailto, geo, market and vnd.youtube each pass the URI through IntentFactory.buildUri
			// with a fixed number and open it with ACTION_VIEW, each with its own failure message.
			if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web and file URIs stay in the WebView by returning false. Every other URI is wrapped and
			// handed to an outside app. Once this branch is entered it always returns, so the
			// checks below it apply only when useExternalHandler is false.
			if (useExternalHandler) {
				Uri localWrappedUri = null;
				String wrappedUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					localWrappedUri = IntentFactory.toExternalUri(uri);
					wrappedUrl = localWrappedUri.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), wrappedUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = wrappedUrl;
					return true;
				}
				catch (Exception e) {
					// The failure message names the most specific URI it has: the formatted
					// original for web URIs, the wrapped URI if one was built, otherwise the
					// original.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (localWrappedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(localWrappedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = wrappedUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}

			// Only this exact asset URL is let through untouched, without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// about:blank is never loaded; the last recorded URI is handled again instead, either
			// dispatched by scheme or reloaded into the WebView.
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					// These schemes are the ones handled by app-opening branches above, so
					// replaying them goes back through handleUrlLoading instead of loadUrl.
					boolean handleUri = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
					if (handleUri) {
						handleUrlLoading(webView, lastUri);
						return true;
					}
				}
				webView.loadUrl(lastUrl);
				return true;
			}
			// Any remaining URI is recorded and loaded by the WebView itself.
			lastUrl = url;
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);
			return response;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// The API 24 overload; both overloads funnel into handleUrlLoading.
			Uri uri = request.getUrl();
			return handleUrlLoading(webView, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if ((url == null) || url.equals("")) {
				this.lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(webView, uri);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading and shows the refresh indicator.
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears loading, collapses the refresh indicator and flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 1,000,000-byte estimate gets a 2,000,000-byte
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either permission is missing, the request path runs; only when both are
				// already granted is the origin allowed at once.
				if ((ContextCompat.checkSelfPermission(Html53541.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
						(ContextCompat.checkSelfPermission(Html53541.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

					// Parked so onRequestPermissionsResult or the dialog listeners can answer the
					// page later.
					pendingCallback = callback;
					pendingOrigin = origin;

					// Permission is not granted
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53541.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html53541.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(Html53541.this, locationPermissions, 1);
					} else {
						// A rationale is due for at least one permission, so the user sees a
						// yes/no dialog before the system request.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for permission
										ActivityCompat.requestPermissions(Html53541.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing no denies the origin without asking the system.
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog, for example with back, also denies the
								// origin.
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53541.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.yes, dialogOnClickListener)
								.setNegativeButton(android.R.string.no, dialogOnClickListener)
								.setOnCancelListener(dialogCancelListener)
								.create()
								.show();
						}
					} else {
					// Permission has already been granted
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is off for this activity, so the page is refused without asking the
				// user.
				callback.invoke(origin, false, false);
			}
		}
	}
}
