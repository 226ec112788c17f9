/*
 * Hosts a WebView that shows bundled HTML, and sends links with special schemes to other apps
 * instead of loading them. onCreate configures the WebView and picks the first page from an intent
 * extra, the saved instance state or a string resource. HtmlWebViewClient runs each navigation
 * through handleUrl and records currentUrl, which later lets an about:blank navigation be
 * replaced. HtmlChromeClient answers storage quota and geolocation prompts. A pending geolocation
 * prompt is kept in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog answers
 * it. pageLoading and refreshItem are shared by the page callbacks and onCreateOptionsMenu, so the
 * refresh item shows loading whichever of the two happens first.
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

public class Html53533 extends MivorioActivity {

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshItem;
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Places a content ad into contentAdLayout after the superclass has done its own ad
		// loading.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53533_activity_title);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * When false, sms and smsto links go to launchIntent and web links stay in the WebView; when
     * true, non-web links are converted and sent to the default browser.
     */
    private boolean openLinksExternally = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and HtmlChromeClient denies every
     * geolocation prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together, so
     * they stay consistent.
     */
    private boolean zoomEnabled = true;

    /** Web View Activity */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53533_activity_title);

        //Create instance for cookie sync
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for a package com.example it becomes
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its mimetype; if no activity
        // matches, IntentHelper.openUrl is used instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //Open default browser
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

	    String html = "";
	    Intent intent = getIntent();
	    if (intent != null) {
	    	html = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
	    }
	    // getStringExtra returns null when the extra is absent, so both null and empty count as no
	    // page given.
	    if (html == null || html.equals("")) {
		    if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
		    } else {
		    	webView.loadUrl(getString(R.string.Html53533_webview_content));
		    }
	    } else {
	    	webView.loadUrl("file:///android_asset/Html53533" + html);
	    }

    	AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    int pendingMenuState = -1;
    private int pendingRequestCode = -1;

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's onPause is called by name through callWebViewMethod. Cookie syncing stops
        // while paused, and onResume starts it again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and state go into the bundle; onCreate relies on this bundle for
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Refresh reloads the current page and returns true so the event is consumed here.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. It does nothing when
     * webView is null, and it ignores a missing method, an access error or an exception thrown by
     * the method.
     */
    private void callWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException unused) {
        } catch (IllegalAccessException unused) {
        } catch (InvocationTargetException unused) {
        }
    }

    /**
     * Expands the refresh item's action view to show loading; it does nothing until
     * onCreateOptionsMenu has set refreshItem.
     */
    protected final void showStopLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is kept so the page callbacks can expand and collapse it. If a page started
        // before the menu existed, pageLoading makes the loading state show now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showStopLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * These hold the prompt that is waiting on a permission request or on the rationale dialog,
     * between onGeolocationPermissionsShowPrompt and the answer.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results that arrive with no prompt pending, go to the superclass
        // unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access needs at least one result and all of them granted, so {GRANTED, DENIED} gives
        // false and an empty array gives false too.
        boolean canAccess = grantResults.length > 0;
        for(int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                canAccess = false;
                break;
            }
        }
        // The third argument false means WebView does not remember the decision. The pending pair
        // is then cleared, so a later result cannot answer the same prompt twice.
        geoCallback.invoke(geoOrigin, canAccess, false);
        geoCallback = null;
        geoOrigin = null;
    }

    private final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes follow. Disabled geolocation denies the prompt. Both permissions
            // already granted allows it. Otherwise the prompt is stored and the permissions are
            // asked for.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53533.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html53533.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                // With no rationale needed, the system request is made directly. Otherwise a
                // dialog explains first: yes makes the request, while no or cancel denies the
                // stored prompt.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53533.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html53533.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html53533.this, locationPermissions, 1);
                } else {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53533.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html53533.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
                }
            }
        }
    }

    private final class HtmlWebViewClient extends WebViewClient {

        /**
         * Holds the last URL handled, or the intent URI last sent out. The about:blank branch uses
         * it to reload that page or to dispatch that link again.
         */
        String currentUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes its Uri straight to handleUrl; the string overload
            // below parses the URL first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing, and currentUrl takes
            // that value.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // When a page finishes, the loading flag is cleared, the refresh action view collapses
            // and cookies are flushed through CookieSyncManager.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading is set before showStopLoading, so a menu created during the load still
            // shows the loading state.
            pageLoading = true;
            showStopLoading();
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, and false
         * to let the WebView load it. The checks run in order: app URIs, then fixed schemes, then
         * the external-links mode, then the asset and about:blank cases, then the default. For
         * example, an https link with openLinksExternally false reaches the last branch, updates
         * currentUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53533.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL, so the number is shown and not
                // called directly.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openLinksExternally) {
                Uri httpUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        currentUrl = url;
                        return false;
                    }
                    httpUri = IntentFactory.toExternalUri(uri);
                    url = httpUri.toString();
                    try {
                        // Open page with default browser
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                } catch (Exception e) {
                    // The failure toast names the most specific address available: the original
                    // web URI, the converted httpUri, or the raw URI.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                currentUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the default web view handler load it.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replace about:blank with the previous link instead of showing a blank page.
                Boolean interceptAboutBlank = false;
                // The scheme list matches the schemes handleUrl sends to other apps, plus
                // "mivorio".
                Uri previousUri = Uri.parse(currentUrl);
                if (previousUri != null) {
                    String prevScheme = previousUri.getScheme();
                    interceptAboutBlank = "mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme) ||
                            "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme) || "smsto".equals(prevScheme);
                }
                if (interceptAboutBlank) {
                    // The previous link used an intercepted scheme, so handle it again.
                    handleUrl(view, previousUri);
                    return true;
                } else {
                    // Reload the URL which got overridden by about:blank
                    view.loadUrl(currentUrl);
                    return true;
                }
            } else {
                currentUrl = url;
                // Let the default web view handler load it.
                return false;
            }
        }

        private boolean launchIntent(Uri uri, String scheme) {
            // currentUrl is recorded before the attempt, so a following about:blank can dispatch
            // the link again. It returns false and shows a toast if building or starting the
            // intent throws.
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * errorCode is a string resource id shown as a toast on failure, and 0 suppresses the
         * toast. currentUrl is set before the attempt, as in launchIntent.
         */
        private boolean startIntentWithFallback(String action, Uri playUri, int errorCode) {
            currentUrl = playUri.toString();
            try {
                Intent intent = new Intent(action, playUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorCode != 0) {
                    Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request goes to the default WebViewClient behavior, so nothing is intercepted
            // here.
            return super.shouldInterceptRequest(view, url);
        }
    }

}
