/*
 * Hosts one WebView screen of the app and routes its navigation, downloads, geolocation prompts
 * and lifecycle events. onCreate configures the WebView, attaches ChromeClient and PageUrlClient,
 * and picks the first page from an intent extra, saved state or a string resource. PageUrlClient
 * decides per URL whether the WebView loads it or an outside app is launched, recording the last
 * handled URL in lastUrl so a later about:blank popup can replay it. ChromeClient parks a pending
 * geolocation callback and its origin in fields that onRequestPermissionsResult later completes
 * and clears. pageLoading links the page start and finish callbacks to the refresh menu item's
 * animation, even when the menu is created after loading began.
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

@SuppressWarnings( { "unused" })

public class Html53584 extends MivorioActivity {
	// Set only once the options menu is inflated, so the refresh animation helpers check it for
	// null before use.
	MenuItem refreshItem;
	WebView webView; 
	int savedMenuIndex = -1;
	private int defaultMenuIndex = -1;
	private boolean externalHandling = false;
	// True between onPageStarted and onPageFinished; read by onCreateOptionsMenu to start the
	// animation when the menu appears mid-load.
	private boolean pageLoading = false;
	// Starts false and gates both the WebView geolocation setting and every location prompt; while
	// false, ChromeClient denies each origin.
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	// Both location permissions are requested together, and a prompt is approved only if every one
	// is granted.
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	// Pending WebView geolocation answer, held across the asynchronous permission request;
	// non-null only while a request with code 1 is outstanding.
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	// Invokes a public no-argument WebView method by name, ignoring failures
	@SuppressWarnings("unchecked")
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds public methods only; a missing or failing method is swallowed,
				// so the call simply does nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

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
		return getString(R.string.Html53584_activity_title);
	}

	// Static, so every instance of this activity shares one helper.
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected final boolean shouldShowAds() {

		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	// Expanding the refresh item's action view is what shows the loading animation; onPageFinished
	// collapses it again.
	protected final void startRefreshAnimation() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	// WebView-specific

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53584_activity_title);

		// Must exist before onResume and onPause call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1); 
		webView.setWebChromeClient(new ChromeClient());
		// Applied only when the flag is set; otherwise the WebView setting is left as is.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageUrlClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Example: for package "a.b" the web database directory becomes /data/data/a.b/databases/.
		webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are Lollipop-level APIs, so they are set only
		// on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webSettings.setBuiltInZoomControls(zoomEnabled);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(zoomEnabled);
		webSettings.setLoadWithOverviewMode(zoomEnabled);
		webSettings.setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; the URL is handed to an app registered for its
		// MIME type.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);

				} catch(ActivityNotFoundException anfe) {
					// Falls back to a plain URL open when no app matches the URL plus MIME type
					// pair.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent i = getIntent();

		// The extra may be missing, in which case page becomes null and the null check below
		// treats it like an empty string.
		if (i != null) page = i.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");


		// A navigation extra takes precedence over saved state, so a new target page replaces the
		// restored history.
		if ((page != null) && ! page.equals("")) {
			String url = "file:///android_asset/" + "Html53584" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53584_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has begun loading, so the current pageLoading state
		// is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; only when there is none does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) webView.reload();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or arriving with no parked callback, go to the
		// superclass untouched.
		if ((requestCode != 1) || (locationCallback == null) || (locationOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			boolean allGranted = true;
			// An empty grant array counts as a denial, as does any single non-granted entry; e.g.
			// [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			// The third argument false means the WebView does not remember the decision, so the
			// origin is asked again next time.
			locationCallback.invoke(locationOrigin, allGranted, false);
			// Clearing both fields keeps a later code-1 result from answering an old prompt twice.
			locationCallback = null;
			locationOrigin = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		webView.saveState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	//region Private class - ChromeClient
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Both permissions already granted answers immediately; otherwise the callback is
			// parked until the permission flow ends.
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html53584.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html53584.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {

					// Stored before requesting so onRequestPermissionsResult or the dialog buttons
					// can answer the WebView later.
					locationCallback = callback;
					locationOrigin = origin;

					// Without a rationale to show, the system request goes out directly; otherwise
					// an explanation dialog asks first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53584.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html53584.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html53584.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value onRequestPermissionsResult
										// checks to find this flow.
										ActivityCompat.requestPermissions(Html53584.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling the dialog answers the WebView
										// with a denial instead of leaving the prompt pending.
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html53584.this);
						android.support.v7.app.AlertDialog alertDialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create();
						alertDialog.show();
					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
        }
	}//endregion

	//region Private class - PageUrlClient
	private final class PageUrlClient extends WebViewClient { 

		/**
		 * Last URL this client handled or launched; the about:blank branch of handleUrl reads it
		 * to redo a popup's target.
		 */
		String lastUrl = "";

		/**
		 * Returns whether an activity was started; errorId 0 suppresses the failure toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorId) {
			// Recorded before the launch so even a failed attempt can be replayed by a following
			// about:blank load.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorId != 0) Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * True means the WebView must not load the URL because it was handled or dropped; false
		 * lets the WebView load it. The branch order matters, as app URIs are checked before any
		 * scheme.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Reports true even when opening fails, since a toast is shown instead of loading the
			// URI in the WebView.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53584.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri),5432), R.string.dialer_not_available);
				return true;
			} else if (! externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri,5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				String finalUrl = null;
				Uri finalUri = null;
				try {
					if (UriUtils.isWebUri(uri)) { //Handle it locally
						lastUrl = url;
						return false;
					} else {
						finalUri = IntentFactory.toExternalUri(uri);
						finalUrl = finalUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), finalUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = finalUrl;
						return true;
					}
				} catch (Exception e) {
					// Failure handling still reports the URL as handled, so the WebView never
					// tries to load a URI that failed here.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (finalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = finalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) { //This could be a popup javascript window, check the last URL to see if it was an external protocol handler
				// If lastUrl is unparsable or has no scheme, customProtocol stays false and
				// lastUrl is simply reloaded.
				Uri lastUri = Uri.parse(lastUrl);
				boolean customProtocol = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// If the popup came from one of these schemes, the previous URI is sent
					// through handleUrl again to relaunch its app.
					customProtocol = "mivorio".equals(lastScheme) ||
									 "tel".equals(lastScheme) ||
									 "mailto".equals(lastScheme) ||
									 "geo".equals(lastScheme) ||
									 "market".equals(lastScheme) ||
									 "vnd.youtube".equals(lastScheme) ||
									 "sms".equals(lastScheme) ||
									 "smsto".equals(lastScheme);
				}
				if (customProtocol) {
					handleUrl(view, lastUri);
					return true;
				} else {
					// Otherwise the blank popup is replaced by reloading the previous page URL in
					// this WebView.
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			//No-op
		}

		@Override
		public void onPageFinished(WebView view, String url) { 
			// Ends the loading state and flushes cookies so they persist once the page is done.
			pageLoading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			// Drives the refresh animation; if the menu is not yet built, onCreateOptionsMenu
			// starts it later.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// Null or empty URLs are swallowed, and lastUrl takes that value.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload skips the empty check and sends the parsed URI straight
			// to handleUrl.
			return handleUrl(view, request.getUrl());
		}
	}//endregion
}
