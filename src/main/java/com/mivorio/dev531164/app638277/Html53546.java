/*
 * Hosts an HTML page in a WebView and decides, link by link, whether each navigation loads inside
 * the view or is handed to another app through an intent. The page is either a bundled asset named
 * by an intent extra, restored WebView state, or a URL read from a string resource. A chrome
 * client answers storage-quota and geolocation prompts. A pending geolocation prompt is parked in
 * geoCallback and geoOrigin while Android asks for location permission with request code 1, and
 * onRequestPermissionsResult settles it. A view client records the last URL it handled, replays it
 * when a link goes to about:blank, and flips the loading flag that drives the refresh item's
 * expanded action view.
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

/**
 * State here is shared with the nested clients: they read externalLinks and geolocationEnabled,
 * write loading and the pending geolocation pair, and use refreshItem to show progress.
 */
public class Html53546 extends MivorioActivity {

    /**
     * Answers page requests that need the host's consent: extra web storage, and access to the
     * device location.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the page's own estimate and ignores currentQuota, so a page
            // estimating 5,000,000 bytes is granted 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, control drops to the last line and the origin is refused. The
            // third invoke argument, false, tells the WebView not to remember the decision, so
            // every later prompt is asked again.
            if (Html53546.this.geolocationEnabled) {
                // The page is allowed at once only when both fine and coarse location are already
                // granted; otherwise the callback is kept and a permission request starts.
                if (ContextCompat.checkSelfPermission(Html53546.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html53546.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // These fields hold the pending answer for the dialog listeners and
                // onRequestPermissionsResult. A second prompt that arrives before the first is
                // settled overwrites them.
                Html53546.this.geoCallback = callback;
                Html53546.this.geoOrigin = origin;
                // A rationale dialog appears only when Android reports that the user has denied
                // location before; otherwise permission is requested directly below.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53546.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html53546.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html53546.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The negative button denies location to the page, and the positive
                            // button asks the system for both permissions with request code 1.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html53546.this.geoCallback.invoke(Html53546.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53546.this, Html53546.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Cancelling the dialog with back or an outside tap refuses the origin, like
                    // the negative button, so the page still gets an answer.
                    new android.support.v7.app.AlertDialog.Builder(Html53546.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html53546.this.geoCallback.invoke(Html53546.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // The answer arrives in onRequestPermissionsResult under request code 1, which is
                // where geoCallback is finally invoked.
                ActivityCompat.requestPermissions(Html53546.this, Html53546.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Chooses for each navigation whether the WebView loads it. It keeps lastUrl so a later
     * about:blank can be turned back into a real destination, and it toggles the activity's
     * loading state around page loads.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * URL most recently loaded or dispatched; starts empty, and shouldOverrideUrlLoading
         * stores a null or empty URL here as given.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * lastUrl is set before launching, so it changes even when no app can open the URI. Any
         * exception from building or starting the intent becomes a toast and a false result, which
         * the sms caller ignores.
         */
        private boolean launchUri(Uri uri, String appName) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, appName));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html53546.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed (sent to another app, reloaded or refused)
         * and false to let the WebView load it. Order matters: app URIs and the tel, mailto, geo,
         * market and video schemes are tested before externalLinks, so they always go to their own
         * intents, whatever that flag says.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // App URIs are consumed even if openUri fails, so the WebView never tries to load them
            // itself.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53546.this, uri)) {
                    Toast.makeText(Html53546.this.getApplicationContext(), Html53546.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in and does not place
                // the call.
                launchIntentAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html53546.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html53546.this.externalLinks) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Checked before expansion so that web and file pages never pass through
                    // IntentFactory.toExternalUri.
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }
                    // If toExternalUri throws, externalUri stays null, and the catch uses that
                    // null to pick which URI the error toast shows.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html53546.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html53546.this.getApplicationContext(), Html53546.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html53546.this.getApplicationContext(), Html53546.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html53546.this.getApplicationContext(), Html53546.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    // Every other failure records the original string and still consumes the
                    // navigation, so the WebView never loads it.
                    this.lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else {
                // Ordinary pages are recorded and loaded in the view; only about:blank gets past
                // this check.
                if (!"about:blank".equalsIgnoreCase(uriString)) {
                    this.lastUrl = uriString;
                    return false;
                }
                // about:blank: re-dispatch the last URL if its scheme is handled by an intent, else reload it
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                // The eight schemes listed are those the branches above send to intents. A
                // recorded tel:123 is therefore dispatched to the dialer again, while a recorded
                // https page is reloaded in place of the blank page.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (handledScheme) {
                    // The recursion cannot loop: the replayed URI has one of those schemes, so it
                    // is caught by an earlier branch and never reaches about:blank again.
                    handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
        }

        /**
         * Records the URI, then starts a plain intent with the given action. A resource ID of 0
         * suppresses the toast when no app is found; the callers above ignore the boolean result.
         */
        private boolean launchIntentAction(String intentAction, Uri uri, int noAppFoundMsgResourceID) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(intentAction, uri));
                return true;
            } catch (Exception e) {
                if (noAppFoundMsgResourceID != 0) {
                    Toast.makeText(Html53546.this.getApplicationContext(), noAppFoundMsgResourceID, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing loading and collapsing the refresh item ends the indicator that
            // onPageStarted showed. sync() writes the session's cookies to storage.
            Html53546.this.loading = false;
            if (Html53546.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html53546.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // loading is kept so that onCreateOptionsMenu can show the indicator for a menu built
            // in the middle of a load.
            Html53546.this.loading = true;
            Html53546.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer-API overload; both overloads funnel into handleUrlOverride, so their routing is
         * the same.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads, and the value is stored in
            // lastUrl unchanged.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }
    }

    /**
     * Fine and coarse location are requested together, in the same order the chrome client checks
     * them.
     */
    private static String[] locationPermissions;
    /**
     * One helper shared by all instances; here it only decides whether ads are shown.
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    int navIndex;
    MenuItem refreshItem;
    /**
     * In the shown code these three flags are set only in the constructor; they select branches in
     * handleUrlOverride, the chrome client and the zoom setup in onCreate.
     */
    private boolean externalLinks;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    private boolean geolocationEnabled;
    private int lastFlag;
    private boolean loading;
    WebView webView;
    private boolean zoomEnabled;

    static {
        activityHelper = new MivorioActivity.ActivityHelper();
        locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    }

    public Html53546() {
        this.navIndex = -1;
        this.lastFlag = -1;
        this.externalLinks = false;
        this.loading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * the view is absent, and it swallows lookup and invocation exceptions so lifecycle callbacks
     * still finish.
     */
    private void callWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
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
        return getString(R.string.Html53546_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Adds the content-area ad after the superclass has loaded its own; onCreate also loads
        // this placement directly.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Progress is shown by expanding the refresh item's action view, which onPageFinished
     * collapses. Before the menu exists this does nothing, and onCreateOptionsMenu catches up
     * later.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53546_activity_title);
        // The cookie sync instance must exist before onPageFinished, onPause and onResume call
        // getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the very first navigation
        // already goes through their routing.
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mode lets HTTPS pages load some HTTP subresources.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls five settings together. Pinch zoom works while the on-screen zoom
        // buttons stay hidden, and wide viewport with overview mode fits wide pages to the screen.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is first offered to a viewer for its MIME type; if no activity accepts the
        // intent, the URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent mediaIntent = new Intent("android.intent.action.VIEW");
                mediaIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html53546.this.startActivity(mediaIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html53546.this.webView.getContext(), url);
                }
            }
        });
        String fileName = "";
        Intent i = getIntent();
        if (i != null) {
            fileName = i.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (fileName == null || fileName.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html53546_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html53546" + fileName);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the view client can expand and collapse it as pages load.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its indicator now.
        if (this.loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history before the activity handles it.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            // Back with no WebView history, and every other key, goes to the default handling.
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; reload restarts the page, which fires
        // onPageStarted and brings back the indicator.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView and cookie syncing pause together with the activity, and onResume restarts
        // both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are used only for request code 1 while a geolocation prompt is pending; anything
        // else goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean all = true;
        // An empty result array, as for an interrupted request, counts as refusal. For [GRANTED,
        // DENIED] the loop stops at the second entry and the origin is refused.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    all = false;
                    break;
                }
            }
        } else {
            all = false;
        }
        this.geoCallback.invoke(this.geoOrigin, all, false);
        // Clearing the pair stops a later result from answering the same prompt twice and lets the
        // next prompt store its own.
        this.geoCallback = null;
        this.geoOrigin = null;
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
        // Stores the WebView history in the bundle; onCreate restores it only when no page extra
        // arrives.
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
}
