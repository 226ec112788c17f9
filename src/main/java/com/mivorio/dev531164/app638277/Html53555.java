/*
 * Hosts a WebView that shows bundled HTML pages, sends links with special schemes to other apps,
 * answers page geolocation prompts and hands downloads to other apps. onCreate configures the
 * WebView, attaches ChromeClient and PageClient, and picks the start page from an intent extra,
 * saved state or a string resource. PageClient routes every navigation through handleUrlLoading
 * and records lastUrl so an about:blank navigation can replay it. onPageStarted and onPageFinished
 * toggle the loading flag, which drives the refresh menu item's action view. Geolocation prompts
 * park their callback and origin in fields until the permission result arrives under request code
 * 1.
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

public class Html53555 extends MivorioActivity {

	/**
	 * Shared across instances; read only by shouldShowAds, which passes the key "none".
	 */
	private static MivorioActivity.ActivityHelper licenseChecker = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int previousIndex = -1;
	
	/**
	 * While false, sms and smsto links go to launchUriIntent. Non-web links with other unmatched
	 * schemes then fall to the plain WebView branches instead of the external-app branch.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the indicator.
	 */
	private boolean loading = false;
		
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Html53555_activity_title);
	}
	@Override
	protected final boolean shouldShowAds() {
		return licenseChecker.isEnabled(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.webview_main);
	}
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem. A page that starts before the
	 * menu exists gets its indicator later, from onCreateOptionsMenu.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem == null) {
			return;
		}
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	/**
	 * While false, onCreate leaves geolocation off in the settings and ChromeClient denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denies at once with remember set to false, so the page may prompt again later.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// Both fine and coarse location must already be granted to allow without asking.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53555.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.content.ContextCompat.checkSelfPermission(Html53555.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				//We're clear to go
				callback.invoke(origin, true, false);
				return;
			} else {
				// The callback and origin wait here until a dialog button, a cancel or
				// onRequestPermissionsResult answers them. A second prompt before then overwrites
				// the first.
				locationCallback = callback;
				locationOrigin = origin;
				// The rationale is shown only when the system reports that an explanation is due
				// for either permission.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html53555.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
					ActivityCompat.shouldShowRequestPermissionRationale(Html53555.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					//Explain why location access is needed before asking again
					final String rationaleMessage = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The positive button asks the system again and the negative button
							// denies. Any other button value leaves the prompt unanswered.
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								locationCallback.invoke(locationOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is the value onRequestPermissionsResult matches
								// on.
								ActivityCompat.requestPermissions(Html53555.this, locationPermissions, 1);
								break;
							}
						}
					};
					// Dismissing the dialog without a button also denies, so the page still
					// receives an answer.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog) {
							locationCallback.invoke(locationOrigin, false, false);
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Html53555.this)
						.setMessage(rationaleMessage)
						.setPositiveButton(android.R.string.yes, listener)
						.setNegativeButton(android.R.string.no, listener)
						.setOnCancelListener(cancelListener)
						.create().show();
				} else {
					ActivityCompat.requestPermissions(Html53555.this, locationPermissions, 1);
				}
			}
		}
		
	}
	
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	private final class PageClient extends WebViewClient
	{
		/**
		 * Last URL handled or handed off. The about:blank branch uses it to replay the previous
		 * target.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI before trying, so lastUrl is updated even when no activity can take the
		 * intent. On any exception it shows failedMessage unless that is 0, then returns false.
		 * Callers ignore the result and consume the navigation anyway.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int failedMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (failedMessage != 0) {
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it.
		 * Branch order matters: tel, mailto, geo, market and vnd.youtube are matched before the
		 * externalHandling branch, so they go to their own apps in either mode. For example, a
		 * mailto:x@y link takes the mailto branch, fires ACTION_VIEW and returns true.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlValue = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				// A failed app URI is still consumed and recorded, so the WebView never tries to
				// load it.
				if (!IntentHelper.openUri(Html53555.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the extracted number is passed on to build the dial URI, not the whole tel
				// URI.
				String number = UriUtils.getPhoneNumber(uri);
				Uri formattedUri = IntentFactory.buildUri(number, 5432);
				launchIntent(Intent.ACTION_DIAL, formattedUri, R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri formattedUri = IntentFactory.buildUri(uri, 5432);
				launchUriIntent(formattedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri formattedUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, formattedUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri formattedUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, formattedUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri formattedUri = IntentFactory.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, formattedUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri formattedUri = IntentFactory.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, formattedUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				String redirectValue = null;
				Uri redirectUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlValue;
						return false;
					}
					
					redirectUri = IntentFactory.toExternalUri(uri);
					redirectValue = redirectUri.toString();
					try {
						// A missing handler only shows a toast; the link still counts as consumed
						// and the redirect is recorded.
						IntentHelper.openUrl(view.getContext(), redirectValue);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = redirectValue;
					return true;
				} catch (Exception ex) {
					//Fall through to the failure message below
				} 
				
				// Reached only when the try block throws. If a redirect URI was already built, the
				// toast names it and it becomes lastUrl. Otherwise the toast names the original
				// URI.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (redirectUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
					lastUrl = redirectValue;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();						
				}
				lastUrl = urlValue;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlValue)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlValue)) {
				//Check if the last URL is a "special" URL
				Uri specialUri = Uri.parse(lastUrl);
				boolean handleSpecial = (specialUri != null) &&
					("mivorio".equals(specialUri.getScheme()) ||
						"tel".equals(specialUri.getScheme()) ||
						"mailto".equals(specialUri.getScheme()) ||
						"geo".equals(specialUri.getScheme()) ||
						"market".equals(specialUri.getScheme()) ||
						"vnd.youtube".equals(specialUri.getScheme()) ||
						"sms".equals(specialUri.getScheme()) ||
						"smsto".equals(specialUri.getScheme()));
				if (handleSpecial) {
					handleUrlLoading(view, specialUri);
					return true;
				}
				
				view.loadUrl(lastUrl);
				return true;
			} else {
				// Ordinary URLs are recorded and left for the WebView to load.
				lastUrl = urlValue;
				return false;
			}
		}

		/**
		 * Works like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
		 * failure always shows the same toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Used on API 24 and up, where the request object carries the URL. Older releases call the
		 * String overload below, and both paths end in handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        Uri uri = request.getUrl();
	        return handleUrlLoading(view, uri);
	    }
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlValue) {
			// A null or empty URL is consumed outright and stored as lastUrl as given.
			if (urlValue == null || urlValue.equals("")) {
				lastUrl = urlValue;
				return true;
			}
			Uri uri = Uri.parse(urlValue);
			return handleUrlLoading(view, uri);
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Html53555.this.loading = true;
			startLoadingIndicator();
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Collapsing the action view ends the indicator started in onPageStarted. The sync
			// then flushes the page's cookies to storage.
			Html53555.this.loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection. It is a no-op while
	 * webView is null, and a missing method or an invocation failure is ignored.
	 */
	private void callWebViewMethod(String name)
	{
	    if (webView != null) {
	        try {
	            Method method = WebView.class.getMethod(name);
	            method.invoke(webView);
	        } catch (NoSuchMethodException e) {
	            // No such method.
	        } catch (IllegalAccessException e) {
	            // Reflection error.
	        } catch (InvocationTargetException e) {            
	            // Internal WebView error.
	        }
	    }
	}
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53555_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl below, so the first page's events already
		// reach them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    // Mixed-content mode and third-party cookies exist only from Lollipop on.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    webView.getSettings().setDatabaseEnabled(true);
	    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);
	    webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//Only valid for API levels > 7
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    // Hides the on-screen zoom buttons while pinch zoom stays governed by zoomEnabled.
	    webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//Handle downloads
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Asks for an app that views the URL as the given MIME type. If none exists, the
				// URL is passed to IntentHelper.openUrl instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String hint = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			hint = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		if (hint != null && !hint.equals("")) {
			String url = "file:///android_asset/Html53555" + hint;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(this.getString(R.string.Html53555_webview_content));
		}
		
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Stores the item so page events can drive it. If a page is already loading, the indicator
		// starts now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only when none is left does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the current page and reports the item as handled. Other items go to the
		// superclass.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission is allowed only when the result array is non-empty and every entry is
		// granted; an empty result, as from an interrupted request, denies. The stored callback
		// and origin are cleared afterwards so a stale prompt is never answered twice.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) { //Location access
			boolean allowed = false;
			if (grantResults.length > 0) {
				allowed = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			locationCallback.invoke(locationOrigin, allowed, false);
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and cookie syncing stopped in onPause.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// The WebView state is saved, which onCreate restores when no navigation extra was
		// given.
		webView.saveState(outstate);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
