/*
 * Shows bundled HTML pages or a start URL in a WebView, and sends links with app schemes (dialer,
 * SMS, mail, maps, store, video and app links) to other apps through intents. onCreate configures
 * the WebView and picks what to load: an asset page named by an intent extra, then saved state,
 * then a URL from resources. UrlLoadingClient decides for each navigation whether the WebView
 * loads the URL or an intent is launched, and keeps the last handled URL in lastUrl so an
 * about:blank navigation can replay it. ChromeClient answers geolocation prompts, holding the
 * WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult or the rationale
 * dialog resolves it. Page start and finish events set pageLoading and expand or collapse the
 * refresh menu item.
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

public class Html53571 extends MivorioActivity {
    
    WebView webView;

    MenuItem refreshItem;
    /**
     * Expands the refresh item's action view to show loading. It does nothing until
     * onCreateOptionsMenu has stored refreshItem, so that method calls it again when a page is
     * already loading.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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
        return getString(R.string.Html53571_activity_title);
    }

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds queries it with
     * the key "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this,
                      (LinearLayout) findViewById(R.id.contentAdLayout),
                      AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    int pageIndex = -1;
    private int selectedIndex = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53571_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance later in the lifecycle.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        // geolocationEnabled is initialized to false below. In that case WebView geolocation stays
        // off and ChromeClient denies every prompt.
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, so each installed package gets
        // its own path.
        webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and per-WebView third-party cookies are only available from Lollipop
        // on, so older versions skip both calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager mgr = CookieManager.getInstance();
            mgr.setAcceptThirdPartyCookies(webView, true);
        }
        
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // All five zoom settings follow zoomEnabled. The on-screen zoom buttons stay hidden even
        // when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is passed to another app as a VIEW intent with the reported MIME
                // type. If no app claims it, the URL is opened through IntentHelper instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so the check below treats both
        // null and an empty string as no page.
        String page = "";
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        
        if(page == null || page.equals("")) {
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html53571_webview_content));                
            }
        } else {
            String pageUrl = "file:///android_asset/Html53571"+page;
            webView.loadUrl(pageUrl);
        }

        AdLoader.loadAd(this,
                      (LinearLayout) findViewById(R.id.contentAdLayout),
                      AdConfig.AdPlacement.CONTENT);
    }    
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so page events can expand or collapse its action view while a page loads.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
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
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; any other item goes to the superclass.
        if(item.getItemId() != R.id.refresh) return super.onOptionsItemSelected(item);
        if (webView != null) {
            webView.reload();            
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background.
        // onResume reverses both, in the same order.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    /**
     * Requested together with request code 1, which onRequestPermissionsResult uses to recognize a
     * pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions, int[] permissionResults) {
        // Only request code 1 with both a pending callback and an origin is answered here. Every
        // other result goes to the superclass.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean success = true;
            // The origin is allowed only if every result is granted, and an empty result array
            // counts as denial. For example, results {GRANTED, DENIED} give false.
            if(permissionResults.length > 0) {
                for(int result : permissionResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            } else
                success = false;

            // The third argument false tells the WebView not to retain the decision. Clearing both
            // fields afterwards means a later result with code 1 falls through to the superclass.
            geoCallback.invoke(geoOrigin, success, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, grantedPermissions, permissionResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate passes to restoreState
        // when no navigation extra is present.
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
     * Calls a no-argument WebView method by name through reflection. A missing method, access
     * failure or exception from the call is swallowed, so the lifecycle callback always completes.
     */
    private void invokeWebView(String methodName) {
        if(webView != null)
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
    }
    
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the loading state.
     */
    private boolean pageLoading = false;
    private boolean useIntentResolver = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota, the new quota is twice the estimated size.
            // An estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed at once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53571.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html53571.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are held until the permission request or the dialog
                    // returns an answer.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When neither permission needs a rationale, the request is made directly.
                    // Otherwise a dialog explains first: Yes makes the same request, while No or
                    // cancelling denies the origin.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html53571.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html53571.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html53571.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        String locationRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int optionIndex) {
                                switch (optionIndex) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53571.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53571.this)
                                .setMessage(locationRequest)
                                .setPositiveButton(android.R.string.yes, dialogOnClickListener)
                                .setNegativeButton(android.R.string.no, dialogOnClickListener)
                                .setOnCancelListener(dialogOnCancelListener)
                                .create().show();
                    }
                }
            } else {
                // Geolocation is turned off for this screen, so every prompt is denied without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class UrlLoadingClient extends WebViewClient {
        
        /**
         * The most recent URL loaded or handed to another app; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl = "";
        
        /**
         * Builds the intent with IntentHelper.createIntent, using the URI scheme as the action. It
         * records lastUrl before launching, so a failed launch is still remembered, shows a toast
         * on any exception, and returns whether an activity started.
         */
        private boolean launchIntentForUri(Uri uri, String action) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, action);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Launches a plain intent with the given action and URI. An errorNotificationId of 0
         * suppresses the failure toast; the return value tells whether the launch succeeded.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorNotificationId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(errorNotificationId != 0) Toast.makeText(getApplicationContext(), errorNotificationId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed, so the WebView does not load it, and false
         * to let the WebView load it. The checks run in order: app links, tel, SMS (only with the
         * resolver off), mailto, geo, market and vnd.youtube, then the resolver or plain branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // App links are always consumed, even when no app could take them, so the WebView
            // never tries to load them.
            if (UriUtils.isAppUri(uri)) {
                if(!IntentHelper.openUri(Html53571.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // A tel link is turned into a dial URI and opened with ACTION_DIAL. The link is
            // consumed even when no dialer exists, so the WebView never tries to load it.
            if("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With the resolver on, sms and smsto links skip this branch and are converted and
            // opened by the resolver branch below.
            if(!useIntentResolver) {
                if("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
            }

            if("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Resolver branch: web URIs are recorded and left to the WebView. Any other URI is
            // converted to an external URI and opened. An exception from the check, the conversion
            // or the opening falls through to the failure toasts below.
            if (useIntentResolver) {
                String fallbackStr = null;
                Uri fallbackUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriStr;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackStr = fallbackUri.toString();
                    // A missing handler shows a toast, but the link still counts as consumed and
                    // its converted form is recorded.
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackStr;
                    return true;
                } catch (Exception e) {
                }

                // After a failure, a URI that has already been converted is recorded in its
                // converted form. In every case the navigation is consumed, so the WebView never
                // loads a URI the resolver could not handle.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackStr;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriStr;
                return true;
            } else {
                // This exact asset URL is always left to the WebView to load.
                if ("file:///android_asset/webkit/".equals(uriStr)) {
                    return false;
                }
                // a blank page replays the last app-scheme link or reloads the last page
                if ("about:blank".equalsIgnoreCase(uriStr)) {
                    // The scheme list below repeats the app schemes handled above. A scheme added
                    // to the dispatch must also be added here, or a blank page would load that
                    // link in the WebView instead of re-dispatching it. For example, after a
                    // mailto link, lastUrl holds the converted mail URI, and about:blank sends it
                    // back through handleUrl.
                    Uri url = Uri.parse(lastUrl);
                    boolean isApplicationScheme = false;
                    if (url != null) {
                        String lastScheme = url.getScheme();
                        isApplicationScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (isApplicationScheme) {
                        handleUrl(view, url);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            
            // Any other URL is recorded and loaded by the WebView itself.
            lastUrl = uriStr;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }
        
        /**
         * Used from API 24; older versions call the String overload below. Both paths end in
         * handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());            
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String source) {
            // A null or empty URL is consumed without loading, and that value is stored in
            // lastUrl.
            if (source == null || source.equals("")) {
                lastUrl = source;
                return true;
            }
            Uri uri = Uri.parse(source);
            return handleUrl(view, uri);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view ends the loading state that onPageStarted set through
            // updateRefreshItem.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            
            // Flushes cookies to storage after every finished page, in addition to the background
            // syncing that onResume starts.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
