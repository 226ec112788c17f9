/*
 * Shows an HTML page in a WebView and sends tel, sms, mailto, geo, market and app links out to
 * other apps. onCreate sets up the WebView and attaches both inner clients. The WebViewClient sets
 * isLoading and the refresh item while a page loads, and it keeps lastUrl so that an about:blank
 * page can be routed again. The chrome client holds a geolocation prompt in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1. Pause and
 * resume are passed to the WebView through reflection, together with stopping and starting cookie
 * sync.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Html53586 extends MivorioActivity {
    /**
     * Both location permissions are requested together under code 1, and a prompt is granted at
     * once only when both are already held.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance; here only shouldShowAds consults it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    WebView webView;
    int menuState = -1;
    private int pendingState = -1;
    /**
     * When false, sms and smsto links leave through openWithIntent. When true, web links stay in
     * the WebView and other unmatched schemes are converted by IntentFactory.toExternalUri and
     * opened outside.
     */
    private boolean handleIntentsInternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the loading indicator.
     */
    private boolean isLoading = false;
    MenuItem refreshMenuItem;
    /**
     * Nothing in this class sets it true, so onCreate leaves WebView geolocation off and every
     * prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all four zoom-related settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Kept from a geolocation prompt until the dialog or the permission result answers it.
     * onRequestPermissionsResult clears both fields after invoking.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * Read when about:blank appears, to decide between reopening an external link and
         * reloading the previous page.
         */
        String lastUrl = "";

        /**
         * Records the URI in lastUrl before trying, so a later about:blank can replay it. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            boolean successful = true;
            this.lastUrl = uri.toString();
            try {
                Html53586.this.startActivity(IntentHelper.createIntent(uri, scheme));
            } catch (Exception e) {
                Toast.makeText(Html53586.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                successful = false;
            }
            return successful;
        }

        /**
         * Expands the refresh action view as a loading indicator for the length of the load.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html53586.this.isLoading = true;
            Html53586.this.updateRefreshItem();
        }

        /**
         * Null or empty URLs are swallowed, because returning true stops the WebView from loading
         * them.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return shouldOpenUri(view, Uri.parse(url));
        }

        /**
         * Newer platforms call this overload, and it uses the same scheme routing as the string
         * form.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOpenUri(view, request.getUrl());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Collapsing the refresh item ends the loading indicator, and the sync writes out any
         * cookies the page set.
         */
        public final void onPageFinished(WebView view, String url) {
            Html53586.this.isLoading = false;
            if (Html53586.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Html53586.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Returns false on any failure. A resId of zero means the failure is silent.
         */
        private boolean startActivityForUri(String action, Uri uri, int resId) {
            this.lastUrl = uri.toString();
            try {
                Html53586.this.startActivity(new Intent(action, uri));
            } catch (Exception e) {
                if (resId != 0) {
                    Toast.makeText(Html53586.this.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Returns true when the link is handled here or sent elsewhere, and false to let the
         * WebView load it. App URIs and tel are checked before handleIntentsInternally, so they
         * leave the WebView in both modes. For example, mailto:a@b with the flag false skips the
         * sms branch, starts a VIEW intent and returns true.
         */
        private boolean shouldOpenUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App links always count as handled, even when opening fails, so the WebView
            // never loads them.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53586.this, uri)) {
                    Toast.makeText(Html53586.this.getApplicationContext(), Html53586.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in and places no call, so no call
                // permission is needed.
                startActivityForUri("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Html53586.this.handleIntentsInternally) {
                    if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                        openWithIntent(IntentFactory.buildUri(uri, 5432), scheme);
                        return true;
                    }
                }
                if ("mailto".equals(scheme)) {
                    startActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else {
                    if ("market".equals(scheme)) {
                        startActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    } else if ("vnd.youtube".equals(scheme)) {
                        startActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    } else {
                        // In this mode only web URIs go on to the WebView, and anything else is
                        // rewritten to an external URI and opened outside.
                        if (Html53586.this.handleIntentsInternally) {
                            Uri targetUri = null;
                            String targetUrl = null;
                            try {
                                if (UriUtils.isWebUri(uri)) {
                                    this.lastUrl = urlString;
                                    return false;
                                }
                                targetUri = IntentFactory.toExternalUri(uri);
                                targetUrl = targetUri.toString();
                                try {
                                    IntentHelper.openUrl(view.getContext(), targetUrl);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(Html53586.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                }
                                this.lastUrl = targetUrl;
                                return true;
                            } catch (Exception e2) {
                                if (UriUtils.isWebUri(uri)) {
                                    Toast.makeText(Html53586.this.getApplicationContext(), Html53586.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                                    this.lastUrl = urlString;
                                    return true;
                                } else if (targetUri != null) {
                                    Toast.makeText(Html53586.this.getApplicationContext(), Html53586.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(targetUri)}), Toast.LENGTH_SHORT).show();
                                    this.lastUrl = targetUrl;
                                    return true;
                                } else {
                                    Toast.makeText(Html53586.this.getApplicationContext(), Html53586.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                                    this.lastUrl = urlString;
                                    return true;
                                }
                            }
                        } else if ("file:///android_asset/webkit/".equals(urlString)) {
                            // This exact asset URL is loaded by the WebView itself instead of
                            // being routed.
                            return false;
                        } else {
                            // A blank page after an external link: re-dispatch or reload the previous URL
                            if ("about:blank".equalsIgnoreCase(urlString)) {
                                // If lastUrl has one of the listed external schemes, routing it
                                // again reopens the outside app; otherwise the previous page
                                // reloads. Returning true keeps the blank page from replacing it.
                                Uri targetUri = Uri.parse(this.lastUrl);
                                boolean isIntent = false;
                                if (targetUri != null) {
                                    String lastScheme = targetUri.getScheme();
                                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                        isIntent = true;
                                    }
                                }
                                if (isIntent) {
                                    shouldOpenUri(view, targetUri);
                                } else {
                                    view.loadUrl(this.lastUrl);
                                }
                                return true;
                            }
                            // An ordinary link is recorded and then loaded by the WebView.
                            this.lastUrl = urlString;
                            return false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers the page's storage quota and geolocation requests.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        private HtmlChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate: an estimate of 1000 bytes gives a 2000-byte quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html53586.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53586.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html53586.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // The third argument is false, so the grant is not retained and the prompt may
                    // come again.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored on the activity so the dialog handlers and onRequestPermissionsResult can
                // answer this origin later. A new prompt overwrites one that has not been
                // answered.
                Html53586.this.pendingGeoCallback = callback;
                Html53586.this.pendingGeoOrigin = origin;
                // The rationale dialog is shown only when the system suggests it. Negative
                // and cancel deny the origin, and positive goes on to the system request,
                // whose result arrives in onRequestPermissionsResult under code 1.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53586.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html53586.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html53586.this.pendingGeoCallback.invoke(Html53586.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53586.this, Html53586.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html53586.this).setMessage(Html53586.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html53586.this.pendingGeoCallback.invoke(Html53586.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // When no rationale is suggested, the system request goes out straight away.
                ActivityCompat.requestPermissions(Html53586.this, Html53586.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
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
        return getString(R.string.Html53586_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared helper, using the key none.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the content ad in contentAdLayout after the base class has loaded its ads.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53586_activity_title);
        // Must run before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new HtmlChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new HtmlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, which is built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mode lets HTTPS pages load some HTTP resources.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Lets embedded content from other sites keep its cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to an app that views its MIME type. If no app handles it,
                // the URL is opened through IntentHelper instead.
                Uri fileUri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(fileUri, mimetype);
                try {
                    Html53586.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html53586.this.webView.getContext(), url);
                }
            }
        });
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // A non-empty page name from the launching intent takes priority over both the saved
            // state and the default page.
            pageName = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        // With no extra and a saved bundle, the previous WebView state comes back. With neither,
        // the default URL from resources loads.
        if (pageName == null || pageName.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html53586_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html53586" + pageName);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept for later expand and collapse calls. If a page is already loading when the menu is
        // built, the indicator shows at once.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads only when the WebView exists, and the item counts as handled either way.
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Calls WebView's no-argument onPause through reflection, so a missing method does
        // nothing.
        invokeWebViewMethod("onPause");
        // Cookie sync stops while the activity is paused and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean grantedAll;
        switch (requestCode) {
            case 1:
                // Answered only while a prompt is pending. Otherwise code 1 falls through to the
                // default branch.
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    // An empty result array (a cancelled request) counts as denied, and any
                    // entry not granted denies.
                    if (grantResults.length > 0) {
                        grantedAll = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                grantedAll = false;
                                break;
                            }
                        }
                    } else {
                        grantedAll = false;
                    }
                    // The grant is not retained. Clearing the fields sends any repeated result for
                    // code 1 to the superclass.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, grantedAll, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * WebView state is saved here, and onCreate restores savedInstanceState into the WebView.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. All three reflection
     * failures are ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Shows the refresh item's expanded view as the loading indicator until onPageFinished
     * collapses it.
     */
    protected final void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }
}
