/*
 * Shows HTML content in a WebView, loading a bundled asset page named by an intent extra, restored
 * history, or a default URL from resources. Every navigation goes through
 * AppWebViewClient.handleUrlLoading, which either lets the WebView load the link or hands it to
 * another app by intent, and which records lastUrl so a later about:blank can be replaced. Page
 * start and finish callbacks set the shared loading flag, which the refresh menu item reflects
 * whenever the menu exists. Page geolocation requests go to AppChromeClient, which keeps the
 * pending callback and origin in fields until the rationale dialog or onRequestPermissionsResult
 * answers them. Lifecycle hooks pause and resume the WebView and cookie syncing.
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

public class Html53527 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateRefreshItem and onPageFinished test
	 * it before touching it.
	 */
	MenuItem refreshItem;
	int lastNavIndex = -1;
	
	// Browser preferences
	private int savedIndex = -1;	
	/**
	 * When true, handleUrlLoading opens every non-web link outside the app, and sms links skip
	 * their own branch and take that path instead.
	 */
	private boolean externalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can show the
	 * refresh item expanded at once.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether AppChromeClient answers a
	 * prompt or refuses it.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate, so one flag turns pinch zoom and
	 * overview layout on or off together.
	 */
	private boolean zoomEnabled = true;
	
	// Geo Location
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Set together with pendingGeoCallback while a location permission answer is outstanding; both
	 * must be non-null for onRequestPermissionsResult to handle request code 1.
	 */
	private String pendingGeoOrigin = null;
	/**
	 * Requested with request code 1, the same code onRequestPermissionsResult checks before
	 * answering the page.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
	 	Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * One helper shared by all instances, built once in the static block; shouldShowAds asks it
	 * with the key "none".
	 */
	private static final MivorioActivity.ActivityHelper adPolicy;
	static {
		adPolicy = new MivorioActivity.ActivityHelper();
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing or
	 * inaccessible method, or one that throws, is ignored, and nothing happens while webView is
	 * null.
	 */
	private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                // ignore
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
		return getString(R.string.Html53527_activity_title);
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
	public final void loadAds() {
		super.loadAds();
		// After the base ads are loaded, a content-placement ad is put into contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again. Before the menu exists this does nothing, and onCreateOptionsMenu catches up using
	 * the loading flag.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only delegates; stepping back through page history is done in onKeyDown, which sees the
		// back key first.
		super.onBackPressed();
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setActivityTitle(R.string.Html53527_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are set before any loadUrl below, so the very first navigation already
        // passes through handleUrlLoading.
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package name>/databases/"
        // for the WebView's database storage.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed content follows compatibility mode and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while built-in pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to any app that views the URL with its MIME type; if no activity
        // accepts that intent, IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
        // The page is chosen in this order: the intent extra, then saved WebView state, then the
        // default URL resource.
        String pageUrl = "";
        String packagePrefix = "com.mivorio.dev531164.app638277.";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra key is the package prefix plus "NAVIGATION_PAGE"; a missing extra leaves
            // pageUrl null, which the check below treats like an empty one.
            pageUrl = intent.getStringExtra(packagePrefix + "NAVIGATION_PAGE");
        }
        if (pageUrl != null && !pageUrl.equals("")) {
            String assetUrl = "file:///android_asset/Html53527" + pageUrl;
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            // Saved history is restored only when no page extra was given, so an explicit page
            // wins over the previous session.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html53527_webview_content));
        }
		// Loads the content ad at the end of creation with the same call loadAds makes after
		// super.loadAds.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	// Keeps the item for the page callbacks; if a load already began before the menu was
    	// built, the item is expanded now.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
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
	    // The back key first walks the WebView's own history; only with no earlier page does it
	    // reach the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
	        this.webView.goBack();
	        return true;
	    }
        return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.refresh:
    		// refresh pressed
        	if (webView != null) {
        		// Reloading fires onPageStarted, which sets loading and expands the refresh item.
        		webView.reload();
        	}
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses the WebView by reflection and stops cookie syncing; onResume undoes both in the
    	// reverse order.
    	invokeWebViewMethod("onPause");
   		CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result with no pending geolocation request, goes to the
        // base class untouched.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only when every requested permission was granted.
        boolean allow = false;
        // An empty result array counts as a denial; for example, results of granted then denied
        // also give false, since the loop stops at the first denial.
        if (grantResults.length > 0) {
            allow = true;
            for(int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        // The answer is not retained by the WebView, and clearing both fields makes later results
        // with code 1 fall through to the base class.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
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
		// Writes the WebView history into the same bundle that onCreate restores from when no page
		// extra is given.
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
    
	/**
	 * Routes every navigation through handleUrlLoading, remembers the last handled URL in lastUrl
	 * and drives the loading flag and refresh item.
	 */
	private final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL loaded or handed to another app; read when the WebView reaches about:blank.
         * A null URL passed to the string overload stores null here.
         */
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, builds the intent with
         * IntentHelper.createIntent and the given default scheme, and on any exception shows a
         * toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String defaultScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, defaultScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Absorbe the error
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records the URI, starts an intent with the given action, and on any exception shows
         * fallbackMessage unless it is 0; callers ignore the result and still consume the link.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Absorbe the error
                if (fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the link was handled here so the WebView stays put, false to let the
         * WebView load it. App URIs are checked first, then tel, sms, mailto, geo, market and
         * vnd.youtube, then the externalLinks rule, the webkit asset, about:blank and finally any
         * other URL.
         */
        private boolean handleUrlLoading(WebView view, Uri url)
		{
			String scheme = url.getScheme();
            String strUrl = url.toString();

			// App URIs are consumed whether or not IntentHelper.openUri succeeds; a failure only
			// shows a toast with the URI's display form.
			if (UriUtils.isAppUri(url)) {
                if (!IntentHelper.openUri(Html53527.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
				lastUrl = url.toString();
				return true;
			}
            if ("tel".equals(scheme))
            {
                // The phone number is pulled out and rebuilt into a URI for ACTION_DIAL, which
                // shows the number in the dialer without placing the call.
                String phoneNumber = UriUtils.getPhoneNumber(url);
                Uri phoneUri = IntentFactory.buildUri(phoneNumber, 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }
            // With externalLinks set, sms and smsto links skip this branch and are opened by the
            // external-link code below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(url, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                // mailto, geo, market and vnd.youtube links each go to ACTION_VIEW with their own
                // failure message, and each is consumed even if no app opens it.
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
		    // With externalLinks set, every other link opens outside the app and returns true
		    // so the WebView stays on its current page; web and file URIs still load inside.
		    if (externalLinks) {
		        // Stays null unless toExternalUri succeeds, letting the catch block tell a failed
		        // conversion from a failed launch.
		        Uri newUri = null;
		    	try {
		    		if (UriUtils.isWebUri(url)) {
		    			lastUrl = strUrl;
		    			return false;
		    		} else {
			    		newUri = IntentFactory.toExternalUri(url);
	                    strUrl = newUri.toString();
		    		}
	    	        // Only ActivityNotFoundException is caught here; any other exception from
	    	        // opening the URL reaches the outer catch.
	    	        try {
                        IntentHelper.openUrl(view.getContext(), strUrl);
    	    		} catch (ActivityNotFoundException ex) {
	    	    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    	    	}
                    lastUrl = strUrl;
	    	        return true;
	    		} catch (Exception e) {
                    // Every failure path still returns true; only the toast text differs: a
                    // formatted display string for web URIs, the converted URI when conversion
                    // worked, otherwise the original URI.
                    if (UriUtils.isWebUri(url)) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
		    		} else {
                        if (newUri != null) {
    		    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = strUrl;
                            return true;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = strUrl;
	    	        return true;
		    	}
		    }
		    else if ("file:///android_asset/webkit/".equals(strUrl))
		    {
		        // This exact webkit asset URL loads in the WebView and, unlike the final branch,
		        // does not update lastUrl.
		        return false;
		    }
		    else if ("about:blank".equalsIgnoreCase(strUrl))
		    {
		        // On about:blank, if the previous URL used one of the schemes handed to other apps
		        // here, or "mivorio", that URL is handled again, for example a lastUrl of
		        // "mailto:x" fires the mail intent again; otherwise lastUrl is reloaded so the
		        // blank page is replaced.
		        boolean androidScheme = false;
		        Uri lastUri = Uri.parse(lastUrl);
		        if (lastUri != null) {
                    String oldScheme = lastUri.getScheme();
                    androidScheme = "mivorio".equals(oldScheme)
                            || "tel".equals(oldScheme)
                            || "mailto".equals(oldScheme)
                            || "geo".equals(oldScheme)
                            || "market".equals(oldScheme)
                            || "vnd.youtube".equals(oldScheme)
                            || "sms".equals(oldScheme)
                            || "smsto".equals(oldScheme);
                }

                if (androidScheme) {
		            handleUrlLoading(view, lastUri);
		            return true;
		        }
		        else
		        {
		            // Load the last known URL.
		            view.loadUrl(lastUrl);
		            return true;
		        }
		    }
		    else
		    {
		        // Any other URL is recorded and left for the WebView to load.
		        lastUrl = strUrl;
		        return false;
		    }
		}

		/**
		 * API 24 and later call this request-based overload; it shares all routing with the string
		 * overload through handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
		}
		
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			// A null or empty URL is consumed so the WebView does not navigate, and lastUrl takes
			// that value.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
            return handleUrlLoading(view, Uri.parse(url));
        }
    	
    	@Override
    	public final void onLoadResource(WebView view, String url) {
    	}

    	@Override
    	public final void onPageFinished(WebView view, String url) {
    		// Clears the loading flag, collapses the refresh item and syncs cookies to storage
    		// once the page is done.
    		loading = false;
    		if (refreshItem != null) {
    			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    		}
    		CookieSyncManager.getInstance().sync();
    	}
    	
    	@Override
    	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// Marks loading and expands the refresh item at the start of every page load,
    		// including reloads and back navigation.
    		loading = true;
    		updateRefreshItem();
    	}
    	
    	@Override
    	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	} 

    	@Override
    	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
    }

    /**
     * Grants extra database quota to pages and answers page geolocation prompts from the Android
     * location permissions.
     */
    private final class AppChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5,000,000 bytes gets a quota of
            // 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @SuppressWarnings("NewApi")
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            // While geolocation is off, every prompt is refused at once and the refusal is not
            // retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check whether the permissions are already granted.
            boolean hasPermissions = ContextCompat.checkSelfPermission(
                    Html53527.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                            Html53527.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
            // With both permissions already granted the page is allowed without asking the user.
            if (hasPermissions) {
                    callback.invoke(origin, true, false);
            } else {
                // Stored before any dialog or system request so the later answer can reach the
                // right page.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system says to explain, the dialog is shown first; otherwise the
                // permissions are requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        Html53527.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(
                        Html53527.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String prompt = getString(R.string.location_permission_request);

                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The positive button goes on to the system permission request,
                                // which completes in onRequestPermissionsResult.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Html53527.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Choosing no denies the page without any system permission
                                    // request.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // The same listener serves both buttons and tells them apart by the which
                    // argument.
                    android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(Html53527.this)
                            .setMessage(prompt)
                            .setPositiveButton(android.R.string.yes, clickListener)
                            .setNegativeButton(android.R.string.no, clickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog by back or outside touch counts as a
                                    // denial.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }).create();
                    dlg.show();
                } else {
                    ActivityCompat.requestPermissions(
                            Html53527.this, locationPermissions, 1);
                }
            }
        }
    }
}
