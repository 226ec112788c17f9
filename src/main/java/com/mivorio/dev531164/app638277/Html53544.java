/*
 * Hosts a WebView that shows either a page from the app's assets, restored history or a start URL
 * from resources, and sends links with special schemes to other apps through intents.
 * UrlWebViewClient decides for each navigation whether the WebView loads the URL or an outside
 * activity handles it. It remembers the last URL so that an about:blank load can return to it.
 * GeoChromeClient answers geolocation prompts and stores the WebView callback and origin in fields
 * until the dialog or onRequestPermissionsResult completes them. onCreate sets up the settings,
 * clients and download handling before the first load, and the refresh menu item mirrors the
 * page-loading state.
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

public class Html53544 extends MivorioActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, which
     * keeps location results apart from other requests.
     */
    private final static int PERMISSION_LOCATION_REQUEST = 1;

    /**
     * Both location permissions are requested together, and a prompt is allowed only when both are
     * held.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Set in onCreate from the layout; onKeyDown and onSaveInstanceState use it later without a
     * null check.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs, so page events that fire before the menu exists skip
     * the icon change.
     */
    MenuItem refreshItem;

    int navigationIndex = -1;

    private int pendingRequest = -1;

    /**
     * When true, URLs that are not web URIs are opened outside the app, and sms and smsto links
     * lose their own branch and go down that external path.
     */
    private boolean externalLinks = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading state for a load that began before the menu was built.
     */
    private boolean pageLoading = false;

    /**
     * Controls both the WebView geolocation setting in onCreate and whether prompts are processed
     * at all or denied at once.
     */
    private boolean geoEnabled = false;

    /**
     * Feeds every zoom and wide-viewport setting in onCreate, while the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt's callback while the rationale dialog or the system permission
     * request is pending; a permission result clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    /**
     * Origin paired with geoCallback; both must be non-null for onRequestPermissionsResult to
     * treat a location result as its own.
     */
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
     * failed call is swallowed, so the lifecycle callback that asked for it carries on.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * @return Activity class names.
     */
    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53544_activity_title);
    }

    /**
     * Static, so every instance of this activity shares it; shouldShowAds queries it with the key
     * "none".
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate and loadAds
        // later find by id.
        setContentView(R.layout.webview_main);
    }



    @Override
    public final void loadAds() {

        // The parent's ad loading runs first, then the content ad slot in this layout is filled
        // with the default placement.
        super.loadAds();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);

    }

    /**
     * Returning true from its URL callbacks stops the WebView from loading a URL, and false lets
     * it load. Along the way it records the URL in lastUrl for about:blank recovery.
     */
    private final class UrlWebViewClient extends WebViewClient {

        /**
         * Most recent URL handled or loaded. handleUrl updates it in every branch except the
         * asset-root and about:blank branches, and both launch helpers update it too.
         */
        String lastUrl = "";

        /**
         * Branches are tested in a fixed order, so app URIs, tel, mailto, geo, market and
         * vnd.youtube are always sent out through intents whatever externalLinks says. With
         * externalLinks false, sms and smsto are also launched here, and unmatched URLs fall to
         * the last branches.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53544.this, uri)) {
                    // The toast shows the URI's display form, and lastUrl is updated whether or
                    // not the open succeeded.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and started with ACTION_DIAL, which opens
                // the dialer with the number rather than placing the call.
                launchUrlIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The intent for sms and smsto is built by IntentHelper.createIntent from the URI
                // and its scheme.
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                launchUrlIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchUrlIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchUrlIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchUrlIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (externalLinks) {

                // Try to launch the URL in an external browser if external links is enabled.

                String externalUrl = null;
                // Declared outside the try so the fallback below can tell whether conversion to an
                // external URI had already worked when the failure happened.
                Uri intentUri = null;

                try {

                    // Web and file pages stay inside the WebView even when external links are enabled;
                    // returning false lets the WebView load them itself.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // An exception from the conversion, or any exception other than
                    // ActivityNotFoundException while opening, skips to the toast fallback below.
                    intentUri = IntentFactory.toExternalUri(uri);
                    externalUrl = intentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);

                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;

                } catch (Exception ex) {
                    // Fall through and show a toast.
                }

                // The message names the external URI when conversion had worked and the original
                // URI otherwise. Every path out of this branch returns true, so the WebView never
                // loads the URL.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load it.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {

                // On about:blank, go back to the last URL.
                Uri last = Uri.parse(lastUrl);
                // An about:blank load is blocked and replaced. If the last URL used one of the
                // schemes listed below it goes through handleUrl again; otherwise the WebView
                // reloads it. For example, after a mailto link opened an email app, a following
                // about:blank launches that mailto intent again instead of showing a blank page.
                boolean openLast = false;

                if (last != null) {

                    String lastScheme = last.getScheme();

                    // These are the schemes whose last URL is sent back through handleUrl; any
                    // other scheme, such as http, is simply reloaded in the WebView.
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {

                        openLast = true;
                    }
                }

                if (openLast) {
                    // The recursion ends because last has one of the listed schemes and therefore
                    // cannot take this about:blank branch again.
                    handleUrl(view, last);

                } else {
                    view.loadUrl(lastUrl);
                }

                return true;

            } else {
                // Ordinary URLs are recorded and left for the WebView to load itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Launches an intent for the uri, showing a toast on error.
         * @param uri Uri of the intent.
         * @param scheme Scheme of the uri.
         * @return true if no error.
         */
        private boolean launchIntent(Uri uri, String scheme) {

            // Recorded before the launch, so even a failed launch becomes the URL that a later
            // about:blank returns to.
            lastUrl = uri.toString();

            boolean launched = true;

            // Any exception from building or starting the intent is caught and reported with the
            // generic no-app message.
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

            } catch (Exception ex) {

                launched = false;

                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return launched;
        }

        /**
         * Launches an intent using the action and uri, and returns false with a toast if it fails.
         * @param action Action of the intent.
         * @param uri Uri of the intent.
         * @param notFoundThrowReason String resource id to use as your description of the error if it fails.
         * @return true if the intent was started, false if not.
         */
        private boolean launchUrlIntent(String action, Uri uri, int notFoundThrowReason) {

            // As in launchIntent, lastUrl is set before the attempt so a failure still counts as
            // the last URL.
            lastUrl = uri.toString();

            boolean launched = true;

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

            } catch (Exception ex) {

                launched = false;

                // A resource id of 0 means no message, so the failure stays silent apart from the
                // false result.
                if (notFoundThrowReason != 0) {
                    Toast.makeText(getApplicationContext(), notFoundThrowReason, Toast.LENGTH_SHORT).show();
                }
            }

            return launched;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh action view that onPageStarted
            // expanded, and pushes cookies to persistent storage.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The expanded refresh action view is the loading indicator until onPageFinished
            // collapses it.
            pageLoading = true;

            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * WebView calls this overload on API 24 and later and the string overload on older
         * versions; both end in handleUrl.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Null or empty URLs are blocked and stored as lastUrl without reaching handleUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }
    }

    /**
     * Updates the refresh icon.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Answers storage-quota requests and geolocation prompts raised by page scripts.
     */
    private final class GeoChromeClient extends WebChromeClient {

        /**
         * Grants double the page's estimate; for example, an estimated 5 MB database gets a 10 MB
         * quota.
         */
        @Override
        public final void onExceededDatabaseQuota(java.lang.String url, java.lang.String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Request twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geoEnabled off, every origin is denied at once. With it on, the origin is
            // allowed only when both runtime permissions are already held. The third callback
            // argument, false, means the answer is not retained, so the page is asked again on its
            // next request.
            if (geoEnabled) {

                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53544.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html53544.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                } else {

                    // Save the callback for when permission is granted later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // shouldShowRequestPermissionRationale is true after an earlier denial without
                    // "don't ask again", so an explanation dialog comes first; otherwise the
                    // system permission dialog is requested straight away.
                    boolean supportRequest = ActivityCompat.shouldShowRequestPermissionRationale(Html53544.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html53544.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (supportRequest) {

                        // Let the user know why we need the permission.
                        String request = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                // Only the yes and no buttons are handled. Yes leads to
                                // requestPermissions, whose result reaches
                                // onRequestPermissionsResult while the saved callback and origin
                                // are still in place.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Ask again!
                                        ActivityCompat.requestPermissions(Html53544.this, locationPermissions, PERMISSION_LOCATION_REQUEST);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Leave the callback with false.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button denies the origin the
                        // same way as no.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Leave the callback with false.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder aletrDialog = new android.support.v7.app.AlertDialog.Builder(Html53544.this)
                                .setMessage(request)
                                .setPositiveButton(android.R.string.yes, clickListener)
                                .setNegativeButton(android.R.string.no, clickListener)
                                .setOnCancelListener(cancelListener);

                        aletrDialog.create().show();

                    } else {

                        // Request the permission directly.
                        ActivityCompat.requestPermissions(Html53544.this, locationPermissions, PERMISSION_LOCATION_REQUEST);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Completes a saved geolocation prompt: the origin is allowed only if the result array is
     * non-empty and every entry is granted. For example, results of GRANTED then DENIED deny it,
     * and so does an empty array, which Android sends when the request is interrupted. The saved
     * pair is cleared afterward so a later result cannot answer a stale prompt. Other request
     * codes, or a location result with nothing saved, go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequestType, String[] permissions, int[] grantResults) {

        // If we have a pending permission request, handle it now and exit.
        boolean handled = false;

        if (permissionRequestType == Html53544.PERMISSION_LOCATION_REQUEST) {
            if (geoCallback != null && geoOrigin != null) {
                handled = true;
                // Assume permission denied.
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

                geoCallback = null;
                geoOrigin = null;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(permissionRequestType, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53544_activity_title);

        // Must run before CookieSyncManager.getInstance is used in onPageFinished, onPause and
        // onResume, which would otherwise throw.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before the first loadUrl below, so the first navigation
        // already goes through UrlWebViewClient.
        webView.setWebChromeClient(new GeoChromeClient());

        if (geoEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable HTML5 Local Storage
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView load some insecure subresources on secure pages.
            // Third-party cookies are allowed for this WebView; both calls exist only from
            // Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cm = CookieManager.getInstance();

            cm.setAcceptThirdPartyCookies(webView, true);
        }

        // Enable Plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type. If no such
        // app exists, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Choice of first page: a navigation page extra wins over saved state, and saved state
        // wins over the start URL resource. So a recreated activity that was launched with the
        // extra reloads that asset page rather than restoring its history.
        String navPage = "";
        Intent i = getIntent();

        if (i != null) {
            navPage = i.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            // Open the requested page from the assets.
            String localUrl = "file:///android_asset/Html53544" + navPage;
            webView.loadUrl(localUrl);

        } else if (savedInstanceState != null) {
            // Restores the history and current page saved by onSaveInstanceState.
            webView.restoreState(savedInstanceState);

        } else {

            // Start it up.
            String webViewContent = getString(R.string.Html53544_webview_content);
            webView.loadUrl(webViewContent);
        }

        // The content ad slot is filled once the WebView is set up.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu may be built after a page has already started loading, so the refresh view is
        // expanded here when pageLoading is already true.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.refreshItem != null && this.pageLoading) {
            this.updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only when there is no history does the key
        // fall to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean result = true;

        // Refresh reloads the current page and consumes the event; other items are left to the
        // superclass.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores the WebView state when no navigation page is requested.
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
