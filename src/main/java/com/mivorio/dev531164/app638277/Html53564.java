/*
 * Hosts a WebView that shows bundled HTML and routes the links it opens. onCreate sets up the
 * WebView and picks the first page: a page named by an intent extra under the app's Html53564
 * asset folder, a saved WebView state, or a default URL from resources. ChromeClient answers
 * database quota and geolocation prompts. A geolocation prompt stores its callback and origin in
 * fields until onRequestPermissionsResult answers it with request code 1. UrlLoadingClient sends
 * special-scheme links to other apps and keeps ordinary links in the WebView. Its page start and
 * finish callbacks set pageLoading, which decides, together with the refreshItem captured when the
 * menu is built, whether the refresh action view is expanded.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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

public class Html53564 extends MivorioActivity {

    int pendingState = -1;
    private int lastState = -1;

    /**
     * Assigned in onCreate, so the methods that use it without a null check assume onCreate has
     * run.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so code that touches it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * When true, links that are not web links leave the app through the externalUrlHandling branch
     * of handleUrlOverride, and sms and smsto links skip their own branch and fall through to that
     * branch.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set to true by onPageStarted and to false by onPageFinished. It lets onCreateOptionsMenu
     * expand the refresh item when the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient may grant
     * location prompts at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with
     * this activity and the key "none".
     */
    private static MivorioActivity.ActivityHelper adsHelper = new MivorioActivity.ActivityHelper();

    @Override
    public final String[] getActivityClasses() {
        // Read from the string array resource on every call, not cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53564_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        // Runs the base loading first, then fills the contentAdLayout container with the CONTENT
        // placement, the same call onCreate makes.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches to
     * answer a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView.
     * Any reflection failure is swallowed, so a missing method is a silent no-op, and nothing
     * happens while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException x) {
            } catch (IllegalAccessException x) {
            } catch (InvocationTargetException x) {
            }
        }
    }

    /**
     * Expands the refresh item's action view. It is called from onPageStarted and from
     * onCreateOptionsMenu, so the expanded state appears whichever of the two comes first.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53564_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
        // unless createInstance has been called first, so this must stay ahead of those callbacks.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView geolocation setting is only switched on when the flag is set; otherwise it
        // keeps its default.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting only exist from Lollipop on, so
        // older devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom support, built-in controls, overview mode and wide viewport all follow zoomEnabled,
        // while the on-screen zoom buttons stay hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {

                // A download is handed to another app as a view of the URL with its MIME type. If
                // no activity accepts that pair, IntentHelper.openUrl gets the bare URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException x) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html53564_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html53564" + navigationPage;
            webView.loadUrl(url);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is captured here. If onPageStarted already ran, pageLoading is true and
        // the item is expanded at once, because updateRefreshItem found no item earlier.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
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
        // Back first walks the WebView history; only when there is no earlier page does the key
        // reach the default handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return (true);
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Returns true even when webView is null, so the refresh selection is always consumed
        // here.
        case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            return (true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses the WebView through the reflective onPause call and stops cookie syncing;
        // onResume reverses both steps.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Hold the geolocation prompt that is waiting on the runtime permission dialog. ChromeClient
     * sets them and onRequestPermissionsResult clears them after answering.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location is accepted only when every result is granted. For example, [GRANTED, DENIED]
        // gives false, and an empty array (an interrupted request) also gives false. The false
        // third argument tells the WebView not to retain the decision. The fields are cleared so a
        // later result cannot answer the same prompt twice.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean accepted = false;
            if (grantResults.length > 0) {
                accepted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        accepted = false;
                        break;
                    }
                }
            }
            locationCallback.invoke(locationOrigin, accepted, false);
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

        // The saved history is what onCreate restores when it is started again without a page
        // extra.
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
     * Supplies WebView callbacks for storage quota and location prompts.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size. For example, an estimate of 5,000,000 bytes sets
            // the quota to 10,000,000 bytes. A database that grows beyond that reaches this
            // callback again.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {

            // When both location permissions are already granted, the prompt is allowed at once.
            // Otherwise the callback is stored and the runtime request answers it later, either
            // directly or after a rationale dialog whose No button or cancel denies the prompt at
            // once.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53564.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html53564.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request is made, so onRequestPermissionsResult and the dialog
                // listeners have the callback to answer.
                locationCallback = callback;
                locationOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53564.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html53564.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    OnClickListener ocl = new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                locationCallback.invoke(locationOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html53564.this, locationPermissions, 1);
                                break;
                            }
                        }
                    };
                    OnCancelListener occl = new OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html53564.this).setMessage(message).setPositiveButton(android.R.string.yes, ocl).setNegativeButton(android.R.string.no, ocl).setOnCancelListener(occl).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html53564.this, locationPermissions, 1);
                }
            } else {
                // With geolocation disabled, every prompt is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads funnel into handleUrlOverride. Returning true means
     * the link was dealt with here, and false lets the WebView load it. lastUrl remembers the most
     * recent link so a following about:blank can be replayed.
     */
    private final class UrlLoadingClient extends WebViewClient {

        /**
         * This overload is the one called from Android N on; the String overload below serves
         * older versions.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
            return handleUrlOverride(webView, request.getUrl());
        }

        String lastUrl = "";

        /**
         * Schemes are tested in a fixed order: app URIs, then tel, sms and smsto, mailto, geo,
         * market and vnd.youtube. Every special-scheme branch returns true even when the launch
         * fails, so the WebView never tries to load those schemes itself.
         */
        private boolean handleUrlOverride(final WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are never loaded in the WebView. They go to another app, and a failure
            // only shows a toast. Returning true still consumes the load.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53564.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                String number = UriUtils.getPhoneNumber(uri);
                Uri telUri = IntentFactory.buildUri(number, 5432);
                launchActionOrToast(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri baseUri = IntentFactory.buildUri(uri, 5432);
                launchIntentForUri(baseUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri baseUri = IntentFactory.buildUri(uri, 5418);
                launchActionOrToast(Intent.ACTION_VIEW, baseUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri baseUri = IntentFactory.buildUri(uri, 5418);
                launchActionOrToast(Intent.ACTION_VIEW, baseUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri baseUri = IntentFactory.buildUri(uri, 5432);
                launchActionOrToast(Intent.ACTION_VIEW, baseUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri baseUri = IntentFactory.buildUri(uri, 5383);
                launchActionOrToast(Intent.ACTION_VIEW, baseUri, R.string.no_app_found_to_open_url);
                return true;
            } else {

                // When externalUrlHandling is set, every other link is handed out of the
                // app, except web and file links, which stay in this WebView by returning false.
                if (externalUrlHandling) {
                    Uri platformUri = null;
                    String platformUrl = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        platformUri = IntentFactory.toExternalUri(uri);
                        platformUrl = platformUri.toString();
                        try {
                            IntentHelper.openUrl(webView.getContext(), platformUrl);
                        } catch (ActivityNotFoundException x) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = platformUrl;
                        return true;
                    } catch (Exception x) {
                        // The toast names the most specific URL known at the time of the failure:
                        // the formatted web URL, then the converted platform URI if conversion
                        // succeeded, otherwise the original URI.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                    .show();
                            lastUrl = url;
                            return true;
                        } else if (platformUri != null) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(platformUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = platformUrl;
                            return true;
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        }
                    }
                } else {

                    // This asset URL loads in place without being recorded in lastUrl.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    }
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // A blank page after a special-scheme link: handle that link again instead
                        boolean special = false;

                        // lastUrl is recorded by every special-scheme branch, so a blank page
                        // right after, say, a mailto link re-runs the mailto handling instead of
                        // showing an empty page. Any other previous URL is reloaded in the
                        // WebView.
                        Uri prev = Uri.parse(lastUrl);
                        if (prev != null) {
                            String lastScheme = prev.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                special = true;
                            }
                        }
                        if (special) {
                            handleUrlOverride(webView, prev);
                            return true;
                        }
                        webView.loadUrl(lastUrl);
                        return true;
                    }
                    // Ordinary links are recorded and then returned as false so the WebView loads
                    // them itself.
                    lastUrl = url;
                }
                return false;
            }
        }

        /**
         * Records the URL before trying the launch, so an about:blank replay reaches it even when
         * the launch failed. An errorStringId of 0 suppresses the toast. Callers here ignore the
         * returned flag.
         */
        private boolean launchActionOrToast(String action, Uri baseUri, int errorStringId) {
            lastUrl = baseUri.toString();
            try {

                Intent intent = new Intent(action, baseUri);
                startActivity(intent);
                return true;
            } catch (Exception x) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(webView, uri);
            }
            lastUrl = url;
            return true;
        }

        /**
         * The intent is built from the URI and its scheme by IntentHelper.createIntent. Any
         * failure, whether building or starting it, ends in the same generic toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception x) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // No request is intercepted; the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh item, then writes the cookies of
            // the finished page to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the refresh item is updated, so a menu built later during
            // this load also shows it expanded.
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Load errors get no handling here.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

}
