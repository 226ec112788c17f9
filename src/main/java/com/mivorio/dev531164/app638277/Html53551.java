/*
 * Hosts a WebView showing bundled HTML pages or a start URL from resources, with JavaScript, DOM
 * and database storage, cookies and zoom switched on in onCreate. Navigation passes through
 * ArchiveWebViewClient, whose handleUrl sends special schemes to outside apps and records lastUrl
 * so that a later about:blank load can replay or reload it. ArchiveChromeClient answers
 * geolocation prompts; when runtime permission is missing it parks the callback and origin in
 * fields that onRequestPermissionsResult answers and clears under request code 1. pageLoading is
 * shared between the client callbacks and onCreateOptionsMenu, so the refresh item shows progress
 * even when the menu is built after a load began.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class Html53551 extends MivorioActivity {

	/**
	 * Static, so one helper serves every instance; in the shown code only shouldShowAds reads it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper(); 
	WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int pendingState = -1;

	/**
	 * Never assigned in this class, so handleUrl takes its sms branch and its final else branch
	 * and never reaches the external-handling branch.
	 */
	private boolean externalUrlHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be created after a page load has already started.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Gates both the WebView geolocation setting and the prompt handler; while it is false every
	 * site asking for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate, so one flag turns pinch zoom and
	 * overview layout on or off together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Requested together with request code 1, the code onRequestPermissionsResult matches to
	 * answer the parked geolocation callback.
	 */
	private static String[] LOCATION_PERMISSIONS = { 
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION  
	};
	/**
	 * Holds the WebView's geolocation callback while a runtime permission request is open; null
	 * means no request is pending, and the result handler clears it after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		// A null webView makes the call a no-op.
		if (webView != null) {
			try {
				// getMethod finds public methods only, inherited ones included; when the name is
				// absent or the call fails, the exception is swallowed and the lifecycle call is
				// skipped.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}		
	}

	@Override
	public String[] getActivityClasses() {
		final Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html53551_activity_title);
	}
	
	@Override
	protected boolean shouldShowAds() {
		// Ads are shown when the shared helper reports the key "none" as enabled for this
		// activity.
		return activityHelper.isEnabled(this, "none");
	}
	

	@Override
	protected void setContentLayout() {

		setContentView(R.layout.webview_main);

	}

	@Override
		public void loadAds() {
		super.loadAds();
		// Runs the superclass ad loading first, then fills the content ad slot in contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; that method calls this again
	 * if a load is already running.
	 */
	protected void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}		
	}

		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53551_activity_title);
		
		// Creates the sync manager before getInstance is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);		
		webView = (WebView) findViewById(R.id.webView1);
		
		// Both clients are installed before any loadUrl below, so the very first navigation
		// already goes through handleUrl and the geolocation handler.
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

 	    webView.setWebViewClient(new ArchiveWebViewClient());
		
		 // Enable JavaScript
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);

	    // Enable DB and set DB path
	    webView.getSettings().setDatabaseEnabled(true);
	    // Built from the package name, so package a.b gives "/data/data/a.b/databases/".
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    
	    // Enable DOM storage access
		webView.getSettings().setDomStorageEnabled(true);	    

		// Enable mixed secure and insecure content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies exist only from Lollipop, hence the
			// version guard.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {	    
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}

		
		// Gesture zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // A download is first offered to any app that views its URL and MIME type; when none
	    // resolves, the URL goes to IntentHelper.openUrl instead.
	    webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	            // Start an intent and see if anyone handles the content
	        	final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
	        	downloadIntent.setDataAndType(Uri.parse(url), mimetype);
	        	try {
	        		startActivity(downloadIntent);
	        	} catch (ActivityNotFoundException ex) {
	        		IntentHelper.openUrl(webView.getContext(), url);
	        	}
	        }
	    });

		// Start page priority: the navigation extra, then the saved bundle, then the resource URL;
		// an extra therefore wins over restored history.
		String targetPage = "";
		Intent i = getIntent();
		if (i != null) {
			targetPage = i.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		
		if (targetPage != null && !targetPage.equals("")) {
			String startPage = "file:///android_asset/Html53551" + targetPage;
			webView.loadUrl(startPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);			
		} else {
			webView.loadUrl(getString(R.string.Html53551_webview_content));
		}
		
		// The content ad is loaded here as well as in loadAds.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the loading indicator can expand and collapse it later; expanded at once if a
		// page is already loading.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; only when there is none does the key go to
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumes the refresh item even when webView is null.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and halts cookie syncing until onResume restarts
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
		    // Code 1 is the geolocation request made by ArchiveChromeClient.
		    case 1: {

		    	// If there is no pending state, pass the result on
		    	if (geoCallback == null || geoOrigin == null) {
		    		// With no parked callback the result is not this class's, so it goes to the
		    		// superclass.
		    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    		break;
		    	}
		    	
		        // If request is cancelled grantResults are empty
		        if (grantResults.length > 0) {
		            Boolean all = true;
		            // The first non-granted entry denies and clears the pending state; for
		            // {GRANTED, DENIED} the loop denies on the second entry.
		            for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							all = false;
							geoCallback.invoke(geoOrigin, false, false);
							geoCallback = null;
							geoOrigin = null;
							return;
						}
					}
		            if (all) {
						// Every entry granted: location is allowed with retain false, so the
						// WebView does not remember the choice and the origin will prompt again.
						geoCallback.invoke(geoOrigin, true, false);
						geoCallback = null;
						geoOrigin = null;
						return;
		            }
		        }
		    	geoCallback.invoke(geoOrigin, false, false);
				geoCallback = null;
				geoOrigin = null;
		        break;
		    }
		    default: {
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the WebView through reflection and restarts cookie syncing stopped in onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The web view state is written, so onCreate can restore history and position from
		// this bundle.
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


	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or loaded; handleUrl uses it to recover when the view later asks for
		 * about:blank.
		 */
		String lastUrl = "";
	
		 /**
		  * Records the URI before trying, so even a failed attempt becomes lastUrl; any exception
		  * from building or starting the intent shows a toast and returns false.
		  */
		 private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent dialerIntent = IntentHelper.createIntent(uri, scheme);								
				startActivity(dialerIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	
		 /**
		  * Like startIntentForUri but with a plain action intent; a zero resource suppresses the
		  * failure toast.
		  */
		 private boolean launchIntent(String action, Uri uri, int noAppStringResource) {
			lastUrl = uri.toString();
			try {
				final Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (noAppStringResource != 0) {
					Toast.makeText(getApplicationContext(), noAppStringResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	
		@Override
	  public void onLoadResource(WebView view, String url) {
	
	  }
	
	  @Override
	  public void onPageFinished(WebView view, String url) {
		  // Ends the loading state, collapses the refresh indicator and flushes cookies to
		  // storage.
		  pageLoading = false;
		  if (refreshItem != null) {
			  MenuItemCompat.collapseActionView(refreshItem);
		  }
			CookieSyncManager.getInstance().sync(); 
	  }
	
	  @Override
	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
		  pageLoading = true;
		  showLoadingIndicator();
	  }
	  
			@Override
	  public void onReceivedError(WebView webView, int errorCode, String description, String url) {
	
	  }
		   
		@Override
	  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		  return super.shouldInterceptRequest(view, url);
	  }
	
	  /**
	   * Returns true when the link is handled here and the WebView must not load it, false to let
	   * it load; checks run in order, so app URIs win over every scheme test.
	   */
	  private boolean handleUrl(WebView view, Uri uri) {
		  final String scheme = uri.getScheme();
		  final String fullUrl = uri.toString();
	  	
			// App URIs are consumed even when opening fails; the failure only shows a toast.
			if (UriUtils.isAppUri(uri)) {
			  if (!IntentHelper.openUri(Html53551.this, uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
		  	lastUrl = uri.toString();
		  	return true;
		   } else if ("tel".equals(scheme)) {
	    	// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	    	launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
	    	return true;
	  	} else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    	// Message schemes use startIntentForUri with their scheme, unlike the other schemes, which
    	// use launchIntent.
    	startIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
    	return true;
	  	} else if ("mailto".equals(scheme)) {
	    	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
	    	return true;
	  	} else if ("geo".equals(scheme)) {
	    	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
	    	return true;
	  	} else if ("market".equals(scheme)) {
	    	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	    	return true;
	  	} else if ("vnd.youtube".equals(scheme)) {
	    	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
	    	return true;
	  	} else if (externalUrlHandling) {
	  		String target = null;
	  		Uri intentUri = null;
	  		
				try {
				if (UriUtils.isWebUri(uri)) {
					lastUrl = fullUrl;
					return false;
				} else {
					intentUri = IntentFactory.toExternalUri(uri);
					target = intentUri.toString();		
	    		  	try {
	    		  		IntentHelper.openUrl(view.getContext(), target);
	    		  	} catch (ActivityNotFoundException ex) {
	    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    		  	}
				  	lastUrl = target;	    		  	
				  	return true;
				}
			} catch (Exception e) {}

				
	  		// The URL could not be opened, so display an error message
	  		if (UriUtils.isWebUri(uri)) {
					// Reached only after the try threw; a non-null intentUri means conversion
					// worked and opening failed, so that URI is shown instead.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
			  	lastUrl = fullUrl;	    		  	
			  	return true;
	  		} else if (intentUri != null) {
 					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
				  	lastUrl = target;	    		  	
				  	return true;
	  		}
 					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
			  	lastUrl = fullUrl;	    		  	
			  	return true;
		  	} else {
	    	// This exact asset URL is loaded by the WebView untouched.
	    	if ("file:///android_asset/webkit/".equals(fullUrl)) {
	    		return false;
	    	} else if ("about:blank".equalsIgnoreCase(fullUrl)){
	    		// Check to see if this is one of the URLs we support
	    		Uri parsedUri = Uri.parse(lastUrl);
	    		// A replay, e.g. lastUrl "tel:123" followed by about:blank, opens the dialer
	    		// again; reloading lastUrl instead keeps the blank page from replacing content.
	    		boolean handleLastUrl = false;
					// If the last URL has one of the handled schemes,
					// it is handled again. Only the scheme is checked.
					if (parsedUri != null) {
						final String lastScheme = parsedUri.getScheme();
					  if ("mivorio".equals(lastScheme) ||  
					  		"tel".equals(lastScheme) ||
					  		"mailto".equals(lastScheme) || 
					  		"geo".equals(lastScheme) || 
					  		"market".equals(lastScheme) || 
					  		"vnd.youtube".equals(lastScheme) || 
					  		"sms".equals(lastScheme) || 
							"smsto".equals(lastScheme)) {
					  	handleLastUrl = true;
					  }
					}

					if (handleLastUrl) {
						// The replay's return value is ignored; about:blank is always consumed.
						handleUrl(view, parsedUri);						
					} else {
						// Otherwise reload the last URL instead of about:blank
						view.loadUrl(lastUrl);
					}
		    	return true;
	    	} else {
					// Any other URL is recorded and loaded normally by the WebView.
					lastUrl = fullUrl;
			  	return false;
	    	}
	  	}
	  }
	 
		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		  // API 24 and later call this overload; it shares handleUrl with the string overload.
		  return handleUrl(view, request.getUrl());
		}
		
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  	// Null or empty URLs are consumed and recorded without loading anything.
	  	if (url == null || url.equals("")) {
	  		lastUrl = url;
	  		return true;
	  	}
	  	
	  	return handleUrl(view, android.net.Uri.parse(url));
	  }
	}
	

	
	private final class ArchiveChromeClient extends WebChromeClient {
		
		/**
		 * Grants double the estimate regardless of the current quota: an estimate of 5 MB yields
		 * 10 MB.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Allow twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions already granted: allow without retaining, so no
				// runtime request is needed.
				if (ContextCompat.checkSelfPermission(Html53551.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html53551.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Parked so onRequestPermissionsResult can answer the WebView once the user
					// decides.
					geoCallback = callback;
					geoOrigin = origin;
					
					// When a rationale is due, a dialog explains first; Yes starts the request,
					// while No or cancelling denies the origin at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53551.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html53551.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53551.this, LOCATION_PERMISSIONS,	1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener closeListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html53551.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, listener)
							.setNegativeButton(android.R.string.no, listener)
							.setOnCancelListener(closeListener)
							.create()
							.show();
					}
					else {
						// No rationale needed, so the request is made directly and its result
						// arrives under code 1.
						ActivityCompat.requestPermissions(Html53551.this, LOCATION_PERMISSIONS,	1);
					}
				}
			}
			else {
				// Geolocation is off, so the origin is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

}
