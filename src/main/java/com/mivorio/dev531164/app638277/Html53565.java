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

public class Html53565 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;
	int currentIndex = -1;
	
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
		return getString(R.string.Html53565_activity_title);
	}

	
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


	private static ActivityHelper adHelper = new ActivityHelper();

	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}
	

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	
	protected final void invalidateRefreshItem() {
		// The refresh item exists only after the options menu has been created.
		if (refreshItem == null) {
			return;
		}
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	
	private int lastIndex = -1;
	private boolean externalSchemes = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Pending geolocation request, answered once the permission result arrives.
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	
	/**
	 * Used to invoke methods like:, WebView.onPause() and WebView.onResume()
	 * Using reflection to avoid crashes if method doesn't exist.
	 * @param methodName
	 */
	private void invokeWebViewMethod( String methodName ) {
		if ( webView == null ) {
			return;
		}
		try {
			Method method = WebView.class.getMethod( methodName );
			method.invoke( webView );
		} catch (NoSuchMethodException e) {
			// ignore...
		} catch (IllegalAccessException e) {
			// ignore...
		} catch (InvocationTargetException e) {
			// ignore...
		}
	}
	
	
	/**
	 * Show the web page ad.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53565_activity_title);

		// CookieSyncManager must be created before getInstance() is called in onResume, onPause
		// and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		// geolocationEnabled is false when it is read here, so this only takes effect if that
		// initial value is changed.
		if (this.geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		ArchiveWebViewClient webViewClient = new ArchiveWebViewClient();
		webView.setWebViewClient(webViewClient);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		// From API 21 on, mixed content and third-party cookies are blocked by default; these
		// calls allow them.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }

		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		// The on-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls( zoomEnabled );
		webView.getSettings().setDisplayZoomControls( false );
		webView.getSettings().setSupportZoom( zoomEnabled );
		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );

		DownloadListener downloadListener = new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// Downloads are handed to an app for the MIME type; if none can take it, the URL
				// is opened in the browser instead.
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				Uri downloadUri = Uri.parse(url);
				downloadIntent.setDataAndType(downloadUri, mimeType);

				try
				{
					startActivity(downloadIntent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		};
		webView.setDownloadListener(downloadListener);

		// Determine the page.
		String navigationPage = "";
		Intent parentIntent = this.getIntent();
		// A non-empty navigation page extra wins over saved state, and saved state wins over the
		// default content.
		if (parentIntent != null) {
			navigationPage = parentIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}

		// If we have a specific page to display...
		if (navigationPage != null && !(navigationPage.equals(""))) {
			// The page is relative to the activity's asset folder.
			String fullAssetPath = "file:///android_asset/Html53565" + navigationPage;
			webView.loadUrl(fullAssetPath);
		}
		
		// We might have a bundle that contains the web content.
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		
		// Just use the default content for the activity.
		else {
			webView.loadUrl(getString(R.string.Html53565_webview_content));
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	
	/**
	 * Called to initialise various items and states in the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after a page has already started loading, so the loading state is
		// applied here as well.
		if (pageLoading) {
			invalidateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Called when an item from the options menu is selected.
	 */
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


	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back goes through the WebView history first; the activity handles it only once there is
		// no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}


	
    /**
	 * Called to save the web view state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
	}
	

	/**
	 * Called when the activity is started
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Called when the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	/**
	 * Called when the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod( "onResume" );
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
	}


	/**
	 * Called when the activity is paused; pauses the web view and stops cookie syncing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod( "onPause" );
		CookieSyncManager.getInstance().stopSync();
	}


	/**
	 * Called when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Called when permission(s) have been granted for this activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request code 1 is the one passed to requestPermissions for location; a pending callback
        // and origin must both be set, otherwise the result is handed to the base class.
        boolean isLocationPermission = (requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null);

        if (isLocationPermission) {
            boolean success = false;
            // An empty grantResults array (for example, when the request is interrupted) counts as
            // a denial; otherwise every requested permission must be granted for success to be
            // true.
            if (grantResults.length > 0) {
                success = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            }

            // The third argument false means the answer is not retained, so the page will prompt
            // again on its next geolocation request.
            this.geoCallback.invoke(geoOrigin, success, false);
            // Cleared after use so a later, unrelated result with request code 1 does not answer a
            // stale callback.
            this.geoCallback = null;
            this.geoOrigin = null;
        }

        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
	 * A sublcass of webview client to handle the various URL's.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {

		String lastUrl = "";


		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			invalidateRefreshItem();

		}


		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}


		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used from API 24 (Android N) on; older releases call the String overload below.
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * We handle all the custom URI's locally, then we let others through to the embedded WebView.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Empty URL's get ignored.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			// Any other URL, we assume all are valid.
			return handleUrl(view, Uri.parse(url));
		}
		
		
		/**
		 * Handles our URL.
		 * @param view
		 * @param uri
		 * @return
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			// Mivorio supports some custom URIs that simply launch activities.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html53565.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} 
			
			// A phone call.
			else if ("tel".equals(scheme)) {
				// tel links open the dialer with the number filled in rather than placing the
				// call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// SMS, by default we intercept, but we don't if we launch external schemes.
			else if (!externalSchemes && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				launchUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			
			// Mail to...
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// Location
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market link.
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// YouTube link
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// All other URIs are allowed to fall through to the web view, unless we're set to handle all external URLs.
			else if (externalSchemes) {

				Uri redirectUri = null;
				String redirectUrlString = null;

				try {
					
					// When external schemes are on, only URLs the WebView can show stay in it;
					// everything else is converted and sent to the browser.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					// Get the action URI so we can test it.
					redirectUri = IntentFactory.toExternalUri(uri);
					redirectUrlString = redirectUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), redirectUrlString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = redirectUrlString;
					
					return true;
					
				} catch (Exception ex) {
					// ignore...
				}
				
				// Reached only when an exception was thrown above; redirectUri tells whether the
				// conversion succeeded before the failure happened.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), 
							Html53565.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), 
							Toast.LENGTH_SHORT).show();
				} else if (redirectUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
					lastUrl = redirectUrlString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = urlString;
				return true;
			}
			
			// The internal webkit asset page is loaded as is.
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			// When importing webview_content URI's (which may contain custom URLs from Mivorio), 
			// the WebView will contain about:blank as the last page. If the last URL used a custom
			// scheme, we invoke handleUrl() on it again, otherwise we reload the last URL.
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				
				// lastUrl may be null here when the last URL handled was a null one.
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// These schemes mirror the branches above in handleUrl; passing the URI
					// through handleUrl again launches the external app instead of loading it in
					// the WebView.
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || 
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || 
							"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || 
							"smsto".equals(lastScheme)) {
						handleUrl(view, lastUri);
						return true;
					} else {
						view.loadUrl(lastUrl);
						return true;
					}
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// Set last URL and return false to load whatever URL it is.
			lastUrl = urlString;

			return false;
		}
		
		/**
		 * Records the URI as lastUrl before launching, even if no app handles it; returns false
		 * after showing the toast when nothing can handle the intent.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Passing 0 as errorMessageId makes a failure silent.
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		
		/**
		 * Records the URI as lastUrl before launching; if the launch fails, a generic toast is
		 * shown and false is returned.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}


		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}


		@Override
		public final void onLoadResource(WebView view, String url) {
		}
	}
	
	
	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, the quota is set to twice the estimated size, so an
			// estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
        public final void onGeolocationPermissionsShowPrompt( final String origin,
                                                                final GeolocationPermissions.Callback callback) {

			if ( !geolocationEnabled ){
				callback.invoke(origin, false, false);
			} else {
				// Both fine and coarse location must already be granted before the page gets an
				// immediate answer; if either is missing, the request goes through the runtime
				// permission flow.
				if ( PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission( Html53565.this, Manifest.permission.ACCESS_FINE_LOCATION ) ||
						PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission( Html53565.this, Manifest.permission.ACCESS_COARSE_LOCATION )) {

					// We need to store the callback and pull it out on our permission callback.
					geoCallback = callback;
					geoOrigin = origin;

					// Permission not granted, so check whether a rationale dialog should be shown.
					if ( !ActivityCompat.shouldShowRequestPermissionRationale( Html53565.this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
							!ActivityCompat.shouldShowRequestPermissionRationale( Html53565.this, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
						// No rationale to show, so just request the permissions.
						ActivityCompat.requestPermissions(Html53565.this, locationPermissions, 1);
					} else {

						// Show permision dialog
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53565.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Tapping negative answers the pending request with a
										// denial; the stored callback and origin are left set and
										// only cleared by a later permission result.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button is treated the same as
								// tapping negative.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Html53565.this );
						builder.setMessage( message ).setPositiveButton( android.R.string.yes, dialogClickListener ).setNegativeButton( android.R.string.no, dialogClickListener ).setOnCancelListener( onCancelListener );
						builder.create().show();
					}

				} else {
					// The user has already allowed the use of location for this application,
					// so we add that in the callback.
					callback.invoke(origin, true, false);
				}
            }
        }
	}


}
