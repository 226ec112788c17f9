/*
 * Shows HTML content in a WebView and sends links the WebView should not load itself to other
 * apps. onCreate sets up the WebView and picks its first page: an asset path from an intent extra,
 * the saved history, or a default URL resource. AppWebViewClient checks every navigation in
 * handleUri and records the last target in lastUrl so a later about:blank can retry it.
 * AppChromeClient answers geolocation prompts. When runtime location permission is missing, it
 * stores the callback and origin in fields until onRequestPermissionsResult or the rationale
 * dialog answers them. Lifecycle hooks pause and resume the WebView and cookie syncing, and the
 * refresh menu item is expanded while a page loads.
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
import android.support.annotation.StringRes;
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

public class Html53540 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static final String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int pendingRefreshState = -1;
	private int defaultFlag = -1;
	/**
	 * When false, sms and smsto links get their own intent branch in handleUri. When true, they
	 * and every other unmatched scheme fall into the conversion branch instead.
	 */
	private boolean openSmsInApp = false;
	private boolean isLoading = false;
	/**
	 * Read once in onCreate to switch on WebView geolocation and again on each page prompt; while
	 * false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate, so turning it off also disables
	 * overview and wide-viewport layout.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin while a permission request is outstanding;
	 * onRequestPermissionsResult only answers when both are non-null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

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
		return getString(R.string.Html53540_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setActivityTitle(R.string.Html53540_activity_title);
		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if(this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);	
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are only set from API 21 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download is offered to any app that views its URL and MIME type. If none matches, the
		// bare URL is passed to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
		    }
		});
		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		// getStringExtra returns null when the extra is absent, hence the null check before
		// equals. With no page given, a recreated activity restores its WebView history rather
		// than reloading the default URL.
		if (pageUrl == null || pageUrl.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53540_webview_content));
			}
		} else {
			pageUrl = "file:///android_asset/Html53540" + pageUrl;
			webView.loadUrl(pageUrl);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public final void loadAds() {
	    // The content ad is requested again after the base class has loaded its ads.
	    super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so page callbacks can expand and collapse it. If a page started loading
		// before the menu existed, it is expanded here to catch up.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.isLoading) {
			this.updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// The refresh event is consumed even when there is no WebView to reload.
			if (webView != null) {
				webView.reload();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// Calls a no-argument WebView method by reflection, ignoring it where unavailable.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod only finds public methods. An exception thrown inside the invoked
				// method arrives as InvocationTargetException and is swallowed as well.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}				
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused after the activity, and cookie syncing stops until onResume starts
		// it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any other request code, or a result with nothing pending, goes to the superclass.
		if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean allow = false;
			// Location is allowed only if the result array is non-empty and every entry is
			// granted. For example, [GRANTED, DENIED] gives false, and an empty array from an
			// interrupted request also denies.
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
			// Cleared after use so a later code-1 result cannot invoke the same callback twice.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			// The expanded action view serves as the loading indicator; onPageFinished collapses
			// it.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The history saved here is what onCreate restores when the activity is recreated without
		// a page extra.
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

	private final class AppChromeClient extends android.webkit.WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimate; for example, an estimated 1 MB database
			// gets a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html53540.this.geolocationEnabled) {
				// Granted only when both fine and coarse permission are held; the final false
				// means the WebView does not retain the decision.
				if (ContextCompat.checkSelfPermission(Html53540.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html53540.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is stored before asking, because the answer arrives later in
					// onRequestPermissionsResult or the dialog listeners.
					Html53540.this.pendingGeoCallback = callback;
					Html53540.this.pendingGeoOrigin = origin;
					// With no rationale due for either permission, they are requested at once.
					// Otherwise a dialog explains first: yes requests them, while no or cancelling
					// denies the pending origin.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53540.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html53540.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html53540.this, Html53540.locationPermissions, 1);
					} else {
						String message = Html53540.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53540.this, Html53540.locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html53540.this.pendingGeoCallback.invoke(Html53540.this.pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53540.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, clickListener)
								.setNegativeButton(android.R.string.no, clickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										Html53540.this.pendingGeoCallback.invoke(Html53540.this.pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
				}
			} else {
				// The geolocation flag is off, so the origin is denied without asking.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class AppWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL loaded here or handed to another app. The about:blank branch of
		 * handleUri reads it to repeat that navigation.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Loading ends, the refresh indicator collapses and cookies are flushed to storage.
			Html53540.this.isLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Html53540.this.isLoading = true;
			Html53540.this.updateRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private boolean handleUri(WebView view, Uri uri) {
			// Returns true when navigation is handled here and the WebView must not load the URI,
			// and false to let the WebView load it. The branches are tried in order, so app URIs
			// win over every scheme check below.
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53540.this, uri)) {
					Toast.makeText(getApplicationContext(), Html53540.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel links open the dialer with ACTION_DIAL, which shows the number without
				// placing a call.
				launchIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html53540.this.openSmsInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// mailto, geo, market and vnd.youtube each open with ACTION_VIEW. A toast with a
				// scheme-specific message appears when no app accepts them.
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html53540.this.openSmsInApp) {
				Uri newUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						newUri = IntentFactory.toExternalUri(uri);
					}
					url = newUri.toString();
	    			try {
	         		   IntentHelper.openUrl(view.getContext(), url);
	                } catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	                }
					lastUrl = url;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), Html53540.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), Html53540.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), Html53540.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank page after a special-scheme link: handle that link again or reload the last page.
				Uri lastUri = Uri.parse(lastUrl);
				// A lastUrl with one of these schemes is sent through handleUri again. Any other,
				// such as an ordinary web page, is loaded into the view.
				boolean isCustomScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();				
					isCustomScheme = "mivorio".equals(lastScheme) 
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (isCustomScheme) {
					handleUri(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// An ordinary URL is recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
				
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed; returning true stops any load.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUri(view, Uri.parse(url));
			}
        }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// From API 24 the request's URI goes through the same handleUri logic.
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}

		private boolean launchIntentAction(String action, Uri data, @StringRes int errorResId) {
			// The target is recorded before launching, so about:blank can retry it even if the
			// launch fails. Failure returns false and shows a toast only when errorResId is
			// non-zero, though handleUri returns true either way.
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				// IntentHelper builds the intent from the URI and scheme. Any exception, including
				// ActivityNotFoundException, produces the generic no-app toast.
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
}
