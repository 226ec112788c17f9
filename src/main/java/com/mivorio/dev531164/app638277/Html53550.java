/*
 * Shows pages from a bundled HTML archive in a WebView and sends links that are not ordinary web
 * pages to other apps. onCreate configures the WebView, attaches ArchiveWebViewClient and
 * ArchiveChromeClient, and picks the first page from an intent extra, from saved state or from a
 * string resource. ArchiveWebViewClient passes every navigation through handleUrl, which decides
 * by scheme whether to start an intent or let the WebView load the URL. handleUrl also remembers
 * the last URL so that a later about:blank navigation can be replayed. The clients share
 * pageLoading and refreshItem with the menu code to drive a loading spinner, and share geoCallback
 * and geoOrigin with onRequestPermissionsResult to finish a location prompt after the system
 * permission dialog closes.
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
import java.lang.reflect.Method;

/**
 * Lifecycle methods forward pause and resume to the WebView and start or stop cookie syncing. The
 * back key is handled in onKeyDown, so WebView history is used up before onBackPressed is reached.
 */
public class Html53550 extends MivorioActivity {
    WebView webView;
    /**
     * Set when the options menu is inflated and null before then, so the code that expands or
     * collapses its action view checks it first.
     */
    MenuItem refreshItem;
    /**
     * Both permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult checks to resume a pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so every instance of this activity shares it; here only shouldShowAds consults it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    int pendingState = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUrl leaves only web URIs to the WebView and hands other schemes to a
     * browser. sms and smsto links then skip their own branch and take that external route
     * instead.
     */
    private boolean externalMode = false;
    /**
     * True between onPageStarted and onPageFinished. onCreateOptionsMenu reads it so that a menu
     * created in the middle of a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate and in the chrome client's geolocation prompt; while it is false, every
     * location prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate. The on-screen zoom buttons are hidden whatever its value.
     */
    private boolean zoomEnabled = true;
    /**
     * Held only while a location permission request is pending; onRequestPermissionsResult answers
     * the callback and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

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
        return getString(R.string.Html53550_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared helper with a fixed key, and the answer decides whether the base
        // activity shows ads.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Runs the base ad loading first, then fills the content ad container from the webview
        // layout; onCreate fills the same container too.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * The spinner is shown by expanding the refresh item's action view, and onPageFinished
     * collapses it again. Nothing happens until the menu exists.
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
        CookieManager cookieManager;
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html53550_activity_title);

        // The sync manager must be created before getInstance is used in onResume, onPause and
        // onPageFinished, because getInstance fails without it.
        CookieSyncManager.createInstance(this);

        // The base onCreate above runs first, so the content view is in place; every later method
        // depends on this field.
        this.webView =  (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        // Geolocation in the WebView is switched on only when the flag is set, and the chrome
        // client checks the same flag before it prompts.
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's private data directory, whose path is built
        // from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop onward, mixed HTTP content on HTTPS pages is allowed in compatibility mode
        // and third-party cookies are accepted for this WebView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }

        // The plugin state is set only on API levels above Eclair MR1.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any app that can view the URL with the reported MIME type. If no
        // such app exists, the URL is opened through the helper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent webIntent = new Intent("android.intent.action.VIEW");
                webIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html53550.this.startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html53550.this.webView.getContext(), url);
                }

            }
        });
        String pageURL = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            pageURL = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        // getStringExtra gives null when the extra is absent, so both null and empty fall through
        // to the restore-or-default branch.
        if(pageURL == null || pageURL.equals("")) {
            if(savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(R.string.Html53550_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Html53550" + pageURL;
            this.webView.loadUrl(assetUrl);
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand or collapse its action view; if a load
        // is already running, the spinner is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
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
        // Back walks back through WebView history first and only leaves the activity once there
        // is nothing left to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                // Reload repeats the current page, which fires onPageStarted again and brings the
                // spinner back.
                if(this.webView != null) {
                    this.webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's pause is called by name through reflection, and cookie syncing stops while
        // the activity is paused; onResume undoes both.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here, and anything
        // else goes to the base class. Access counts as granted only if every result is granted,
        // so an empty result array counts as denied. For example, [GRANTED, DENIED] stops at the
        // second entry and gives false.
        if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = false;
            if(grantResults.length > 0) {
                granted = true;
                int[] results = grantResults;
                int count = grantResults.length;

                for(int index = 0; index < count; ++index) {
                    int result = results[index];
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The final false tells the WebView not to remember the decision, so the same origin
            // is asked again next time. Clearing the fields marks that no request is pending.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // onCreate reads the WebView's history back only when no page extra is passed in.
        this.webView.saveState(state);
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
     * Looks up a public no-argument WebView method by name and invokes it. If the lookup or the
     * call throws one of the caught exceptions, the call is skipped and nothing else happens.
     */
    private void callWebViewMethod(String name) {
        if(this.webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            } catch (InvocationTargetException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (NoSuchMethodException e) {
                ;
            }
        }

    }

