/*
 * Shows HTML content in a WebView and sends links with special schemes (app URIs, tel, sms,
 * mailto, geo, market, vnd.youtube) to other activities instead of loading them. WebViewClientImpl
 * decides for each URL whether the WebView loads it, and keeps the last handled URL in lastUrl so
 * that a later about:blank navigation is replaced by that URL. WebChromeClientImpl answers
 * geolocation prompts. While runtime location permissions are requested, it parks the WebView
 * callback and origin in pendingCallback and pendingOrigin, and onRequestPermissionsResult later
 * completes and clears them. Page start and finish toggle pageLoading and expand or collapse the
 * refresh menu item. onCreateOptionsMenu reads that flag when the menu is built during a load.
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

public class Html53560 extends MivorioActivity {
    /**
     * Assigned from the layout in onCreate; callWebViewMethod and onOptionsItemSelected check it
     * for null, while onKeyDown and onSaveInstanceState use it directly.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why the indicator code
     * checks it before expanding or collapsing.
     */
    MenuItem refreshItem;
    int lastIndex = -1;
    private int unusedCode = -1;
    /**
     * When true, handleUrl sends every URL that isUriUtils.isWebUri rejects outside the WebView,
     * and sms and smsto links take that same path; it starts false.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    /**
     * Read in onCreate to enable WebView geolocation and in onGeolocationPermissionsShowPrompt;
     * while false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The WebView callback and origin of a geolocation prompt, kept across the asynchronous
     * permission request; both are set together and cleared together once a matching result
     * arrives.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; in this class only shouldShowAds uses it.
     */
    private static MivorioActivity.ActivityHelper appHelper = new ActivityHelper();

    /**
     * Looks up a public no-argument WebView method by name and invokes it through reflection. If
     * the method cannot be found or accessed, or if it throws, nothing happens, so onPause and
     * onResume carry on either way.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // ignore
            }
            catch (IllegalAccessException e) {
                // ignore
            }
            catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    private final class WebViewClientImpl extends WebViewClient {
        /**
         * The last URL this client handled, starting empty; the about:blank branch of handleUrl
         * reads it to replay or reload the previous URL.
         */
        String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer overload that takes a request; it delegates to handleUrl, like the string
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (true), so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * Returns true when the URL is consumed here (an activity started or a toast shown) and
         * false to let the WebView load it. The checks run in a fixed order, so app URIs win over
         * every scheme rule, and the special schemes are handled before the openExternally block.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53560.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so a following about:blank replays this
                // mivorio link.
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt into a Uri for ACTION_DIAL; if no
                // activity can dial, the dialer_not_available toast is shown instead.
                String tel = UriUtils.getPhoneNumber(uri);
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(tel, 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto go through launchIntentUri, which builds the intent with
            // IntentHelper.createIntent rather than a plain ACTION_VIEW.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With openExternally set, every URL not caught by a scheme check above leaves the
            // WebView; only URLs that UriUtils.isWebUri accepts stay and load in place.
            if (openExternally) {
                Uri mightBeIntent = null;
                String intent = null;

                try {
                    // Web URIs return false and load in place. Anything else is converted with
                    // toExternalUri and opened; if no app matches, a toast is shown, but the URL
                    // is still consumed.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    mightBeIntent = IntentFactory.toExternalUri(uri);
                    intent = mightBeIntent.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intent;
                    return true;
                }
                catch (Exception e) {
                    // just swallow the exception
                }

                // Reached only when the try block threw. The toast then names the web URI, the
                // converted URI if conversion succeeded, or else the raw URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                }
                else if (mightBeIntent != null) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(mightBeIntent)), 
                        Toast.LENGTH_SHORT).show();
                    lastUrl = intent;
                    return true;
                }

                Toast.makeText(getApplicationContext(),
                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uriString;
                return true;
            }

            // This exact asset directory URL always loads in the WebView, even though lastUrl is
            // left unchanged.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // about:blank itself is never loaded. If lastUrl has one of the special schemes,
            // handleUrl runs on it again and its result is ignored; any other lastUrl, such as an
            // http page, is reloaded with loadUrl.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri uriLastUrl = Uri.parse(lastUrl);
                if (uriLastUrl != null) {
                    String lastScheme = uriLastUrl.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme))
                   {
                        // handle the last special-scheme uri again instead of about:blank
                        handleUrl(view, uriLastUrl);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);
                return true;
            }

            // Every remaining URL loads in the WebView and becomes the new lastUrl.
            lastUrl = uriString;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh indicator, then flushes cookies
            // through the CookieSyncManager created in onCreate.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Records the URI before trying, so a failed launch is still replayed after an
         * about:blank. Any exception shows the given toast, unless the id is 0, and returns false;
         * handleUrl ignores the result and consumes the URL either way.
         */
        private boolean launchAction(String action, Uri uri, int toastResId) {

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            }
            catch (Exception e) {

                if (toastResId != 0) {
                    Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchAction, it records the URI first, but it builds the intent from the URI and
         * scheme; any failure shows the generic no-app toast.
         */
        private boolean launchIntentUri(Uri mightBeIntent, String scheme) {

            lastUrl = mightBeIntent.toString();

            try {
                Intent intent = IntentHelper.createIntent(mightBeIntent, scheme);

                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag lets onCreateOptionsMenu restore the indicator if the menu is built
            // after the load started.
            pageLoading = true;
            startLoadingIndicator();
        }
    }

    private final class WebChromeClientImpl extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When both location permissions are held, the prompt is allowed at once. Otherwise
            // the system permission request (or a rationale dialog) runs, and the answer reaches
            // the callback later.
            if (geolocationEnabled) {

                // ask the user unless both location permissions are already granted
                if (ContextCompat.checkSelfPermission(Html53560.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Html53560.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // save these away to invoke again if permission is granted by user
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // activity must override onRequestPermissionsResult to receive the results
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53560.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html53560.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // No rationale is needed, so the system dialog is requested directly; its
                        // answer arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Html53560.this, locationPermissions, 1);
                        return;
                    }
                    else {
                        // A rationale is shown first. Yes leads to the same permission request,
                        // while No or cancelling denies through the pending callback without
                        // clearing it.
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53560.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53560.this)
                            .setMessage(msg).setPositiveButton(android.R.string.yes, closeListener).setNegativeButton(android.R.string.no, closeListener).setOnCancelListener(cancelListener).create().show();
                        return;
                    }
                }

                // Both permissions are granted, so the origin is allowed; false means the decision
                // is not retained.
                callback.invoke(origin, true, false);
            }
            else {
                // Geolocation is off, so every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53560_activity_title);
    }


    /*
     * Returns whether ads should be enabled for this activity
     */
    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared helper, together with this activity and the
        // fixed key passed here.
        return appHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // After the base class loads its ads, the content placement is loaded into
        // contentAdLayout, the same placement onCreate loads directly.
        AdLoader.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53560_activity_title);

        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClientImpl wcc = new WebChromeClientImpl();
        webView.setWebChromeClient(wcc);
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed HTTP content is allowed in compatibility mode and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, so zooming is by
        // gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an activity for the URL and MIME type; if none matches, the URL
        // is opened through IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();

        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        // A navigation page from the intent takes precedence. Without one, the saved WebView state
        // is restored, and on a fresh start the default URL from Html53560_webview_content is
        // loaded.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(this.getString(R.string.Html53560_webview_content));
            }
        }
        else {
            final String url = "file:///android_asset/Html53560" + page;
            webView.loadUrl(url);
        }

        AdLoader.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT
        );
    }

    /*
     * MenuItem refresh
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captures the refresh item; if a page is already loading, the indicator is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startLoadingIndicator();
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back button to go back to previous pages within the web view
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here, by reloading the current page; other items go to
        // the superclass.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is pending. An empty grantResults (an
        // interrupted request) counts as a denial, and [GRANTED, DENIED] also gives false.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            pendingCallback.invoke(pendingOrigin, allGranted, false);
            // Cleared after use so a later result cannot invoke the same callback again.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // onCreate restores the WebView's state when no navigation page is given.
        webView.saveState(saveInstanceState);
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
