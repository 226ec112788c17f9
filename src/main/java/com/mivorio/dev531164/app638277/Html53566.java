/*
 * Shows an HTML page in a WebView inside the app's activity base class and decides where each link
 * goes. Phone, SMS, mail, map, store, video and app links become intents for other apps, and
 * ordinary web links load in place. The chrome client answers page geolocation prompts, asking for
 * runtime location permission when needed and keeping the WebView callback in two fields until
 * onRequestPermissionsResult resolves it. onCreate configures the WebView and picks the start page
 * from an intent extra, saved state or a string resource. Lifecycle methods pause and resume the
 * WebView and cookie syncing, and the refresh menu item's action view follows page loading.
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
import java.lang.reflect.Method;

public class Html53566 extends MivorioActivity {

	/**
	 * Shared by all instances; shouldShowAds asks it whether ads are enabled for this activity.
	 */
	private static ActivityHelper appGate = new ActivityHelper();
	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set in onCreate; some methods null-check it, while others assume onCreate has already run.
	 */
	WebView webView;
	/**
	 * Set when the options menu is inflated and null before that, so the page-load callbacks check
	 * it.
	 */
	MenuItem refreshMenuItem;
	int lastErrorCode = android.webkit.WebViewClient.ERROR_UNKNOWN;
	private int savedIndex = -1;
	/**
	 * While false, sms/smsto links open as external intents and the branch for other non-web
	 * schemes in handleUrlOverride is skipped.
	 */
	private boolean inAppLinks = false;
	/**
	 * Lets onCreateOptionsMenu put the refresh item in its loading state if a page started before
	 * the menu existed.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between a permission request and its result; onRequestPermissionsResult invokes it
	 * once, then clears it and the origin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53566_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return appGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void clearRefreshState() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Grants storage quota growth and decides page geolocation requests.
	 */
	private final class ArchiveChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Fine and coarse must both be granted; if either is missing, the permission
				// request path is taken.
				boolean hasLocPermissions = ContextCompat.checkSelfPermission(Html53566.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html53566.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				if (!hasLocPermissions) {
					// Stored so the asynchronous permission result, or the dialog below, can
					// answer the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html53566.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html53566.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					// With no rationale to show, the system prompt appears directly; otherwise a
					// yes/no dialog explains first.
					if (!showRationale) {
						ActivityCompat.requestPermissions(Html53566.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dIntf, int which) {
								switch (which) {
									// The same listener is attached to both buttons.
									case DialogInterface.BUTTON_POSITIVE:
										// Yes leads to the system prompt, whose answer arrives in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html53566.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without pressing a button denies the page, the
						// same as pressing No.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53566.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
					}
				} else {
					// allow location to be determined
					callback.invoke(origin, true, false);
				}
			} else {
				// will cause location to be denied
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it or another app handles it,
	 * remembering the last handled URL in lastUrl so about:blank can return to it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";
		/**
		 * Builds the intent through IntentHelper, passing the caller's scheme as the fallback
		 * argument; any exception, including no matching activity, shows a toast and returns
		 * false.
		 */
		private boolean openExternalIntent(Uri uri, String fallbackUrl) {
			lastUrl = uri.toString();
			Intent intent = null;
			try {
				intent = IntentHelper.createIntent(uri, fallbackUrl);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * Any failure to start the activity shows the toast unless errMsgResId is 0, and returns
		 * false; callers still report the link as consumed.
		 */
		private boolean startIntentWithToast(String action, Uri data, int errMsgResId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errMsgResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		/**
		 * Returns true when the link is consumed here and false to let the WebView load it itself.
		 * Branches are tested in order, so a tel: link is dialed even when inAppLinks is true.
		 */
		private boolean handleUrlOverride(WebView wv, Uri uri) {
			String scheme = uri.getScheme();
			String urlS = uri.toString();
			// App links are always handed to the app, never loaded in this WebView; a failure
			// only shows a toast and still returns true.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53566.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				startIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!inAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (inAppLinks) {
				String fallbackDownloadUrl = null;
				Uri fallbackUrl = null;
				openFallback:
				{
					try {
						// Web URIs are passed back to the WebView instead of being turned into
						// a download.
						if (UriUtils.isWebUri(uri)) {
							// don't attempt to download web URIs
							lastUrl = urlS;
							return false;
						}
						fallbackUrl = IntentFactory.toExternalUri(uri);
						fallbackDownloadUrl = fallbackUrl.toString();
					} catch (Exception e) {
						// A conversion failure skips the open attempt and falls through to the
						// messages below with fallbackUrl still null.
						break openFallback;
					}
					try {
						// A missing handler app only shows a toast and the link still counts as
						// consumed; any other exception falls through to the messages below.
						try {
							IntentHelper.openUrl(wv.getContext(), fallbackDownloadUrl);
						} catch (android.content.ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = fallbackDownloadUrl;
						return true;
					} catch (Exception e) {}
				}
				// their OS might not understand the link, tell the user
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					// If conversion succeeded, the message names the converted URI and lastUrl
					// records it; otherwise the original URI is named.
					if (fallbackUrl != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUrl)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackDownloadUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlS;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlS)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlS)) {
				// go back to the last handled URL
				Uri urlParse = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (urlParse != null) {
					String lastScheme = urlParse.getScheme();
					// Schemes listed here, along with mivorio, are not loaded again; they go back
					// through this method so the matching intent is re-sent.
					handleLastUrl = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}
				// Re-dispatches the remembered link through the scheme branches above, so after a
				// tel: link the dialer opens again instead of a blank page loading.
				if (handleLastUrl) {
					handleUrlOverride(wv, urlParse);
					return true;
				}
				// Any other remembered URL is reloaded directly, and the blank page itself is
				// never shown.
				wv.loadUrl(lastUrl);
				return true;
			} else {
				// Ordinary links are remembered and left to the WebView.
				lastUrl = urlS;
				return false;
			}
		}

		/**
		 * Handle all link openings that may use special intents.
		 */
		public final boolean shouldOverrideUrlLoading(WebView wv, String url) {
			// Null or empty URLs are swallowed, so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(wv, Uri.parse(url));
		}

		/**
		 * Overload for newer platforms; both overloads share handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
			return handleUrlOverride(wv, request.getUrl());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public final void onPageStarted(WebView wv, String url, Bitmap favicon) {
			pageLoading = true;
			clearRefreshState();
		}
		public final void onLoadResource(WebView view, String url) {
		}
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		/**
		 * Collapses the refresh item and syncs cookies to storage once the page is done.
		 */
		public final void onPageFinished(WebView wv, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Handles only request code 1 while a geolocation callback is pending; every other result goes
	 * to the base class.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// location permissions check
			boolean allowed = false;
			// An empty result array counts as denied; otherwise every entry must be granted, so
			// fine granted with coarse denied gives false.
			if (grantResults.length > 0) {
				// make sure none were failed, then allow
				allowed = true;
				for (int check : grantResults) {
					if (check != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			// The final false tells the WebView not to retain the decision, so the page is asked
			// again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a lookup or invocation
	 * failure is ignored, so the call is simply skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected void onStop() {
		super.onStop();
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * If a page began loading before the menu was inflated, the refresh item is put in its loading
	 * state now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			clearRefreshState();
		}
		return super.onCreateOptionsMenu(menu);
	}
	protected void onStart() {
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53566_activity_title);
		// The cookie sync manager must exist before onResume, onPause and onPageFinished fetch it
		// with getInstance.
		CookieSyncManager.createInstance(Html53566.this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Apps targeting Lollipop and above will block mixed content if this is not used
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieMan = CookieManager.getInstance();
			cookieMan.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to an app that can view the URL with the server's MIME type; if
		// none exists, IntentHelper opens the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// Use Intent Helper
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		// Start page priority: the intent extra first, then saved WebView state, then the URL in a
		// string resource.
		String activityPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			activityPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		if (activityPage != null && !activityPage.equals("")) {
			// load page activityPage
			webView.loadUrl("file:///android_asset/Html53566" + activityPage);
		} else if (savedInstanceState != null) {
			// orientation change or app resume,
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53566_webview_content));
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	protected void onResume() {
		super.onResume();
		// Resumes the WebView through reflection and restarts cookie syncing, mirroring onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// onCreate restores the WebView's history when no page extra is present.
		webView.saveState(bundle);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only on the first page does the activity
		// handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void onBackPressed() {
		super.onBackPressed();
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Reloads the current page; the item counts as handled even when webView is null.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