    /**
     * lastUrl holds the most recent URL handled or sent to another app, and an about:blank
     * navigation is resolved against it.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URL before trying, so it is kept even when no app accepts the intent and
         * only a toast appears. Returns whether the start succeeded.
         */
        private boolean startIntent(Uri url, String scheme) {
            this.lastUrl = url.toString();

            try {
                Intent intent = IntentHelper.createIntent(url, scheme);
                Html53550.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html53550.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as startIntent but with an explicit action; a messageId of zero suppresses
         * the failure toast.
         */
        private boolean startActionIntent(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html53550.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(messageId != 0) {
                    Toast.makeText(Html53550.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * The checks run in order: app URIs, tel, sms and smsto, mailto, geo, market, vnd.youtube,
         * then the external-mode rule, and last the webkit asset root and about:blank cases. Each
         * intent branch returns true even when no app could be started.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String schemeSpecific = uri.toString();
            boolean intentScheme;
            // App URIs are opened through the helper; a failure only shows a toast, and the
            // navigation is consumed either way.
            if(UriUtils.isAppUri(uri)) {
                if(!IntentHelper.openUri(Html53550.this, uri)) {
                    Toast.makeText(Html53550.this.getApplicationContext(), Html53550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // tel links are turned into a dial URI and opened with ACTION_DIAL, which shows
                // the number in the dialer rather than placing the call.
                this.startActionIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // Outside externalMode, sms and smsto links go to startIntent with their scheme.
                if(!Html53550.this.externalMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    this.startIntent(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }

                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW and show their
                // own failure toast; all of them return true, so the WebView never loads these
                // schemes.
                if("mailto".equals(scheme)) {
                    this.startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }

                if("geo".equals(scheme)) {
                    this.startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }

                if("market".equals(scheme)) {
                    this.startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }

                if("vnd.youtube".equals(scheme)) {
                    this.startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }

                // In externalMode only web and file URIs stay in the WebView; everything else is sent to
                // a browser.
                if(Html53550.this.externalMode) {
                    Uri externalUri = null;
                    String url = null;

                    try {
                        if(UriUtils.isWebUri(uri)) {
                            this.lastUrl = schemeSpecific;
                            return false;
                        } else {
                            // The converted URI is kept outside the try, so the catch below can
                            // tell whether conversion had finished.
                            externalUri = IntentFactory.toExternalUri(uri);
                            url = externalUri.toString();

                            try {
                                // Only ActivityNotFoundException is caught here; any other
                                // exception from opening reaches the outer catch.
                                IntentHelper.openUrl(view.getContext(), url);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Html53550.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            this.lastUrl = url;
                            return true;
                        }
                    } catch (Exception e) {

                        // The toast names the best URI available: the original for web URIs, the
                        // converted one if conversion finished, and the original otherwise. Every
                        // path through this catch consumes the navigation.
                        if(UriUtils.isWebUri(uri)) {
                            Toast.makeText(Html53550.this.getApplicationContext(), Html53550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        } else if(externalUri != null) {
                            Toast.makeText(Html53550.this.getApplicationContext(), Html53550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = url;
                            return true;
                        } else {
                            Toast.makeText(Html53550.this.getApplicationContext(), Html53550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = schemeSpecific;
                        return true;
                    }
                }

                // The webkit asset root is left to the WebView and does not update lastUrl.
                if("file:///android_asset/webkit/".equals(schemeSpecific)) {
                    return false;
                } else if("about:blank".equalsIgnoreCase(schemeSpecific)) {
                    intentScheme = false;
                    Uri result = Uri.parse(this.lastUrl);
                    if(result != null) {
                        String lastScheme = result.getScheme();
                        intentScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if(intentScheme) {
                        this.handleUrl(view, result);
                        return true;
                    } else {
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                } else {
                    // Any other URL is recorded and left to the WebView to load.
                    this.lastUrl = schemeSpecific;
                    return false;
                }
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before the spinner is shown, so a menu inflated during the load also
            // picks it up.
            Html53550.this.pageLoading = true;
            Html53550.this.showLoadingIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag, collapses the spinner if the menu exists, then forces a cookie sync
            // so cookies set by the page are written out.
            Html53550.this.pageLoading = false;
            if(Html53550.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html53550.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            
        }

        /**
         * The API 24 form hands the request URL to the same handleUrl routing as the string form
         * below.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to that
            // same value.
            if(url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimated size; for example, an estimate
            // of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html53550.this.geolocationEnabled) {
                int fineLocationPermission = ContextCompat.checkSelfPermission(Html53550.this, "android.permission.ACCESS_FINE_LOCATION");
                int coarseLocationPermission = ContextCompat.checkSelfPermission(Html53550.this, "android.permission.ACCESS_COARSE_LOCATION");
                // Both permissions must already be held before access is granted immediately without
                // asking.
                if(fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are parked in fields so that the permission result
                    // or the dialog can answer them later.
                    Html53550.this.geoCallback = callback;
                    Html53550.this.geoOrigin = origin;
                    boolean shouldShowFineRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html53550.this, "android.permission.ACCESS_FINE_LOCATION");
                    boolean shouldShowCoarseRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html53550.this, "android.permission.ACCESS_COARSE_LOCATION");
                    // When neither permission needs a rationale, the system dialog opens directly;
                    // otherwise an explanation dialog comes first.
                    if(!shouldShowFineRequestRationale && !shouldShowCoarseRequestRationale) {
                        ActivityCompat.requestPermissions(Html53550.this, Html53550.LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = Html53550.this.getString(R.string.location_permission_request);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53550.this);
                        DialogInterface.OnClickListener createDialogCloseListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button denies. The positive button goes on to the
                                // system request. The callback is not retained in either case.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html53550.this.geoCallback.invoke(Html53550.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53550.this, Html53550.LOCATION_PERMISSIONS, 1);
                                }

                            }
                        };
                        // Both buttons share one listener, and cancelling the dialog with back or
                        // an outside tap also denies access without remembering it.
                        builder.setMessage(message).setPositiveButton(android.R.string.yes, createDialogCloseListener).setNegativeButton(android.R.string.no, createDialogCloseListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Html53550.this.geoCallback.invoke(Html53550.this.geoOrigin, false, false);
                            }
                        }).create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is denied and the decision is not remembered.
                callback.invoke(origin, false, false);
            }

        }
    }
}
