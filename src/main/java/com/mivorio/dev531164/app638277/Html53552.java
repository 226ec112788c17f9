/*
 * Shows bundled HTML content in a WebView and sends links the page should not load itself to other
 * apps through intents. onCreate configures the WebView, installs HtmlViewClient and
 * HtmlChromeClient, and loads a start page chosen from an intent extra, saved state or a string
 * resource. HtmlViewClient sends each navigation through handleUrl and records the last handled
 * URL in lastUrl so that an about:blank navigation can replay it. HtmlChromeClient answers
 * geolocation prompts, parking the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until a dialog or onRequestPermissionsResult answers it. The loading flag and refreshItem keep
 * the refresh item's action view expanded while a page loads, and the pause and resume callbacks
 * forward to the WebView and to cookie syncing.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html53552 extends MivorioActivity
{
	private static ActivityHelper adHelper = new ActivityHelper();

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html53552_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Asks the static helper, shared by every instance of this activity, with this activity
		// and the fixed key "none".
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Finds a public no-argument WebView method by name through reflection and calls it on
	 * webView. Nothing happens when webView is null, and a missing, inaccessible or throwing
	 * method is silently ignored. onPause and onResume use it to forward their lifecycle calls by
	 * name.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;

	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load opens already expanded.
	 */
	private boolean loading = false;

	/**
	 * Expands the refresh item's action view; onPageFinished collapses it again.
	 */
	protected final void updateRefreshMenu()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class HtmlViewClient extends WebViewClient
	{
		/**
		 * Holds the last URL handled or handed to another app; it starts empty and is read back by
		 * the about:blank branch of handleUrl.
		 */
		String lastUrl = "";

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			updateRefreshMenu();
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies gathered during the page load through the sync manager created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24 and later call this overload with a request object; both overloads return
		 * whatever handleUrl decides.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// A null or empty URL is stored in lastUrl and true is returned, so the WebView loads
			// nothing.
			if ((urlString != null) && !urlString.equals("")) {
				return handleUrl(view, Uri.parse(urlString));
			}
			lastUrl = urlString;
			return true;
		}

		/**
		 * Records the URI in lastUrl before trying, then starts an activity for the action and
		 * URI. Any exception becomes false, with a toast only when a nonzero message resource is
		 * given.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResourceId)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent, but IntentHelper builds the intent from the URI and its scheme, and
		 * any failure shows the generic no-app message.
		 */
		private boolean openIntentUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the activity has consumed the URL, by handing it off or blocking it,
		 * and false to let the WebView load it. Branches run in a fixed order, so a URI is routed
		 * by the first test it matches.
		 */
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private boolean handleUrl(WebView view, Uri uri)
		{
			// Scheme checks run in order and each returns early; app URIs are handled first.
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53552.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// The result of launchIntent is ignored: true is returned even when no dialer
				// exists, so the WebView never tries to load a tel link.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// sms and smsto are routed here only while externalSchemeHandling is off; otherwise
			// they reach the external branch below.
			if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Web URIs still load in the WebView; any other URI is converted and opened
			// externally. A missing app only shows a toast and still consumes the URL, while any
			// other exception drops to the fallback below.
			if (externalSchemeHandling) {
				String intentUriString = null;
				Uri intentUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					else {
						intentUri = IntentFactory.toExternalUri(uri);
						intentUriString = intentUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), intentUriString);
						}
						catch (ActivityNotFoundException ignored) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUriString;
						return true;
					}
				}
				catch (Exception ignored) {
				}

				// The fallback toast picks its text by case: a formatted display string for web
				// URIs, the converted URI if conversion succeeded, else the original. For example,
				// if toExternalUri throws, intentUri stays null, the original URI is shown and
				// lastUrl becomes urlString.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else {
					if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUriString;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = urlString;
				return true;
			}

			// Only this exact asset directory URL, with its trailing slash, is passed straight to
			// the WebView.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				// Let the WebView load it
				return false;
			}

			// If lastUrl has one of the listed external-app schemes, it is routed through
			// handleUrl again and its result is ignored; otherwise lastUrl is reloaded in the
			// WebView. Either way the about:blank page itself is never shown. For example, a
			// lastUrl of an https page reloads that page.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Re-dispatch the last URL if it was one handed to an external app
				Uri lastUri = Uri.parse(lastUrl);
				String lastScheme = (lastUri != null) ? lastUri.getScheme() : null;
				boolean launchExternalApp = (lastUri != null) && ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
					|| "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
					|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				if (launchExternalApp) {
					handleUrl(view, lastUri);
					return true;
				}
				else {
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// Any other URL is remembered and left to the WebView.
			lastUrl = urlString;

			// By default we let WebView handle the URL and load it
			return false;
		}
	}

	private final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grant twice the estimated size
			long newQuota = estimatedSize * 2;

			// The new quota is twice the estimate, ignoring the current quota and total usage; an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(newQuota);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled) {
				// The denial is not retained, so the next request from the page prompts again.
				callback.invoke(origin, false, false);
				return;
			}

			if ((ContextCompat.checkSelfPermission(Html53552.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(Html53552.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				// Permission has already been granted
				callback.invoke(origin, true, false);
				return;
			}

			// Only one request is held at a time; a second prompt before an answer overwrites the
			// stored callback and origin.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Callback will be invoked when permission is granted or denied.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html53552.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
				ActivityCompat.shouldShowRequestPermissionRationale(Html53552.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Yes starts the system permission request; No, like cancelling the
						// dialog, denies the stored origin straight away.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html53552.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Html53552.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, listener)
					.setNegativeButton(android.R.string.no, listener)
					.setOnCancelListener(onCancelListener)
					.create()
					.show();
			}
			else {
				// Permission denied, but no need to justify our request
				// Request the permission, the result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(Html53552.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * When set, handleUrl sends every non-web URI it doesn't match earlier through the
	 * external-app branch.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the permission prompt in
	 * HtmlChromeClient.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	@SuppressWarnings("FieldCanBeLocal")
	private int unusedIndex = -1;
	int pendingIndex = -1;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53552_activity_title);

		// For cookies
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
		// The path is built from the package name, so an app package com.example would use
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings exist only from Lollipop on, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden,
		// and pages lay out at full width scaled to fit.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that views the URL with its MIME type; if none exists,
		// the URL is handed to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ignored) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPageUrl = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}

		if ((navigationPageUrl != null) && !navigationPageUrl.equals("")) {
			String webViewUrl = "file:///android_asset/Html53552" + navigationPageUrl;
			webView.loadUrl(webViewUrl);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html53552_webview_content));
			}
		}

		// Loads the content ad into the same layout slot that loadAds fills.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is built, so the expanded state is applied
		// right away.
		if (loading) {
			updateRefreshMenu();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handles the back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and falls back to the default handling only when
		// there is no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			// The refresh item counts as handled even when webView is null.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The WebView's pause is forwarded by name and cookie syncing stops; onResume undoes both
		// in the same order.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Handles the results from location permission prompt
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 matches the location requests made by HtmlChromeClient and its dialog.
		if (requestCode == 1) {
			if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
				boolean allowed = false;
				// Access is allowed only if results exist and every one is granted: {GRANTED,
				// DENIED} gives false, and an empty array, as from an interrupted request, also
				// denies.
				if (grantResults.length > 0) {
					allowed = true;
					// Check if any of our results are not successful
					for (int r : grantResults) {
						if (r != PackageManager.PERMISSION_GRANTED) {
							allowed = false;
							break;
						}
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
				// Clearing the stored callback and origin lets a later result with code 1 fall
				// through to super instead of answering twice.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		// The WebView history is written into the same bundle that onCreate restores when no
		// navigation extra is given.
		webView.saveState(savedState);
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
