package com.mivorio.dev531164.app638277;

import android.Manifest;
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

public class Html53577 extends MivorioActivity {

	/*
	 * DATA ITEMS
	 */
	int lastState = -1;
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	private int pendingCode = -1;
	private boolean externalHandling = false;
	private boolean pageLoading = false; 
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	/*
	 * PRIVATE METHODS
	 */
	/**
	 * Calls a method on the WebView object if the current
	 * device API supports it.  Does nothing if the device API
	 * does not have the specified method
	 * @param methodName The name of the method to call if it exists
	 */
	private void invokeWebViewMethod( String methodName ) {
		if (this.webView != null) {
			try
			{
				// Reflection lets this call WebView.onPause and onResume without a compile-time
				// reference; any lookup or invocation failure is ignored and the call becomes a
				// no-op.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Can safely ignore this - if the SDK does not have it just continue
			} catch (IllegalAccessException e) {
				// Can safely ignore this - if the SDK does not have it just continue
			} catch (InvocationTargetException e) {
				// Can safely ignore this - if the SDK does not have it just continue
			}
			
		}
	}
	
	/*
	 * MivorioActivity METHODS
	 */
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityClasses()
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(com.mivorio.dev531164.app638277.R.array.activity_000_classes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityType()
	 */
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#getActivityTitle()
	 */
	@Override
	protected final String getActivityTitle() {
		return getString(com.mivorio.dev531164.app638277.R.string.Html53577_activity_title);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#shouldShowAds()
	 */
	@Override
	protected final boolean shouldShowAds() {
		return Html53577.adHelper.isEnabled(this, "none");
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#setContentLayout()
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(com.mivorio.dev531164.app638277.R.layout.webview_main);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev531164.app638277.MivorioActivity#loadAds()
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		// Load any content ads for this activity
		AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/*
	 * HELPERS
	 */
	/**
	 * Shows the loading state on the refresh menu item
	 */
	protected final void startLoading() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/*
	 * EVENT TRIGGERS
	 */	
	@Override
	public void onBackPressed() {
		// Execute the default.  Is this needed?
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setActivityTitle(com.mivorio.dev531164.app638277.R.string.Html53577_activity_title);

		// The cookie sync manager must exist before onResume and onPause call getInstance on it.
		CookieSyncManager.createInstance(this);
		
		this.webView = (WebView)findViewById(com.mivorio.dev531164.app638277.R.id.webView1);
		// Configure the client to use when opening URLs
		webView.setWebChromeClient(new WebChromeClientImpl());
		// Geolocation is only switched on in settings when the flag is set; the prompt handler
		// checks the same flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		} 
		
		this.webView.setWebViewClient(new WebViewClientImpl());
		// Ensure JavaScript is enabled
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are set only on Lollipop and later, where
		// these APIs exist.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin state is set only above ECLAIR_MR1.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Configure zooming and scaling options
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden so
		// only pinch zoom remains.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Allow the users to download files
		this.webView.setDownloadListener(
	    	new DownloadListener() {
	    	    public void onDownloadStart(String url, String userAgent,
	    	                                String contentDisposition, String mimetype,
	    	                                long contentLength) {
	    	    	// Downloads are handed to an app registered for the URL and MIME type; if none
	    	    	// exists the URL opens in the browser instead.
	    	    	Intent i = new Intent(Intent.ACTION_VIEW);
	    	        i.setDataAndType(Uri.parse(url), mimetype);
	    	        try {
	    	        	startActivity(i);
	    	        } catch (ActivityNotFoundException e) {
						Context ctx = webView.getContext();
						IntentHelper.openUrl(ctx, url);
	    	        }
	    	    }
	    	});
				
		String page = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		// A navigation page in the intent wins over saved state, so a restored activity started
		// with that extra reloads the page rather than its history.
		if (page != null && !page.equals("") ) {
			// A page was passed in the intent - just load this infront of the base
			this.webView.loadUrl("file:///android_asset/Html53577" + page);
		}
		else if ( savedInstanceState != null ) {
			// The activity is being restored - load the existing state back into the webview
			this.webView.restoreState(savedInstanceState);
		} else {
			// Load the default content for this activity
			String url = getString(com.mivorio.dev531164.app638277.R.string.Html53577_webview_content);
			this.webView.loadUrl(url);
		}
		
		// Load any content ads for this activity
		AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from xml.
        getMenuInflater().inflate(com.mivorio.dev531164.app638277.R.menu.webview_options_menu, menu);

        // Get a reference to the refresh item as a class variable.
        this.refreshItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.refresh);
        
		// Show the loading state if a page is currently loading
        if ( this.pageLoading ) {
        	startLoading();
        }
        return super.onCreateOptionsMenu(menu);

    }
	@Override
	protected void onDestroy() {
		// Move execution back to the base class
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is none;
		// webView must be set, which onCreate ensures.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case com.mivorio.dev531164.app638277.R.id.refresh:
        	// Only reload if the web view exists
        	if ( this.webView != null ) {
        		this.webView.reload();
        	}
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * The WebView is paused after the base class and cookie sync is stopped last; onResume
	 * reverses this order.
	 */
	@Override
	protected void onPause() {

		// Allow the base class to pause the activity
		super.onPause();
        
        // Pause the web view
		invokeWebViewMethod("onPause");

        // Now disable sync
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one used by the geolocation prompt; any other code, or a result
		// arriving with no stored callback or origin, goes to the base class.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			// Granted only if there are results and all of them are granted
			boolean granted = grantResults.length > 0;
			for ( int result : grantResults ) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			// The callback is answered once and both fields cleared, so a late second result
			// cannot invoke it again.
			locationCallback.invoke(locationOrigin, granted, false);
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
	
		// First allow the base class to resume execution
		super.onResume();
				
        // Resume the web view
		invokeWebViewMethod("onResume");

        // Now re-enable sync
		CookieSyncManager.getInstance().startSync();
	}
	
	/* (non-Javadoc)
	 * Saves the web view's state so that onCreate() can restore it.
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	
	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		// onCreate restores this bundle when no navigation page is passed.
		this.webView.saveState(saveState);
	}	
	
	@Override
	protected void onStart() {
		// Move execution back to the base class
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Move execution back to the base class
		super.onStop();
	}

	/**
	 * A Chrome client for the WebView that handles geolocation prompts
	 * and database quota requests.
	 */
	private final class WebChromeClientImpl extends WebChromeClient {
		
        // Note that the app must have the following permissions set in the
        // AndroidManifest.xml file for the application:
        //  <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"></uses-permission>
        //  <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"></uses-permission>
        @Override
       public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        	// With geolocationEnabled false every page request is refused; the field is only read
        	// here and in onCreate.
        	if (geolocationEnabled) {
        		if (ContextCompat.checkSelfPermission(Html53577.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(Html53577.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	        		callback.invoke(origin, true, false);
	        		return;
        		} else {
	        		// Store the callback to be executed on permission grant result return
	        		locationCallback = callback;
	        		locationOrigin = origin;
	        		// The rationale dialog is shown only when the system says one of the two
	        		// permissions needs an explanation; otherwise the request goes straight out.
	        		if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53577.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html53577.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		        		// Make the location permission requests
		        		ActivityCompat.requestPermissions(Html53577.this, locationPermissions, 1);   
	        		} else {
	        			String prompt = getString(com.mivorio.dev531164.app638277.R.string.location_permission_request);
	        			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
	        			    @Override
	        			    public void onClick(DialogInterface dialog, int which) {
	        			        // Buttons other than positive and negative do nothing, leaving the
	        			        // stored callback unanswered.
	        			        switch (which) {
	        			        case DialogInterface.BUTTON_POSITIVE:
	        			            //Yes button clicked
	    		        			ActivityCompat.requestPermissions(Html53577.this, locationPermissions, 1);   
	        			            break;
	        			        case DialogInterface.BUTTON_NEGATIVE:
	        			            //No button clicked
	        			        	locationCallback.invoke(locationOrigin, false, false);
	        			            break;
	        			        }
	        			    }
	        			};
	                    // Dismissing the dialog is treated as a denial so the page still gets a
	                    // reply.
	                    DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
	        	        };
	                    

	                    AlertDialog.Builder dlg = new AlertDialog.Builder(Html53577.this);
	                    dlg.setMessage(prompt).setPositiveButton(android.R.string.yes, ocl).setNegativeButton(android.R.string.no, ocl).setOnCancelListener(oc).create().show();
	        		}
        		}
        	} else {
        		callback.invoke(origin, false, false);
        	}
       }	
    	
       @Override
       public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
               long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	   // Granting twice the estimated size leaves headroom, e.g. an estimate of 5 MB yields a
    	   // 10 MB quota.
    	   quotaUpdater.updateQuota(estimatedSize * 2);
       }
	}
	
