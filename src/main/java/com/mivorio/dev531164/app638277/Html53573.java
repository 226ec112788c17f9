/*
 * Shows an HTML page in a WebView on a screen that also loads ads, and sends links the WebView
 * should not load itself to other apps. onCreate configures the WebView and picks the first page
 * from an intent extra, from saved state, or from a string resource; the lifecycle callbacks pause
 * and resume both the WebView and cookie syncing. The inner WebViewHandler decides for each link
 * whether to load it, hand it to an Intent, or show a toast, and keeps the last URL in lastUrl for
 * later about:blank retries. The inner ChromeHandler answers geolocation prompts and keeps the
 * callback and origin in fields until onRequestPermissionsResult delivers the user's answer.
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
import java.lang.reflect.Method;

public class Html53573 extends MivorioActivity {

    /**
     * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; showLoadingIndicator and onPageFinished check it before
     * expanding or collapsing it.
     */
    MenuItem refreshItem;
    int lastState = -1;

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53573_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    private int menuState = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html53573_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished, which need the instance to exist.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeHandler());

        // geolocationEnabled is declared false, so this branch runs only if that default is
        // changed; ChromeHandler reads the same flag to allow or deny location prompts.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new WebViewHandler());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so web databases are stored under the app's own
        // data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so the plugin state is set on API 8 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled, true as declared, drives every zoom and wide-viewport setting together; the
        // on-screen zoom buttons are hidden even when zoom is allowed.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // The WebView does not save downloads itself; each one is offered to an app that can view
        // the URL with its MIME type, and if none exists the URL is opened the plain way.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Html53573.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fall back to opening the URL when no app handles the download
                    IntentHelper.openUrl(Html53573.this.webView.getContext(),url);
                }
            }
        });

        // A non-empty NAVIGATION_PAGE extra wins; otherwise saved state is restored, and on a
        // fresh start the URL from the string resource loads.
        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is missing, which the check below treats
            // like an empty string.
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                String webviewUri = getString(R.string.Html53573_webview_content);
                this.webView.loadUrl(webviewUri);
            }
        } else {
            String webviewUri = ("file:///android_asset/" + "Html53573") + navigationPage;
            this.webView.loadUrl(webviewUri);
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Set and cleared by WebViewHandler; lets onCreateOptionsMenu show the indicator when the menu
     * is built after a page load has already started.
     */
    private boolean loading = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the load callbacks can expand and collapse this item as a progress indicator.
        this.refreshItem = menu.findItem(R.id.refresh);

        if (this.loading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is none does the activity handle
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing before the menu exists; onPageFinished collapses the same item again.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failing call is swallowed, so onPause and onResume work on any API
     * level.
     */
    private void invokeWebViewMethod(String name) {
        // Invoke the WebView method by name, ignoring it if it is not available
        if (this.webView != null) {
            try {
                // Find the method
                Method method = WebView.class.getMethod(name);

                // Invoke it without parameters
                method.invoke(this.webView);
            } catch (NoSuchMethodException e) {
                // If no such method, no prob.
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // If there is an exception while trying to invoke the method
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView while the activity is in the background; stopSync here pairs with
        // startSync in onResume.
        this.invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the same bundle that onCreate passes to restoreState.
        this.webView.saveState(outState);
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
     * With useNativeHandler false, sms and smsto links go through openExternalApp, and the
     * conversion block in handleUrlOverride is skipped.
     */
    private boolean useNativeHandler = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Requested together with request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Hold a pending WebView geolocation request between the prompt and the permission result;
     * both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class WebViewHandler extends WebViewClient {

        /**
         * Last URL handled or loaded; the about:blank branch retries it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the indicator, then flushes cookies to storage.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Page load is finished
            Html53573.this.loading = false;

            if (Html53573.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html53573.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page load is starting
            Html53573.this.loading = true;
            Html53573.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Returns the default response, so the WebView fetches every resource itself.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            final WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri uri = request.getUrl();
            final boolean response = this.handleUrlOverride(view, uri);
            return response;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and its load cancelled by returning true.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            } else {
                final Uri uri = Uri.parse(url);
                final boolean response = this.handleUrlOverride(view, uri);
                return response;
            }
        }

        /**
         * Returns true when the WebView must not load the URI (it was handed off or cancelled) and
         * false to let it load. The checks run in order: app URIs, fixed schemes, native-handler
         * mode, the webkit asset page, the about:blank retry, then a default load.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // App links are checked before any scheme test, so they open outside the WebView
            // even when their scheme is listed below.
            if (UriUtils.isAppUri(uri)) {
                boolean success = IntentHelper.openUri(Html53573.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel URIs are converted by UriUtils.toDialUri and opened with ACTION_DIAL, which
            // shows the dialer without placing the call.
            if ("tel".equals(scheme)) {
                this.openIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                // Each scheme branch returns true even when no app opened; the helper has already
                // shown the failure toast.
                return true;
            } else if (!Html53573.this.useNativeHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalApp(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.openIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.openIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.openIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.openIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // With useNativeHandler set, web links stay in the WebView. Every other link is
            // converted and handed to another app, and the WebView load is cancelled even when
            // opening fails.
            if (Html53573.this.useNativeHandler) {
                Uri newUri = null;
                try {
                    // Web links return false so the WebView loads them itself.
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    // Handle the links that need to be opened with their appropriate apps
                    newUri = IntentFactory.toExternalUri(uri);
                    final String newUrl = newUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the converted URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = newUri.toString();
                            return true;
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            }

            // The webkit asset directory loads inside the WebView without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank page triggers a retry of lastUrl. If its scheme is one of the external
            // schemes listed below, the handler runs again so the link goes back to an app; any
            // other URL is reloaded in the WebView. For example, lastUrl "tel:123" opens the
            // dialer again.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last URL
                boolean processed = false;
                final Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    processed = ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme));
                }

                if (processed) {
                    this.handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }

            // Every other URL is recorded and loaded by the WebView.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI before trying, so an about:blank retry can reuse it; any exception from
         * building or starting the intent gives a toast and false.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                Html53573.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A fallbackMessageId of 0 suppresses the toast; like openExternalApp, it sets lastUrl
         * before starting the intent.
         */
        private boolean openIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                Html53573.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    private final class ChromeHandler extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grows the quota to twice the estimated size: an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off the request is denied. When both permissions are already
            // granted it is allowed for this request only (retain false). Otherwise the callback
            // is stored, and either a rationale dialog is shown or the permissions are requested
            // directly.
            if (Html53573.this.geolocationEnabled) {
                // Location permissions are turned on. See if we have permissions on Android 6+ [API 23]
                if (ContextCompat.checkSelfPermission(Html53573.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html53573.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have permission!
                    callback.invoke(origin, true, false);
                } else {
                    // Ask for location permission
                    Html53573.this.geoCallback = callback;
                    Html53573.this.geoOrigin = origin;

                    // See if we should explain the need to the user for either fine or coarse location
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53573.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html53573.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // 1. Display an explanation to the user
                        String message = Html53573.this.getString(R.string.location_permission_request);

                        // 2. Wait for the user's response and extract the result
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes requests the permissions, and the result arrives in
                                // onRequestPermissionsResult; No denies the stored request at
                                // once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53573.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html53573.this.geoCallback.invoke(Html53573.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button denies the request, so the
                        // WebView still gets an answer.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html53573.this.geoCallback.invoke(Html53573.this.geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53573.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
                        final android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // No need to explain the request, go ahead and ask for the permission
                        ActivityCompat.requestPermissions(Html53573.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * With code 1 and a pending request, access is granted only if the result array is non-empty
     * and every entry is granted: [GRANTED, DENIED] gives false, and an empty array also gives
     * false. The callback is then answered and both fields are cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;

        switch (requestCode) {
            case 1:
                if (this.geoCallback != null && this.geoOrigin != null) {
                    granted = false;

                    if (grantResults.length > 0) {
                        granted = true;

                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    this.geoCallback.invoke(this.geoOrigin, granted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
            // Code 1 with no pending callback falls through to this case, so the superclass
            // handles it like any other request code.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
