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

public class Html53523 extends MivorioActivity {

	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshItem;

    /**
     * Return the names of all the non-handler activity classes.
     *
     * @return the names of all the non-handler activity classes.
     */
    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a string array resource, so the list can change without
        // editing code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the activity type.
     *
     * @return the activity type.
     */
    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    /**
     * Return the title of the activity.
     *
     * @return the title of the activity.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53523_activity_title);
    }

    /**
     * Indicates whether ads should be shown on this activity.
     *
     * @return {@code true} if ads should be shown and {@code false} to not show ads.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    /**
     * Perform actions needed to initialize the layout and variables.
     */
    @Override
    protected final void setContentLayout() {
        // Hook up layout resources.
		setContentView(R.layout.webview_main);
	}

    /**
     * Load all advertisements onto the current page.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.CONTENT);
    }

	/**
     * Disable the refresh menu item.
     */
	protected final void disableRefresh() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	int defaultIndex = -1;
	private int currentIndex = -1;
	private boolean externalLinks = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Used to store callback information pending approval by the user of access to the device location.
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Initialize the action bar.
		setActivityTitle(R.string.Html53523_activity_title);

		// Keep cookies in sync with persistent storage.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());

		if (geolocationEnabled) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// Enable Local Storage and Databases.
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" +getPackageName()+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies are configured only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is only set on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enable zooming.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Handle files that are downloaded from URLs.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads open in an app for the given MIME type first. The browser fallback
				// only runs when no activity matches.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Fall back to opening the URL in a browser.
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}
		});

		// pageUrl stays "" unless the intent names a non-empty page. In that case the page is
		// appended directly after the "Html53523" asset prefix.
		String pageUrl = "";
		Intent receivedIntent = getIntent();

		if(receivedIntent != null) {
			String page = receivedIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
			if(page != null && !page.equals("")) {
				pageUrl = "file:///android_asset/Html53523"+page;
			}
		}

		// A page passed in the intent takes precedence. Without one, saved WebView state is
		// restored, and only a fresh start loads the default content URL.
		if (pageUrl == null || pageUrl.equals("")) {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
                webView.loadUrl(getString(R.string.Html53523_webview_content));
		} else {
			webView.loadUrl(pageUrl);
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Methods are looked up by name at runtime, so a missing method or a failed call is silently
	 * skipped instead of throwing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method - ignore intentionally.
			} catch (IllegalAccessException e) {
				// Illegal access - ignore intentionally.
			} catch (InvocationTargetException e) {
				// Invocation target - ignore intentionally.
			}
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate restores the WebView state only when no page comes from the intent.
		webView.saveState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// Disable refresh on startup as the page is loaded.
		refreshItem = menu.findItem(R.id.refresh);
		// The page may already be loading before the menu exists. In that case the refresh item is
		// disabled as soon as it is created.
		if (pageLoading)
			disableRefresh();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in HtmlChromeClient. Any other code,
		// or a result with no pending callback, goes to the superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			// We were waiting for permission to access the location services.
			// See if all required permissions were given.
			boolean granted = true;

			// An empty grantResults array counts as a denial. This happens when the request is
			// interrupted, so the WebView callback still receives an answer.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}

			// Invoke the webview callback method.
			pendingCallback.invoke(pendingOrigin, granted, false);

			// Null out tracking items since callback is done now.
			pendingCallback = null;
			// Both fields are cleared so a later result with code 1 cannot invoke the same
			// callback twice.
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and only falls through to the activity once there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				result = true;
				break;

		}

		// Items not handled here are passed to the superclass.
		if(!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {

			// If geolocation is not enabled, don't allow.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If the app has geolocation permissions, allow.
			if (ContextCompat.checkSelfPermission(Html53523.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Html53523.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Store the callback so we can access it later.
			pendingCallback = callback;
			pendingOrigin = origin;

			// If the permissions were previously denied, display a rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html53523.this,
					Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html53523.this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html53523.this,
									locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Deny access to the location.
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Deny access to the location.
						pendingCallback.invoke(pendingOrigin, false, false);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(Html53523.this)
						.setMessage(message)
						.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
						.setNegativeButton(getString(android.R.string.no), dialogClickListener)
						.setOnCancelListener(dialogCancelListener);
				builder.create().show();
			} else {
				// Ask the system for the permissions.
				ActivityCompat.requestPermissions(Html53523.this, locationPermissions, 1);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is raised to twice the estimated size, so a database estimated at 5 MB
			// gets 10 MB. This gives headroom before the next quota request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	private final class HtmlWebViewClient extends WebViewClient {

		String lastUrl = "";

		private boolean launchActivityForUri(String intentAction, Uri uri, int noAppFoundMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				// A message ID of 0 means no toast is shown when no app handles the intent.
				if (noAppFoundMessageId != 0)
					Toast.makeText(getApplicationContext(), noAppFoundMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startIntentForUri(Uri uri, String defaultIfBlank) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, defaultIfBlank);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For null or empty links, don't attempt to process them.
			if (url == null || url.equals("")) {
				// A null or empty link is consumed. lastUrl records that value, which the
				// about:blank path later parses.
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		/**
		 * Every scheme-specific branch returns true, so the WebView never loads those links
		 * itself. Only the last two branches can return false and let the WebView navigate.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Internal links are handled by the app itself.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53523.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				uri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				launchActivityForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			// When externalLinks is true, sms and smsto links skip this branch and fall through to
			// the external browser path below.
			if(!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			if("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (externalLinks) {
				// Open all other URLs in an external browser (web, FTP or others).
				String navUrl = null;
				Uri httpUri = null;
				try {
					// Check for web and file URLs and just leave them be.
					if (UriUtils.isWebUri(uri)) {
						// Do not try to modify web and file URLs.
						lastUrl = url;
						return false;
					}

					httpUri = IntentFactory.toExternalUri(uri);
					navUrl = httpUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), navUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = navUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (httpUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = navUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else {
				// The root URL of a WebView, "file:///android_asset/webkit/", is loaded in the WebView.
				if ("file:///android_asset/webkit/".equals(url) == true)
					return false;
				// A non-web link can leave the WebView showing about:blank. lastUrl is used here
				// to either handle that link again or reload the previous page.
				if ("about:blank".equalsIgnoreCase(url)) {
					// If the last URL was a non-web link, handle that link again
					// instead of loading the blank page.
					Uri lastUri = Uri.parse(lastUrl);
					boolean ignoreUrl = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("mivorio".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								("sms".equals(lastScheme) || "smsto".equals(lastScheme)))
							ignoreUrl = true;
					}

					if (ignoreUrl) {
						// Handle the last link again.
						handleUrlOverride(view, lastUri);
						return true;
					} else {
						// Reload the last good page again. Essentially, cancel the navigation.
						view.loadUrl(lastUrl);
						return true;
					}
				} else {
					// Only URLs handed back to the WebView (returning false) update lastUrl on
					// this path. That keeps a page to return to after an about:blank.
					lastUrl = url;
					return false;
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;
			response = super.shouldInterceptRequest(view, url);
			return response;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Store page loading state so that the disable refresh visibility can be processed
			// if refresh menu item is created after the page is already loaded.
			pageLoading = false;

			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Cookies are flushed to storage after each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description,
				String failingUrl) {
			// Errors are ignored.
		}

		@Override
		public void onLoadResource(final WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Store page loading state so that the disable refresh visibility can be processed
			// if refresh menu item is created after the page is already loaded.
			pageLoading = true;
			disableRefresh();
		}
	}

}
