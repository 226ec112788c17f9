/*
 * Shows bundled HTML pages in a WebView inside an ad-supported activity, loading an asset page
 * named by an intent extra, a restored WebView state or a default URL from resources. A
 * WebViewClient subclass decides for each navigation whether to hand the URI to another app
 * through an intent or let the WebView load it. It also records the last URL and starts or stops
 * the refresh item's animation as pages start and finish. A WebChromeClient subclass answers
 * storage-quota and geolocation prompts, keeping a geolocation callback in activity fields until
 * the runtime permission result arrives in onRequestPermissionsResult. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing, and save its history so it can be restored.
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

public class Html53554 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;

	/**
	 * Static, so one helper is shared by every instance of this activity; here it only decides
	 * whether ads are shown.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html53554_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return activityHelper.isEnabled(this,"none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	int menuIndex = -1;
	private int savedIndex = -1;
	/**
	 * When true, non-web links are converted and opened outside the WebView; when false, sms links
	 * go through launchUriIntent and other URLs stay in the WebView.
	 */
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the animation.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the answer to geolocation prompts; while
	 * false every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom-related WebView settings at once in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Expanding the refresh item's action view shows the loading animation, and onPageFinished
	 * collapses it; the item stays null until the options menu is inflated.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53554_activity_title);

		// The sync manager must exist before getInstance is called in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings ().setDatabaseEnabled (true);
        // Databases are stored under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21, so older
		// devices skip them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// The plugin state is set only above API 7; this if statement governs just the next line.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view the URL with its MIME type; if no such
		// activity exists, IntentHelper.openUrl is used instead.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(),url);
				}
			}
		});

        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
        	page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        // getStringExtra gives null when the extra is absent, hence the null check before the
        // empty check.
        if (page != null && !page.equals("")) {
             page = "file:///android_asset/Html53554" + page;
        	webView.loadUrl(page);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html53554_webview_content));
        }
		AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The item is kept so page callbacks can animate it; if a page is already loading when the
		// menu is built, the animation starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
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
	        // Back first walks the WebView's history; only when there is nothing to go back to
	        // does the key reach the activity.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					webView.goBack();
					return true;
	        }
	        return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null) {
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

		if (webView != null) {
			try {
				// WebView.onPause is looked up by reflection, so a missing method is tolerated;
				// all reflection failures are ignored.
				Method m = WebView.class.getMethod("onPause");
				m.invoke(webView);
			} catch (NoSuchMethodException e1) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

	}

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String locationPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds a geolocation prompt waiting for the user's permission answer; both fields are cleared
	 * once it is answered through onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Location is granted only when results are non-empty and every entry is granted, so an
		// empty result counts as denied. The pending fields are cleared so the callback is not
		// answered twice. Other request codes, or code 1 with no pending prompt, go to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (pendingCallback != null && pendingOrigin != null) {
					boolean granted = false;
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					// The final false asks the WebView not to remember this answer for the origin.
					pendingCallback.invoke(pendingOrigin, granted, false);
					pendingCallback = null;
					pendingOrigin = null;
					return;
				}
				break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (webView != null) {
			try {
				Method m = WebView.class.getMethod("onResume");
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
			super.onSaveInstanceState(state);
			// Saving the WebView's history lets onCreate restore it when no navigation extra is
			// given.
			webView.saveState(state);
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
    
    private final class PageChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimate, e.g. an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota (estimatedSize * 2 );
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				boolean hasFinePermissions = (ContextCompat.checkSelfPermission(Html53554.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean hasCoursePermissions = (ContextCompat.checkSelfPermission(Html53554.this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				// The page is allowed location only if both fine and coarse permissions are
				// already granted; otherwise the prompt is parked in the pending fields.
				if (hasFinePermissions && hasCoursePermissions) {
					callback.invoke(origin, true, false);
				} else {
					pendingCallback = callback;
					pendingOrigin = origin;
					boolean showFineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html53554.this,Manifest.permission.ACCESS_FINE_LOCATION);
					boolean showCourseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html53554.this,Manifest.permission.ACCESS_COARSE_LOCATION);
					// If neither permission needs a rationale, the system request is made
					// directly. Otherwise a dialog explains first: yes makes the request, while no
					// or cancel denies the page.
					if (!showFineRationale && !showCourseRationale) {
						ActivityCompat.requestPermissions(Html53554.this,locationPermissions,1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html53554.this,locationPermissions,1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53554.this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {pendingCallback.invoke(pendingOrigin, false, false);}}).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {

		/**
		 * The last URL handled, used to recover when the WebView lands on about:blank.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the WebView must not load the URI itself. App URIs are checked first,
		 * then fixed schemes, then the externalLinks branch, and finally the in-WebView rules.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String sUrl = uri.toString();
			Uri intentUri = null;
			String asIntentUrl = null;
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53554.this,uri)) {
					Toast.makeText(getApplicationContext(),Html53554.this.getString(R.string.failed_to_open_url,UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// sms and smsto are caught here only when externalLinks is false; otherwise they fall
			// into the externalLinks branch and are converted by IntentFactory.toExternalUri.
			if ("tel".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_DIAL,IntentFactory.buildUri(UriUtils.toDialUri(uri),5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri,5432),scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				try
				{
					// Web and file URIs still load in the WebView even when external links are enabled.
					// Everything else is rewritten by IntentFactory and handed to IntentHelper.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = sUrl;
						return false;
					}
					// Non-web URIs are converted and opened outside, and the converted string
					// becomes lastUrl.
					intentUri = IntentFactory.toExternalUri(uri);
					asIntentUrl = intentUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(),asIntentUrl);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = asIntentUrl;
					return true;
				}
				catch (Exception ex) {
					// If conversion or opening throws, a web URI only gets a toast and is not
					// loaded. A non-web URI gets a toast naming the converted URI if one was
					// built, or the original otherwise.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),Html53554.this.getString(R.string.failed_to_open_url,UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else {
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(),Html53554.this.getString(R.string.failed_to_open_url,UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = asIntentUrl;
							return true;
						}
						Toast.makeText(getApplicationContext(),Html53554.this.getString(R.string.failed_to_open_url,UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = sUrl;
					return true;
				}
			} else
			{
				// This exact asset URL loads in the WebView without replacing lastUrl.
				if ("file:///android_asset/webkit/".equals(sUrl)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(sUrl)) {
					// A blank page after an external scheme link: handle that link again, otherwise reload the last URL
					Uri last = Uri.parse(lastUrl);
					String lastScheme = (last != null) ? last.getScheme() : null;
					if ("mivorio".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme)) {
						// The stored scheme URI is passed back through handleUrlOverride so it is
						// launched again instead of the blank page being shown.
						handleUrlOverride(view, last);
						return true;
					}
					else {
						// For any other last URL, the blank page is replaced by reloading it.
						view.loadUrl(lastUrl);
						return true;
					}

				} else 	{
					// Ordinary URLs load in the WebView and become the recovery target for
					// about:blank.
					lastUrl = sUrl;
					return false;
				}
			}
		}

		/**
		 * lastUrl is updated before launching, so it changes even when no activity is found. A
		 * msgId of 0 suppresses the failure toast. Returns whether the activity started.
		 */
		private boolean launchIntentOrToast(String action, Uri data, int msgId) {
			boolean result;

			lastUrl = data.toString();
			try
			{
				Intent intent = new Intent(action,data);
				startActivity(intent);
				result = true;
			}
			catch (Exception ex) {
				result = false;
				if (msgId != 0) {
					Toast.makeText(getApplicationContext(),msgId, Toast.LENGTH_SHORT).show();
				}
			}

			return result;

		}
		/**
		 * Like launchIntentOrToast, but IntentHelper builds the intent from the URI and scheme,
		 * and a failure always shows the same toast.
		 */
		private boolean launchUriIntent(Uri data, String protocol) {
			boolean result;

			lastUrl = data.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(data,protocol);
				startActivity(intent);
				result = true;
			}
			catch (Exception ex) {
				result = false;
				Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return result;

		}

		public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view,url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, collapses the refresh animation and flushes cookies to
			// storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view,request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is never loaded; returning true blocks it and it is stored as
			// lastUrl.
			if (url != null && !url.equals(""))
			return handleUrlOverride(view,Uri.parse(url));
			lastUrl = url;
			return true;
		}
	}
}
