/*
 * Hosts a WebView activity that shows bundled HTML pages or configured content and sends non-web
 * links to other apps. onCreate configures the WebView and picks the start page from an intent
 * extra, then saved state, then a string resource. UrlWebViewClient checks each navigation against
 * a fixed order of scheme rules and keeps the last handled URL in currentUrl so it can replay it
 * when about:blank is loaded. ChromeEventClient answers geolocation prompts; when a runtime
 * permission request is needed, it parks the callback and origin in fields that
 * onRequestPermissionsResult later uses and clears. The pageLoading flag links the page callbacks
 * to menu creation so the refresh action view matches the load state.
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
import android.view.View;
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

public class Html53553 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and the result
	 * handler treats any permission that is not granted as a denial.
	 */
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};

	private static ActivityHelper helper = new ActivityHelper();
	
	int noIndex = -1;
	
	private int unusedIndex = -1;
	
	
	/**
	 * When true, URIs with no special handling and no web scheme are opened outside the app, and
	 * sms/smsto links skip their own branch and fall through to that external handling; it starts
	 * false.
	 */
	private boolean externalFallback = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still starts the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt answer; while
	 * false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch feeding built-in zoom, zoom support, overview mode and wide viewport together;
	 * on-screen zoom buttons stay hidden regardless.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Non-null only while a location permission request is outstanding; onRequestPermissionsResult
	 * invokes it and resets it and pendingGeoOrigin to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use is null-checked.
	 */
	MenuItem refreshItem;

	WebView webView;

	@Override
	public final String[] getActivityClasses() {
		String[] result =
			this.getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53553_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, (LinearLayout) contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Starts the refresh animation.
	 */
	protected final void startRefreshAnimation() {
		// Page callbacks can fire before the menu exists, so the animation is skipped until
		// refreshItem is set.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53553_activity_title);

		// Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeEventClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage lives under the app's own databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and per-WebView third-party cookie control exist only from Lollipop
		// onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its reported MIME type; if
		// none exists, IntentHelper.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
				  startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
				  IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			pageName = launchIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/Html53553" + pageName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53553_webview_content));
		}

		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, (LinearLayout) contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a load began before the menu was inflated, the animation starts here, because
		// onPageStarted found no item.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only with no history left does it reach the
		// activity's default handling.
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
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is silently ignored, and a null webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method m = WebView.class.getMethod(methodName, new Class[0]);
			m.invoke(webView, new Object[0]);
		} catch (NoSuchMethodException e1) {
		} catch (IllegalAccessException e2) {
		} catch (InvocationTargetException e3) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and then stops cookie syncing; onResume restarts both in the same
		// order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If the request was cancelled, then we assume the user denied
				// the request.
				boolean isAllowed = true;
				if (pendingGeoCallback == null || pendingGeoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							isAllowed = false;
							break;
						}
					}
				}
				else
				{
					isAllowed = false;
				}

				// The third argument false tells the WebView not to retain the decision, so the
				// origin is asked again next time.
				pendingGeoCallback.invoke(pendingGeoOrigin, isAllowed, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this state only when no page name extra
		// is present.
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

	private final class ChromeEventClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url,
			String databaseIdentifier,
			long quota,
			long estimatedDatabaseSize,
			long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example a 3 MB estimate yields a 6 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(
			final String origin,
			final GeolocationPermissions.Callback callback) {
			// Grants immediately only if both fine and coarse location are already held; otherwise
			// the request goes through the runtime permission flow.
			if (geolocationEnabled) {
				// Prompt the user for location permissions unless permission
				// has already been granted.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
					Html53553.this,
					Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(
						Html53553.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
					// Invoke the callback to immediately permit location access.
					callback.invoke(origin, true, false);
				} else {
					// Save a reference to the origin and callback, then make the
					// permission request. onRequestPermissionsResult() will
					// invoke the callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Html53553.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(
							Html53553.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show a rationale before requesting the permission.
						final String message =
							getString(R.string.location_permission_request);
						// Yes starts the permission request, whose answer arrives in
						// onRequestPermissionsResult; No denies through the parked callback
						// without requesting anything.
						DialogInterface.OnClickListener listener =
							new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog, int option) {
								switch (option) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Html53553.this,
										locationPermissions,
										1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(
										pendingGeoOrigin,
										false,
										false);
									break;
								}
							}
						};
						// Dismissing the dialog without a button, for example with Back, denies
						// access the same way as No.
						DialogInterface.OnCancelListener cancelListener =
							new DialogInterface.OnCancelListener() {
							public void onCancel(
								DialogInterface dialog) {
								pendingGeoCallback.invoke(
									pendingGeoOrigin,
									false,
									false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53553.this);
						builder
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, listener)
							.setNegativeButton(android.R.string.no, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						// No rationale is needed, so both permissions are requested directly with
						// request code 1.
						ActivityCompat.requestPermissions(
							Html53553.this,
							locationPermissions,
							1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * The last URL this client handled or handed off, replayed when about:blank is requested.
		 */
		String currentUrl = "";

		/**
		 * Records the URI, builds an intent for it from its scheme and starts it; any exception
		 * shows a toast and returns false.
		 */
		private boolean startUriIntent(Uri initialUri, String uriScheme) {
			currentUrl = initialUri.toString();
			try {
				Intent result = IntentHelper.createIntent(initialUri, uriScheme);
				startActivity(result);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Starts an intent with the given action; on failure it shows the error string only when
		 * error is non-zero, then returns false.
		 */
		private boolean startActionIntent(String action, Uri uri, int error) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (error != 0) {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
			return true;
		}

		/**
		 * Returns true when the WebView must not load the URI and false when it should. The checks
		 * run in a fixed order, app URIs first and then the schemes one by one, so the first
		 * matching rule decides. The tel, mailto, geo, market and vnd.youtube rules apply whatever
		 * externalFallback holds.
		 */
		private boolean shouldOverrideUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String originalUrl = uri.toString();

			// Check for special scheme behaviors first.
			if (UriUtils.isAppUri(uri)) {
				// The link is consumed even when no app opens it; the user only sees a failure
				// toast.
				if (!IntentHelper.openUri(Html53553.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			}

			// Check for tel: scheme behavior.
			if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI before being rebuilt; ACTION_DIAL opens
				// the dialer without placing a call.
				Uri telUri = IntentFactory.buildUri(
					UriUtils.toDialUri(uri), 5432);
				startActionIntent((Intent.ACTION_DIAL),
					telUri,
					R.string.dialer_not_available);
				return true;
			}

			if (!externalFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.buildUri(uri, 5432);
				startUriIntent(uri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				Uri mailtoUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW,
					mailtoUri,
					R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW,
					geoUri,
					R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				startActionIntent(Intent.ACTION_VIEW,
					marketUri,
					R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
				startActionIntent(Intent.ACTION_VIEW,
					youtubeUri,
					R.string.no_app_found_to_open_url);
				return true;
			}

			// Every URL that is not a web or file URL is handed to another app and never loaded here;
			// web and file URLs return false so the WebView loads them.
			if (externalFallback) {
				// Externally handle anything that is not a case of
				// special handling above.
				Uri externalUri = null;
				// In fallback mode web URIs still load in the WebView. Other URIs are converted to
				// an external form and opened, and a missing app only shows a toast.
				try {
					if (UriUtils.isWebUri(uri)) {
						// Just handle it the usual way.
						currentUrl = originalUrl;
						return false;
					} else {
						// Build the URL to open externally.
						externalUri = IntentFactory.toExternalUri(uri);
						originalUrl = externalUri.toString();
					}

					// Try to open up the external URL.
					try {
						IntentHelper.openUrl(view.getContext(), originalUrl);
					} catch (ActivityNotFoundException activityNotFound) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = originalUrl;
					return true;
				} catch (Exception ex) {
					// Any exception still ends with the navigation consumed: web URIs show a
					// formatted toast and reach the return below, and a converted URI reports its
					// external form.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						currentUrl = originalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}

				currentUrl = originalUrl;
				return true;
			}

			// If we've reached here it means we're in some combination of
			// WebView navigation and about:blank navigation.
			if ("file:///android_asset/webkit/".equals(originalUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(originalUrl)) {
				// about:blank replays currentUrl. If that URL has a special scheme, it runs back
				// through these rules once, which cannot recurse again because its scheme is not
				// about:blank; otherwise the WebView reloads it.
				boolean specialUri = false;
				uri = Uri.parse(currentUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					specialUri =
						"mivorio".equals(scheme) ||
						"tel".equals(scheme) ||
						"mailto".equals(scheme) ||
						"geo".equals(scheme) ||
						"market".equals(scheme) ||
						"vnd.youtube".equals(scheme) ||
						"sms".equals(scheme) ||
						"smsto".equals(scheme);
				}

				if (specialUri) {
					shouldOverrideUri(view, uri);
					return true;
				}

				view.loadUrl(currentUrl);
				return true;
			} else {
				// Any other URL is recorded and left to the WebView to load.
				currentUrl = originalUrl;
				return false;
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing loads, and it is stored as currentUrl.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}
			return shouldOverrideUri(view, Uri.parse(url));
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state, stops the refresh animation and flushes cookies to storage
			// once the page is done.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Load errors are ignored.
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(
			WebView view,
			WebResourceRequest request) {
			// The request-based overload from API 24 uses the same routing as the string overload,
			// so both entry points behave alike.
			Uri uri = request.getUrl();
			return shouldOverrideUri(view, uri);
		}
	}
}
