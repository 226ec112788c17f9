/*
 * Shows HTML pages in a WebView inside an activity base class that also handles ads and titles.
 * onCreate configures the WebView, then picks what to show: an asset path taken from the
 * NAVIGATION_PAGE intent extra, else the saved WebView state, else a URL held in a string
 * resource. Each navigation goes through ArchiveWebViewClient.handleUrl, which hands special
 * schemes to other apps through intents and records the last URL, so that an about:blank arriving
 * afterwards can be dispatched again. ArchiveChromeClient answers geolocation prompts and stores
 * the callback and origin in fields that onRequestPermissionsResult later reads under request code
 * 1. The page callbacks set pageLoading and expand or collapse the refresh item, and the lifecycle
 * methods pause or resume both the WebView and cookie sync.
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

public class Html53579 extends MivorioActivity {
    int lastState = -1;
    /**
     * Both location permissions are requested together under code 1, from the direct request and
     * from the dialog's positive button; onRequestPermissionsResult grants access only if every
     * entry comes back granted.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static ActivityHelper adChecker = new ActivityHelper();

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run first.
     */
    WebView webView;
    @Override
    public final
    String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final
    String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final
    String getActivityTitle() {
        return getString(R.string.Html53579_activity_title);
    }

    @Override
    protected final
    boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    @Override
    protected final
    void setContentLayout() {
        // The inflated layout must contain webView1 and contentAdLayout, because onCreate and
        // loadAds look both up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public final
    void loadAds() {
        super.loadAds();

        // onCreate requests the same CONTENT placement into the same layout at its end.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no parameters; if the name is
                // missing, the NoSuchMethodException is swallowed and the lifecycle call does
                // nothing.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Stays null until onCreateOptionsMenu runs, which is why refreshMenuItem and onPageFinished
     * check it before use.
     */
    MenuItem refreshItem;
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            // Expanded while a page loads; onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public
    void onBackPressed() {
        // A back press that has WebView history is consumed earlier, in onKeyDown, so it never
        // reaches this call.
        super.onBackPressed();
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53579_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        // The chrome client checks the same flag and denies every location prompt while it is
        // false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, so they are
        // set only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The strict greater-than applies plugin state only above API 7, that is from API 8 up.
        if ( Build.VERSION.SDK_INT >  Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all five zoom settings; on-screen zoom buttons stay hidden even when
        // pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final
            void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app views this URL and MIME type; only
                // ActivityNotFoundException is caught, and it falls back to IntentHelper.openUrl.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts empty, and is replaced by the extra, which may be null if the intent does not
        // carry it.
        String page = "";
        Intent callingIntent = this.getIntent();
        if (callingIntent != null) {
            page = callingIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html53579" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html53579_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted can fire before the menu exists, so the item is expanded here when a load
        // is already under way.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected
    void onDestroy() {
        super.onDestroy();
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is none does the key go to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true even when webView is null, so the refresh item is always treated as handled
        // here.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected
    void onPause() {
        super.onPause();
        // WebView pause comes after super, then cookie syncing stops; onResume does the same steps
        // in reverse roles.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    private int unusedIndex = -1;
    /**
     * When false, sms and smsto links are opened here as intents. When true, those schemes fall
     * through to the external branch of handleUrl instead.
     */
    private boolean handleExternalUrls = false;
    /**
     * Written only by the page-start and page-finish callbacks and read by onCreateOptionsMenu.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The callback and the origin are set together when a permission request starts, and are
     * cleared together after its result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public
    void onRequestPermissionsResult(int requestCode,
                                    String permissions[],
                                    int[] grantResults) {
        // Only code 1 is handled here; every other code, and code 1 with no pending callback, goes
        // to the superclass.
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    break;
                }
                boolean allGranted = true;
                // An empty result array, as when the request is cancelled, counts as a denial,
                // just like any single denied entry.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                } else {
                    allGranted = false;
                }
                // The final false tells the WebView not to keep the decision, so the next request
                // from that origin prompts again.
                pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected
    void onResume() {
        super.onResume();
        // The WebView is resumed and cookie syncing restarted after super, matching the steps in
        // onPause.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved, and savedInstanceState in onCreate restores it when no
        // navigation page is given.
        webView.saveState(outState);
    }

    @Override
    protected
    void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Decides, for every navigation, whether the WebView loads the URL itself or hands it to an
     * app, and remembers the last URL it dealt with.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Records the last URL dispatched so that a following about:blank can be sent to the same
         * place again.
         */
        String lastUrl = "";

        /**
         * Returning true blocks the WebView load and returning false lets it proceed. The branches
         * are tested in order, so app URIs and the fixed schemes are handled before the
         * external-URL mode is considered.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String uriStr = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                boolean result = IntentHelper.openUri(Html53579.this, uri);
                if (!result) {
                    Toast.makeText(getApplicationContext(),
                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer rather than placing the call.
                Uri telUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!handleExternalUrls &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                openIntentUri(smsUri, scheme);
                return  true;
            } else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches all use ACTION_VIEW and differ
                // only in the numeric argument and the error text.
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri playUri = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, playUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalUrls) {
                Uri uriCopy = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriStr;
                        return false;
                    }
                    Uri intentUri = IntentFactory.toExternalUri(uri);
                    uriCopy = intentUri;
                    uriStr = uriCopy.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriStr);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriStr;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),Toast.LENGTH_SHORT).show();
                    } else if (uriCopy != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriCopy)),Toast.LENGTH_SHORT).show();
                        lastUrl = uriStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),Toast.LENGTH_SHORT).show();
                    }
                }

                // Even after a failure, the load stays blocked and the original URI becomes
                // lastUrl.
                lastUrl = uri.toString();
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                // Re-handle the previous URL when a blank page follows one of the special schemes.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                // The check covers the same schemes the branches above hand off, with "mivorio"
                // standing for the isAppUri branch.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handleLastUrl =
                        "mivorio".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (handleLastUrl) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = uriStr;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch, so about:blank can re-dispatch the URI even if the
         * launch fails; any exception from creating or starting the intent ends in a toast.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();

                return false;
            }

            return true;
        }

        /**
         * An errorStringId of 0 suppresses the toast; as with openIntentUri, lastUrl is recorded
         * first.
         */
        private boolean launchIntent(String action, Uri targetUri, int errorStringId) {
            lastUrl = targetUri.toString();
            try {
                Intent intent = new Intent(action, targetUri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorStringId,Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

        @Override
        public final
        void onLoadResource(WebView view, String url) {
        }

        @Override
        public final
        void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh item and pushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final
        void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            refreshMenuItem();
        }

        @Override
        public final
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final
        WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later calls this request-based overload, while older versions call the string
         * one below; both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final
        boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final
        boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked outright and stored as lastUrl unchanged.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }

    /**
     * Handles two browser events: Web SQL quota requests and geolocation prompts, the latter tied
     * to the permission result above.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final
        void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 1 MB grants 2 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Prompts are settled in this order: the flag is off, so deny; both permissions are
            // already held, so allow; otherwise ask the user.
            if (!Html53579.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53579.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html53579.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);

                return;
            }

            // Kept in fields because the answer arrives later, in onRequestPermissionsResult or in
            // one of the dialog listeners below.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // The system permission dialog is shown directly unless Android reports that a
            // rationale should be shown for at least one of the two permissions.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53579.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html53579.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html53579.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html53579.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or cancelling the dialog denies through the stored pair
                            // without asking the system for permissions.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53579.this);
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            // Yes and No share one listener, which tells them apart by the button id passed in
            // which.
            builder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
        }
    }
}
