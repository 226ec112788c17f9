/*
 * Shows a local HTML archive in a WebView and sends links with non-web schemes to other apps
 * through Intents. onCreate configures the WebView and installs two clients: LinkWebViewClient
 * handles navigation, and ChromeEventClient handles storage quotas and location prompts. onCreate
 * then picks the first page from an Intent extra, saved state or a string resource.
 * LinkWebViewClient.handleUrl decides for each link whether the WebView loads it or it is consumed
 * and handed to an Intent, and it remembers the last link in lastUrl. A location prompt that needs
 * a runtime permission parks its callback in the pendingGeo fields until
 * onRequestPermissionsResult or the rationale dialog answers it.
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

public class Html53559 extends MivorioActivity {
    /**
     * Both location permissions are requested together with request code 1.
     * onRequestPermissionsResult allows location only if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};


    WebView webView;
    MenuItem refreshItem;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActivityHelper adManager = new ActivityHelper();
    int savedIndex = -1;
    private int pendingIndex = -1;
    /**
     * Switches how handleUrl routes links. While false, sms and smsto links go through
     * openExternalUri, and unknown schemes fall through to the WebView. While true, sms and smsto
     * reach the external branch instead, where every non-web link is converted and opened outside
     * the WebView.
     */
    private boolean externalHandling = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still starts the refresh animation.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the whole prompt flow in
     * ChromeEventClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a WebView location request while the system permission dialog is showing. It is set in
     * onGeolocationPermissionsShowPrompt, then answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection, so a method absent
     * on the running platform is skipped silently. Exceptions thrown inside the invoked method
     * arrive as InvocationTargetException and are swallowed too. Nothing happens before onCreate
     * has assigned webView.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(method);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.mivorio.dev531164.app638277.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev531164.app638277.R.string.Html53559_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when adManager enables them for this activity under the key "none".
        return adManager.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.mivorio.dev531164.app638277.R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item, which is why
     * onCreateOptionsMenu checks loading itself.
     */
    protected final void startRefreshAnimation() {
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


        setActivityTitle(
                com.mivorio.dev531164.app638277.R.string.Html53559_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(com.mivorio.dev531164.app638277.R.id.webView1);

        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data directory, named after its package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party cookie APIs exist only from Lollipop (API 21) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable mixed content mode (http content on https pages)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third party cookies
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above ECLAIR_MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView never saves downloads itself. The URL and its MIME type go to any app that
        // can view them. If no app matches, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        String dataPath = "";
        if (intent != null) {
            dataPath = intent.getStringExtra(
                    "com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

        }
        if (dataPath != null && !dataPath.equals("")) {
            String startUrl = "file:///android_asset/" + "Html53559" + dataPath;
            webView.loadUrl(startUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String startUrl = getString(com.mivorio.dev531164.app638277.R.string.Html53559_webview_content);
            webView.loadUrl(startUrl);
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev531164.app638277.R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found no item to
        // animate, so the animation is started here instead.
        refreshItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.refresh);
        if (loading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key first walks back through the WebView history. Only when there is no history
        // left does the activity's default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reload triggers onPageStarted, which starts the refresh animation again.
        if (item.getItemId() == com.mivorio.dev531164.app638277.R.id.refresh) {
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, then stops cookie syncing. onResume reverses both
        // steps in the same order.
        invokeWebViewMethod("onPause");

        // stop syncing cookie data
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked location request is handled here. Every other result
        // goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if there is at least one result and every result is granted. An
        // empty array counts as denied, and [GRANTED, DENIED] gives false. The false third
        // argument keeps the WebView from remembering the decision.
        boolean allowed = grantResults.length > 0;
        for (int res : grantResults)
            if (res != PackageManager.PERMISSION_GRANTED)
                allowed = false;

        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        // Clearing both fields makes a later, unrelated result with code 1 fall through to the
        // superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // resume syncing cookie data
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this state only when no NAVIGATION_PAGE
        // extra is present.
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

    private final class LinkWebViewClient extends WebViewClient {

        /**
         * The last link handled. When the WebView later navigates to about:blank, handleUrl
         * reopens this link. It starts empty.
         */
        String lastUrl = "";

        private LinkWebViewClient() {}

        /**
         * Records the URI in lastUrl before trying, then starts an Intent with the given action.
         * Any exception shows the errorResId toast, unless errorResId is 0, and returns false. The
         * callers in handleUrl ignore the result and consume the link either way.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(Html53559.this.getApplicationContext(),
                            errorResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntentWithFallback, except that IntentHelper.createIntent builds the Intent
         * from the URI and scheme. On failure it always shows the no-app toast.
         */
        private boolean openExternalUri(Uri uri, String action) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, action);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html53559.this.getApplicationContext(),
                        com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link is consumed, so the WebView does not load it, and false when
         * the WebView should load it. The checks run in this order: app URIs, fixed schemes, the
         * externalHandling branch, two special URLs, and then everything else loads in the
         * WebView.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String action = uri.getScheme();
            String uriAsString = uri.toString();
            String shareUriString = null;
            // App URIs are always consumed here, even when openUri fails, so the WebView
            // never tries to load them.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53559.this, uri)) {
                    Toast.makeText(Html53559.this.getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // A tel link becomes a dial URI opened with ACTION_DIAL, which shows the dialer rather
            // than placing a call. Each scheme branch below consumes its link even when no app
            // starts, so the WebView never tries to load it.
            if ("tel".equals(action)) {
                startIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        com.mivorio.dev531164.app638277.R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are routed here only while externalHandling is false. Otherwise they
            // reach the external branch below.
            if (!externalHandling && ("sms".equals(action) ||
                    "smsto".equals(action))) {
                Uri intentUri = IntentFactory.buildUri(uri, 5432);
                openExternalUri(intentUri, action);
                return true;
            }
            if ("mailto".equals(action)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        com.mivorio.dev531164.app638277.R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(action)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(action)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(action)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView. Any other URI is converted by
            // IntentFactory.toExternalUri and opened with IntentHelper.openUrl. A missing app only
            // shows a toast, and the link is still consumed.
            if (externalHandling) {
                Uri httpUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriAsString;
                        return false;
                    }
                    httpUri = IntentFactory.toExternalUri(uri);
                    shareUriString = httpUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), shareUriString);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(Html53559.this.getApplicationContext(), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = shareUriString;
                    return true;
                } catch (Exception ex) {
                }
                // Reached only when something in the try block threw. A web URI gets a toast with
                // its formatted display string. If conversion already succeeded, the converted URI
                // is shown and recorded. Otherwise the original URI is shown.
                if (UriUtils.isWebUri(uri))
                    Toast.makeText(Html53559.this.getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                else if (httpUri != null) {
                    Toast.makeText(Html53559.this.getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = shareUriString;
                    return true;
                } else
                    Toast.makeText(Html53559.this.getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uriAsString;
                return true;
            }

            // This exact asset URL passes straight to the WebView, and lastUrl is left unchanged.
            if ("file:///android_asset/webkit/".equals(uriAsString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriAsString)) {
                Uri lastLinkUri = Uri.parse(lastUrl);
                boolean reopenLastLink = false;
                if (lastLinkUri != null) {
                    String scheme = lastLinkUri.getScheme();
                    if ("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) {
                        reopenLastLink = true;
                    }
                }

                if (reopenLastLink) {
                    handleUrl(view, lastLinkUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary links load in the WebView and become the new lastUrl.
            lastUrl = uriAsString;
            return false;
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Clears the loading flag, collapses the refresh animation and flushes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url,
                                        final Bitmap favicon) {
            // Mark the page as loading
            loading = true;
            startRefreshAnimation();

        }

        @Override
        public final void onReceivedError(final WebView view,
                                          final int errorCode, final String description,
                                          final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request already carries a parsed Uri. The string overload
            // below parses the URL itself.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and it is stored as
            // lastUrl.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }

    private final class ChromeEventClient extends WebChromeClient {
        private ChromeEventClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is enabled and both permissions are already held, the origin is
            // allowed at once. Otherwise the callback is parked, and either the system request
            // runs directly or a rationale dialog appears first. Every answer passes false for
            // retain, so the WebView asks again next time.
            if (geolocationEnabled) {
                boolean granted =
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html53559.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                android.support.v4.content.ContextCompat.checkSelfPermission(Html53559.this,
                                        Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Html53559.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Html53559.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showRationale == false) {
                        ActivityCompat.requestPermissions(
                                Html53559.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener =
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The positive button starts the system request,
                                                // whose result lands in onRequestPermissionsResult.
                                                // The negative button, like a cancel, denies the
                                                // parked callback directly.
                                                switch (which){
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(
                                                                Html53559.this, locationPermissions, 1);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                        break;
                                                }
                                            }
                                        };
                        DialogInterface.OnCancelListener cancelListener =
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                            }
                                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53559.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, buttonListener)
                                .setNegativeButton(android.R.string.no, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

}
