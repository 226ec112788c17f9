/*
 * Hosts a single WebView screen that shows bundled HTML pages or a default URL, and hands link
 * clicks, downloads and location prompts to other apps or to runtime permissions. onCreate
 * configures the WebView, installs HtmlWebClient and HtmlChromeClient, then picks the first page
 * from an intent extra, saved state or a string resource. HtmlWebClient sends each navigation
 * through handleUrlOverride, which dispatches special schemes as intents and records the last
 * target in lastUrl so that an about:blank load can be replayed. HtmlChromeClient and
 * onRequestPermissionsResult share pendingLocationCallback and pendingOrigin, which carry a
 * geolocation prompt across the asynchronous permission request. Lifecycle callbacks pause and
 * resume both the WebView and cookie syncing.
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

/**
 * The overrides below supply the base activity's hooks for title, layout, activity type, class
 * list and ad placement.
 */
public class Html53526 extends MivorioActivity {
    /**
     * Assigned in onCreate from the layout; the refresh handler and invokeWebViewMethod check it
     * for null before use.
     */
    WebView webView;
    /**
     * Set when the options menu is built; page callbacks can fire before that, so each use checks
     * it for null.
     */
    MenuItem refreshItem;

    private int unusedIndex = -1;

    /**
     * When true, sms/smsto links skip launchUriIntent, and any unlisted non-web scheme is
     * converted and opened outside the WebView instead of being loaded.
     */
    private boolean externalSchemeHandling = false;

    /**
     * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the loading
     * indicator if the menu is created mid-load.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page location prompt is refused.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomControlsEnabled = true;

    private static ActivityHelper helper = new ActivityHelper();

    //region Overrides
    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the helper reports the "none" key as enabled for this activity.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53526_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then the content ad is placed in the layout's ad
        // container.
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse its action view as the loading indicator.
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted already fired, so the indicator is restored
        // from the flag here.
        if (this.pageLoading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            // Expanding the action view displays the loading indicator; onPageFinished collapses
            // it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the base class; refresh is consumed even when no WebView exists yet.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html53526_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        // The WebView setting follows the same flag that the chrome client checks when a page asks
        // for location.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases live under the app's private data folder built from the package name, for
        // example /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist from API 21, so they are set
        // only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1 (7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        // Pinch zoom follows the flag, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // The WebView saves nothing itself; each download is offered to another app as a VIEW
        // intent typed with the server's MIME type.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Page choice order: a path in the navigation extra wins, then saved WebView state, then
        // the default URL from resources.
        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        // getStringExtra yields null when the extra is absent, so both null and empty fall through
        // to the other sources.
        if (pageUrl != null && !pageUrl.equals("")) {
            pageUrl = "file:///android_asset/Html53526" + pageUrl;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html53526_webview_content));
        }

        // The content ad is requested here as well as in loadAds.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the bundle so onCreate can restore it when no navigation
        // extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    protected void onResume() {
        super.onResume();
        // Called by reflection; a missing method or a failing call is swallowed rather than
        // crashing the activity.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it; nothing happens before
     * the WebView is created.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    //region Privates and callbacks
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first; only with no history left does the key reach the base
        // class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes page navigations and tracks load state for the refresh indicator.
     */
    private final class HtmlWebClient extends WebViewClient {
        /**
         * Last target URL handled or loaded here; an about:blank navigation replays it. Starts
         * empty.
         */
        String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed: nothing loads and lastUrl takes the same value.
            if(url==null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            // The string callback and the request-based one both end in handleUrlOverride.
            return handleUrlOverride(view, uri);
        }

        /**
         * Returns true when the navigation is dealt with here (intent, toast or reload) and false
         * when the WebView should load it. Checks run in order: app URIs, fixed schemes, the
         * external branch, then the asset and about:blank cases.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App URIs go to IntentHelper; on failure a toast names the URI, yet the navigation is
            // still consumed.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53526.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The dialer is opened with a number taken from the URI; the fallback toast
                // appears if starting it fails.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemeHandling) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            }
            // The asset webkit root loads normally and does not change lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                // Let the WebView load this URL itself.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // about:blank replays the previous target: a listed scheme is sent through
                // handleUrlOverride again, anything else is reloaded, so after an ordinary http
                // page the blank load shows that page again.
                Uri lastUri = Uri.parse(lastUrl);
                boolean knownScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    knownScheme = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (knownScheme) {
                    handleUrlOverride(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Ordinary URLs are recorded and left to the WebView.
            lastUrl = urlString;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ variant; the request's URI goes straight through.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Records the target before launching so a following about:blank can replay it; any
         * failure shows the generic no-app toast.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Any exception, not only a missing handler, shows the fallback message; a fallbackId of 0
         * suppresses the toast.
         */
        private boolean launchIntentWithFallback(final String action,
                                                 final Uri uri,
                                                 final int fallbackId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackId != 0) {
                    Toast.makeText(getApplicationContext(),
                            fallbackId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the indicator and flushes cookies after each
            // finished page.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showing the indicator so a menu built mid-load shows it too.
            pageLoading = true;
            showRefreshIndicator();
        }
        @Override
        public final void onLoadResource(WebView view, String url) { }
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
    }

    /**
     * Raises web database quotas and answers page geolocation prompts, deferring to runtime
     * permissions when needed.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                               long currentQuota, long estimatedSize,
                                               long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each over-quota request is granted at twice the estimate, so an estimated 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions granted the origin is allowed at once, and the third
                // argument false means the decision is not retained.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53526.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html53526.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any request because the answer arrives later, in
                // onRequestPermissionsResult or a dialog listener.
                pendingLocationCallback = callback;
                pendingOrigin = origin;

                // When neither permission needs a rationale, the system permission dialog is
                // requested directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53526.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html53526.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html53526.this, locationPermissions, 1);
                    return;
                }

                // Otherwise an explanation dialog comes first: yes requests the permissions, no or
                // cancel denies the origin.
                String message = getString(R.string.location_permission_request);
                // One listener serves both buttons and branches on which one was pressed.
                DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingLocationCallback.invoke(pendingOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html53526.this, locationPermissions, 1);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingLocationCallback.invoke(pendingOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53526.this);
                android.support.v7.app.AlertDialog aDialog = builder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, positiveClick)
                        .setNegativeButton(android.R.string.no, positiveClick)
                        .setOnCancelListener(cancelListener)
                        .create();
                aDialog.show();
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    int pendingState = -1;

    /**
     * Hold the page's pending location request between the prompt and the permission result.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending callback and origin is consumed here; everything else
        // reaches the base class.
        switch (requestCode) {
            case 1: {
                if (pendingLocationCallback != null && pendingOrigin != null) {
                    // Access is granted only when the result array is non-empty and every entry is
                    // granted; an empty array, as from an interrupted request, counts as denial.
                    boolean all = false;
                    if (grantResults.length > 0) {
                        all = true;
                        for (int r : grantResults) {
                            if (r != PackageManager.PERMISSION_GRANTED) {
                                all = false;
                                break;
                            }
                        }
                    }
                    pendingLocationCallback.invoke(pendingOrigin, all, false);
                    // Clearing the pair keeps a later result from invoking the same callback
                    // again.
                    pendingLocationCallback = null;
                    pendingOrigin = null;
                    return;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion
}