	/**
	 * A Web Client for the WebView that allows us to know what is being
	 * loaded and allow further processing.
	 */
	private final class WebViewClientImpl extends WebViewClient {
		
		String lastUrl = "";
		/**
		 * Records the link as lastUrl before launching, so an about:blank that follows can replay
		 * it; returns false when no app accepts the intent.
		 */
		private boolean launchIntent( Uri url, String scheme ) {
			// This is an external URI - must be launched by the external application handler
			// They may be views, if there is no handler, we should just show a toast
			lastUrl = url.toString();
			try {
				Intent i = IntentHelper.createIntent(url, scheme);
				startActivity(i);
			} 
			catch (Exception error) {
				Toast.makeText(getApplicationContext(), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Same as launchIntent but with an explicit action; a nonzero defaultErrId shows a toast,
		 * and zero fails silently. Both failures return false, which callers here ignore.
		 */
		private boolean openUriWithIntent( String action, Uri uri, int defaultErrId ) {
			// TODO - MAKE THIS A PROPER INTENT FACTORY METHOD
			// This is an external URI - must be launched by the external application handler
			// They may be views, if there is no handler, we should just show a toast
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
			} 
			catch (Exception error) {
				if ( defaultErrId != 0 ) {
					Toast.makeText(getApplicationContext(), defaultErrId, Toast.LENGTH_SHORT).show();
					return false;
				} else {
					// Drop back up to allow the normal processing to occur
					return false;
				}
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * Clearing pageLoading and the refresh indicator here keeps onCreateOptionsMenu from
		 * showing a stale loading state.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			// Set the pageloading state to know that the page has now loaded
			pageLoading = false;

			// Make sure the updater stops if it hasn't failed
			if ( refreshItem != null ) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Sync the cookies in the web browser
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// Set the pageloading state to know that a page is loading
			pageLoading = true;

			// Change the refesh icon to show an updating icon
			startLoading();

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N) @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.shouldHandleUrl(view, request.getUrl());
		}
		
		@SuppressWarnings("deprecation") 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed and recorded as lastUrl, so a later about:blank
			// sees that value instead of the previous page.
			if ( url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return shouldHandleUrl(view, Uri.parse(url));
			}
		}

		private boolean shouldHandleUrl(WebView view, Uri url) {
			
			// Get the intent from the link
			String scheme = url.getScheme();
			String sUrl = url.toString();
			
			// App links are always consumed, whether or not the activity opened.
			if ( UriUtils.isAppUri(url) ) {
				if ( !IntentHelper.openUri(Html53577.this, url) ) {
					Toast.makeText(getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();				}
				lastUrl = url.toString();
				return true;
			}
			if ( "tel".equals(scheme) ) {
				// Tel links are opened with the dialler
				Uri telUri = IntentFactory.buildUri(UriUtils.toDialUri(url), 5432);
				String action = Intent.ACTION_DIAL;
				this.openUriWithIntent(action, telUri, com.mivorio.dev531164.app638277.R.string.dialer_not_available );
				return true;
			} else if ( !externalHandling && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				this.launchIntent(IntentFactory.buildUri(url, 5432), scheme);
				return true;
			} else if ( "mailto".equals(scheme) ) {
				this.openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), com.mivorio.dev531164.app638277.R.string.no_email_clients_configured );
				return true;
			} else if ( "geo".equals(scheme) ) {
				this.openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_map_location );
				return true;
			} else if ( "market".equals(scheme) ) {
				this.openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_market_link );
				return true;
			} else if ( "vnd.youtube".equals(scheme) ) {
				this.openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url );
				return true;
			} else if ( externalHandling ) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Web links are left for the WebView to load
					if ( UriUtils.isWebUri(url) ) {
						lastUrl = sUrl;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(url);
					externalUrl = externalUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch ( Exception x ) {
					if ( UriUtils.isWebUri(url) ) {
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
					} else if ( externalUri != null ) {
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = sUrl;
					return true;
				}
			} else if ( "file:///android_asset/webkit/".equals(sUrl) ) {
				return false;
			} else if ( "about:blank".equalsIgnoreCase(sUrl) ) {
				// The URL that has been passed is something that isn't a URL for us to display
				// If the last URL loaded was a protocol link, handle that again,
				// otherwise reload the last URL
				Uri intentUri = Uri.parse(lastUrl);
				boolean isProtocolLink = false;
				if ( intentUri != null ) {
					String urlScheme = intentUri.getScheme();
					isProtocolLink = "mivorio".equals(urlScheme) ||
									"tel".equals(urlScheme) ||		// Phone link
									"mailto".equals(urlScheme) ||
									"geo".equals(urlScheme) ||
			                        "market".equals(urlScheme) ||
									"vnd.youtube".equals(urlScheme) ||
									"sms".equals(urlScheme) ||
									"smsto".equals(urlScheme);
				}
				if ( isProtocolLink ) {
					shouldHandleUrl(view, intentUri);
					return true;
				} else {
					// lastUrl may still be "" here, or null after an empty URL reached the String
					// overload.
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// Any other URL is loaded by the WebView and remembered so a later about:blank can
				// reload it.
				lastUrl = sUrl;
				return false;
			}
		}
	}

}
