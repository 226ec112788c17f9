/*
 * Hosts a WebView activity that shows bundled HTML pages and sends links with phone, SMS, email,
 * map, store and video schemes to other apps through intents. onCreate configures the WebView,
 * attaches the ChromeClient and UrlClient inner classes and picks the start page from an intent
 * extra, saved state or a string resource. UrlClient stores the last URL it handled in lastUrl so
 * that an about:blank navigation can replay it. ChromeClient and onRequestPermissionsResult share
 * geoCallback and geoOrigin: the prompt stores them, and the result for request code 1 answers and
 * clears them. Lifecycle methods pause and resume the WebView and cookie syncing, and save its
 * navigation state.
 */
package com.mivorio.dev531164.app638277;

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

public class Html53532 extends MivorioActivity 
{	
	WebView webView;
	int savedState = -1;
	MenuItem refreshItem;
	private int pendingRequest = -1;
	/**
	 * When false, sms and smsto links are launched directly. When true, every link not matched by
	 * the earlier scheme checks, other than web URIs, is converted and opened outside the WebView.
	 */
	private boolean useCustomHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held between a geolocation prompt and the permission result; both fields are set together
	 * and cleared together once the callback is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Both location permissions are requested as one group under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private static ActivityHelper helper = new ActivityHelper();
	
	
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html53532_activity_title);	
	}
		
	@Override
	protected boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void loadAds() {
		super.loadAds();
		
		// Load ad unit into the content ad layout
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; that method calls this again if
	 * a page load is already running.
	 */
	protected void startRefreshing() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Calls a no-argument WebView method by name via reflection
	private void invokeWebView(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            // Any lookup or invocation failure is caught and ignored, so a method that cannot be
            // found or called simply has no effect.
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalAccessException ile) {
        } catch (InvocationTargetException ite) {
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
				
		this.setActivityTitle(R.string.Html53532_activity_title);

		String startPageParam = "";
		
		// The sync manager must exist before getInstance() is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
    	
    	webView = (WebView) findViewById(R.id.webView1);
    	webView.setWebChromeClient(new ChromeClient());    	
    	
    	// Geolocation stays off unless this flag is set; with the flag off, ChromeClient denies
    	// every origin.
    	if (this.geolocationEnabled)
    		webView.getSettings().setGeolocationEnabled(true);
    	
    	webView.setWebViewClient(new UrlClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);    
    	webView.getSettings().setDatabaseEnabled(true);
    	
    	// Database storage goes under the app's private data directory.
    	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); 
    	
    	webView.getSettings().setDomStorageEnabled(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	// Third-party cookies are allowed on API 21 and later.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        
        // Plugin state is set only above API 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                
        // zoomEnabled drives zoom support, built-in zoom, overview mode and the wide viewport
        // together, while the on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(zoomEnabled);        
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads go to any app that can view the URL with its MIME type; if no such app exists,
        // the URL is passed to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
        	
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), mimetype);
        		try {
        			startActivity(intent);
        		} catch (ActivityNotFoundException ex) {
        			IntentHelper.openUrl(webView.getContext(), url);
        		}         		
         	}         	
        });
                
        Intent intent = getIntent();
        
        if (intent != null)
        	startPageParam = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        
        if (startPageParam != null && !startPageParam.equals(""))
        {
        	String url = "file:///android_asset/" + "Html53532" + startPageParam;
        	webView.loadUrl(url);	
        } 
        else
        {
	        if (savedInstanceState != null)
	        	webView.restoreState(savedInstanceState);
	        else
	        	webView.loadUrl(getString(R.string.Html53532_webview_content));
        }
                
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
	
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)  
		{  
		    // Grants twice the size the page estimates it needs, so an estimated 5 MB gives a 10
		    // MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);  
		}  
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The origin is allowed at once only when both fine and coarse permissions are
                // granted; the final false means the WebView does not remember the decision.
                if ((ContextCompat.checkSelfPermission(Html53532.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html53532.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // location permissions were previously granted
                    callback.invoke(origin, true, false);
                } else {
                    // Saved for the dialog listeners and for onRequestPermissionsResult, which
                    // answer the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When a rationale should be shown, a dialog asks first: Yes requests the
                    // permissions again, while No or cancelling denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53532.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html53532.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permissions again
                                        ActivityCompat.requestPermissions(Html53532.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html53532.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, alertListener)
                            .setNegativeButton(android.R.string.no, alertListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();

                    } else {
                        // No rationale is needed, so the system request is made directly and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html53532.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation turned off, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // Access is granted only when at least one result came back and every result is
	            // PERMISSION_GRANTED, so {GRANTED, DENIED} gives false. An empty array, as from an
	            // interrupted request, counts as denied.
	            if (geoCallback != null && geoOrigin != null) {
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
	
	                geoCallback.invoke(geoOrigin, granted, false);
	                // Clearing both fields sends any later result for code 1 to the superclass
	                // instead of answering the same callback twice.
	                geoCallback = null;
	                geoOrigin = null;
	            } else {
	                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            }
	
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	}
	
	private final class UrlClient extends WebViewClient
	{ 	
		/**
		 * URL of the most recent navigation or intent launch; handleUrl replays it when a page
		 * navigates to about:blank.
		 */
		String lastUrl = "";
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{			
			// Ends the loading state set in onPageStarted, collapses the refresh indicator and
			// syncs cookies to storage.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlEncoded) 
		{
			// A null or empty URL is recorded as lastUrl and its load cancelled by returning true.
			if (urlEncoded == null || urlEncoded.equals(""))
			{
				lastUrl = urlEncoded;
				return true;				
			}
				
			return handleUrl(view, Uri.parse(urlEncoded));
		}
		
		/**
		 * From API 24 the WebResourceRequest overload is called; both overloads end in handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
		{					
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Records uri as lastUrl before trying the launch; on failure it shows errorMessage unless
		 * that is 0. Returns whether the launch succeeded, though the callers in handleUrl do not
		 * use the result.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage)
		{
			lastUrl = uri.toString();
			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			}
			catch 
			(Exception ex)
			{
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}			 
		}
				
		/**
		 * Works like launchIntent, but builds the intent through IntentHelper.createIntent with
		 * the scheme and shows the no-app message on every failure.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent i;
				i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			}
			catch 
			(Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}			 
		}
		
		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load. Checks
		 * run in order (app URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube, custom
		 * handling, then the asset and about:blank cases), and the first match returns before any
		 * later check runs.
		 */
		boolean handleUrl(WebView view, Uri uri)
		{	
			String scheme = uri.getScheme();
			String path = uri.toString();			
			
			// App URIs are opened through IntentHelper and never loaded here; a failure only shows
			// a toast.
			if (UriUtils.isAppUri(uri))
			{
				if (!IntentHelper.openUri(Html53532.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				// tel links open the dialer with the number instead of placing a call, and the
				// load is cancelled whether or not a dialer exists.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
							
			if (!useCustomHandling)
			{
				if ("sms".equals(scheme) || "smsto".equals(scheme))
				{
					launchUri(IntentFactory.buildUri(uri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Web URIs load in the WebView, and any other scheme is converted by
			// IntentFactory.toExternalUri and opened outside it. If conversion or opening throws,
			// the toast below shows the web URI, the converted URI if conversion succeeded, or
			// else the raw URI.
			if (useCustomHandling)
			{
				String intentUriStr = null;
				Uri failedUri = null;
				
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = path;
						return false;
					}
					
					failedUri = IntentFactory.toExternalUri(uri);
					intentUriStr = failedUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), intentUriStr);
					}
					catch(ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUriStr;
					return true;
				}				
				catch(Exception ex)
				{
					// fall through to the error message below
				}
				
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (failedUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUriStr;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = path;
				return true;
			}
			
			// The asset webkit folder URL is allowed to load unchanged.
			if ("file:///android_asset/webkit/".equals(path))
				return false;
			
			// about:blank replays lastUrl: if its scheme is one of those listed below it goes
			// through handleUrl again, otherwise the WebView loads it again.
			if ("about:blank".equalsIgnoreCase(path))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLastUri = false;
				
				if (lastUri != null)				
				{
					String lastScheme = lastUri.getScheme();
					
					handleLastUri  = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme)|| "smsto".equals(lastScheme);
				}
					
				if (handleLastUri)
				{
					handleUrl(view, lastUri);
					return true;
				}
				else
				{
					view.loadUrl(lastUrl);
					return true;
				}
			}
			
			// Any other URL is recorded and left for the WebView to load.
			lastUrl = path;
			
			return false;
		}		
		   
		@Override
        public void onLoadResource(WebView view, String url) {
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// If the menu is not built yet, onCreateOptionsMenu later shows the indicator based on
			// pageLoading.
			pageLoading = true;
			startRefreshing();
		}
        
        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back steps through the WebView history first, and the activity handles it only when no
	    // history remains.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}	
    
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) 
	{	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // Kept so the page load callbacks can expand and collapse its action view.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (pageLoading)
	    	startRefreshing();
	    return super.onCreateOptionsMenu(menu);
	} 
	
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) 
    {  
        switch (item.getItemId()) 
        {  
            case R.id.refresh:
            	// Reloading triggers onPageStarted, which shows the loading indicator again.
            	if (webView != null)
            		webView.reload();
            	return true;
			default:
				return super.onOptionsItemSelected(item);
        }       
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();                    
    }

    @Override
    protected void onPause() {
        super.onPause();        
        // The WebView is paused by name through invokeWebView, and cookie syncing stops until
        // onResume starts it again.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();        
    }

    @Override
    protected void onResume() {
        super.onResume();  
        invokeWebView("onResume");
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
    
    public void onSaveInstanceState(Bundle outState) 
    {        
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no NAVIGATION_PAGE extra is
        // given.
        webView.saveState(outState);        
    }
}
