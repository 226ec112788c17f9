/*
 * Hosts a WebView that shows bundled HTML pages and decides, link by link, whether a URL loads in
 * place or is handed to another app. The view client routes each URL by scheme and records it in
 * lastUrl, so that a later about:blank can replay it. The chrome client turns page geolocation
 * requests into an Android runtime-permission flow, parking the WebView callback in fields that
 * onRequestPermissionsResult later completes. Lifecycle callbacks pause and resume the WebView,
 * start and stop cookie syncing, and save or restore its history through the instance-state
 * bundle.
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

public class Html53562 extends MivorioActivity {

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper adsHelper = new MivorioActivity.ActivityHelper();
	
	WebView webView;
	MenuItem refreshItem;
	
	int initialIndex = -1;
	private int savedIndex = -1;
	/**
	 * Read by shouldOverrideUri: while false, sms and smsto links get their own intent and other
	 * non-web links fall through to the later checks; while true, non-web links go through the
	 * external-link branch.
	 */
	private boolean openExternalLinks = false;
	private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether page location prompts are
     * ever granted.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation request, held from the prompt until the permission result arrives; set
     * only when location permissions are not yet granted.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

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
		return this.getString(R.string.Html53562_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adsHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	// Calls a WebView lifecycle method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
		// With no WebView yet the call is skipped; lookup, access and invocation failures are all
		// swallowed, so a missing method simply does nothing.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException exception) {
			} catch (IllegalAccessException exception) {
			} catch (InvocationTargetException exception) {
			}
		}
	}
	
	private final class HtmlViewClient extends WebViewClient {

		/**
		 * Last URL routed or loaded, used by the about:blank case to replay a link; it starts
		 * empty.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI before trying, so the replay logic sees it even when no app handles it;
		 * any launch failure shows the prompt toast unless promptResourceId is 0, and returns
		 * false.
		 */
		private boolean startIntent(String action, Uri uri, int promptResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (promptResourceId != 0) {
					Toast.makeText(Html53562.this.getApplicationContext(), promptResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		/**
		 * Unlike startIntent, the intent is built by IntentHelper from the URI and its scheme, and
		 * a failure always shows the generic no-app toast.
		 */
		private boolean openIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html53562.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returning true keeps the WebView from loading the URI; false lets it load. The checks
		 * run in order, so app URIs and the fixed schemes are handled before the openExternalLinks
		 * branch, and the about:blank replay comes last.
		 */
		private boolean shouldOverrideUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			// App URIs are consumed even when opening them fails; the user only sees a toast
			// naming the URI.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53562.this, uri)) {
					Toast.makeText(Html53562.this.getApplicationContext(), Html53562.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			// A tel link opens the dialer with the number pre-filled rather than placing a call;
			// the built URI replaces the original in lastUrl.
			if ("tel".equals(scheme)) {
				startIntent("android.intent.action.DIAL",IntentFactory.buildUri(UriUtils.toDialUri(uri), 0x1538),R.string.dialer_not_available);
				return true;
			}
			
			// When openExternalLinks is true, sms and smsto links skip this and reach the
			// external-link branch below.
			if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri(IntentFactory.buildUri(uri, 0x1538), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				startIntent("android.intent.action.VIEW",IntentFactory.buildUri(uri, 0x152a),R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				startIntent("android.intent.action.VIEW",IntentFactory.buildUri(uri, 0x152a),R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				startIntent("android.intent.action.VIEW",IntentFactory.buildUri(uri, 0x1538),R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				startIntent("android.intent.action.VIEW",IntentFactory.buildUri(uri, 0x1507),R.string.no_app_found_to_open_url);
				return true;
			}
			
			if (openExternalLinks) {
				String intentUrl = null;
				Uri intentUri = null;
				try {
					// Web URIs still load inside the WebView even when external links are enabled.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					
					// A missing handler for the converted URI only shows a toast; the link still
					// counts as handled.
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(Html53562.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(Html53562.this.getApplicationContext(), Html53562.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(Html53562.this.getApplicationContext(), Html53562.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(Html53562.this.getApplicationContext(), Html53562.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				}
			}
			
			// This bundled page is always allowed to load as is.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			
			// After about:blank, re-dispatch the last intent link or reload the last page
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Intent-style schemes are replayed through this same method, so, for example, a
				// tel link followed by about:blank dials again; any other last URL is simply
				// reloaded.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean lastIsIntent = ("mivorio".equals(lastScheme) ||
											"tel".equals(lastScheme) ||
											"mailto".equals(lastScheme) ||
											"geo".equals(lastScheme) ||
											"market".equals(lastScheme) ||
											"vnd.youtube".equals(lastScheme) ||
											"sms".equals(lastScheme) ||
											"smsto".equals(lastScheme));
					if (lastIsIntent) {
						shouldOverrideUri(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Any other URI is remembered and left for the WebView to load.
			lastUrl = uriString;
			return false;
		}

		@Override
		public void onLoadResource(WebView webView, String url) {
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Clearing the flag stops onCreateOptionsMenu from showing the loading state for a
			// menu built after this point.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Requires CookieSyncManager.createInstance from onCreate to have run first.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favIcon) {
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and swallowed by returning true, so nothing loads.
			if (url != null && !url.equals("")) {
				return shouldOverrideUri(view, Uri.parse(url));
			} else {
				lastUrl = url;
			}
			return true;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On newer platforms the request-based overload is the one called; both overloads
			// share the same routing.
			return shouldOverrideUri(view, request.getUrl());
		}
		
	}
	
	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53562.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html53562.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The third argument false means the grant is not remembered, so the
                        // origin is asked again next time.
                        callback.invoke(origin, true, false);
                } else {
                    // Stored so the dialog listeners and onRequestPermissionsResult can answer
                    // this request later.
                    locationCallback = callback;
                    locationOrigin = origin;

                    // The rationale dialog appears only when the system reports it should;
                    // declining or cancelling denies the origin without requesting permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53562.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html53562.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            locationCallback.invoke(locationOrigin, false, false);
                                            return;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Html53562.this, locationPermissions, 1);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            String msg = Html53562.this.getString(R.string.location_permission_request);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Html53562.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        locationCallback.invoke(locationOrigin, false, false);
                                    }
                                });
                            builder.create().show();
                    } else {
                        // With no rationale to show, permissions are requested directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html53562.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation disabled: every origin is refused at once.
                callback.invoke(origin, false, false);
            }
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html53562_activity_title);
        
		// Must run before any CookieSyncManager.getInstance call in the page and lifecycle
		// callbacks.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		HtmlChromeClient chromeClient = new HtmlChromeClient();
		webView.setWebChromeClient(chromeClient);
        // Left off unless the flag is set, matching the prompt handler, which then refuses every
        // origin.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		HtmlViewClient viewClient = new HtmlViewClient();
		webView.setWebViewClient(viewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(("/data/data/" + getPackageName() + "/databases/"));
		
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are configured only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
    
		// Downloads are handed to an app registered for the URL and MIME type; if none exists, the
		// URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

        // The start page is chosen by priority: a navigation extra first, then saved WebView
        // state, then the default content URL.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String targetUrl = "file:///android_asset/Html53562" + navigationPage;
            webView.loadUrl(targetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html53562_webview_content));
        }

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a load began before the menu existed, the loading state is shown on the new refresh
		// item.
		if (pageLoading) {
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
		// Back steps through WebView history first and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				// The refresh item counts as handled even when there is no WebView to reload.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing the WebView and stopping cookie sync mirror the two steps in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            // Starts true only for a non-empty result, so an empty result, for example from an
            // interrupted request, denies the origin; any single denial also denies it.
            boolean allowed = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            locationCallback.invoke(locationOrigin, allowed, false);
            // Clearing the pending request means a later result with code 1 falls through to the
            // superclass.
            locationCallback = null;
            locationOrigin = null;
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
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onCreate restores from.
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
}
