/*
 * Hosts a WebView screen that shows bundled HTML asset pages or a configured start URL, and wires
 * up page loading, link routing, downloads, cookies and location prompts. onCreate configures the
 * WebView, installs PageClient for navigation and ChromeClient for storage quota and geolocation,
 * then chooses what to load. PageClient.handleUrl sends non-web schemes to other apps through
 * intents and keeps the last URL in lastUrl so that an about:blank load can be replayed.
 * pageLoading ties the page start and finish callbacks to the refresh menu item.
 * pendingLocationCallback and pendingLocationOrigin carry a geolocation prompt across the runtime
 * permission request until onRequestPermissionsResult answers it.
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

/**
 * Overrides the base activity's hooks to supply the layout, title, activity type, class list and
 * ad settings, and adds WebView lifecycle handling on top.
 */
public class Html53531 extends MivorioActivity {
    /**
     * Shared by every requestPermissions call here and matched in onRequestPermissionsResult,
     * which routes that result to the pending geolocation callback.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 1;
    /**
     * Both location permissions are requested together, and the result counts as granted only if
     * every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    MenuItem refreshMenuItem;
    int menuState = -1;
    private static ActivityHelper helper = new ActivityHelper();
    private int pendingRequestCode = -1;
    /**
     * Off by default. While false, sms links go to openExternalIntent and unmatched URLs reach the
     * plain WebView branch of handleUrl. While true, non-web URLs are converted and opened
     * externally.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
     * refresh animation if the menu is built in the middle of a load.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to enable WebView geolocation and in onGeolocationPermissionsShowPrompt.
     * While false, every location prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's callback from the location prompt until the permission answer arrives.
     * It is cleared after being invoked in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Invokes methods on a webview where the method has to be invoked via reflection.
     *
     * @param methodName The name of the method to invoke (by reflection) on the webview.
     */
    private void invokeWebViewMethod(String methodName) {
        // Does nothing before the WebView exists. getMethod is called with no parameter types, so
        // only no-argument methods can be invoked this way.
        if (webView != null) {
            try {
                // A lookup, access or invocation failure is swallowed, so a method that cannot be
                // found simply turns into a no-op.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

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
        return getString(R.string.Html53531_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared static helper, queried with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class's own ad loading, places an ad in the content ad layout of
        // webview_main.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the loading indicator;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53531_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance() to start, stop or flush syncing.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation keeps the WebView default unless the flag is set. The flag is read here only
        // once, at creation.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name as
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are configured only on Lollipop (API 21) and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Strictly greater than Eclair MR1 (API 7), so plugin state is set from API 8 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom can stay enabled while the on-screen zoom buttons remain hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app. It first tries a VIEW intent carrying both the URL
        // and the MIME type; if no activity matches, IntentHelper.openUrl is called with the URL
        // alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }

        });
        // The start page is chosen in this order: a non-empty NAVIGATION_PAGE extra, then saved
        // WebView state, then the default content string resource.
        String navigationPage = "";
        Intent navigationIntent = getIntent();
        if (navigationIntent != null) {
            // getStringExtra yields null when the extra is absent, and the null check below treats
            // that the same as an empty string.
            navigationPage = navigationIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (navigationPage != null &&
                !navigationPage.equals("")) {
            String baseUrl = "file:///android_asset/Html53531";
            baseUrl = baseUrl + navigationPage;
            webView.loadUrl(baseUrl);
        } else if (savedInstanceState != null) {
            // Saved state is restored only when no page was requested, so an explicit navigation
            // extra takes priority over the restored history.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html53531_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse its action view. It stays null until
        // the menu is built, which their null checks allow for.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Starts the animation that onPageStarted could not show, because the page began loading
        // before the menu item existed.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first. Normal back handling runs only when the
        // WebView has no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // The refresh item is reported as handled even when there is no WebView to reload.
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through its no-argument onPause, called by name, and stops cookie
        // syncing while the activity is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSIONS:
                // A result is applied only while a geolocation prompt is pending. Otherwise it
                // goes to the superclass like any other request code.
                if ((pendingLocationCallback != null)
                        && (pendingLocationOrigin != null)) {
                    boolean permissionsGranted = false;
                    // An empty grantResults array, which Android delivers when the request is
                    // interrupted, counts as denied. Otherwise a single non-granted entry is
                    // enough to deny.
                    if (grantResults.length > 0) {
                        permissionsGranted = true;
                        for (int permissionResult : grantResults) {
                            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                                permissionsGranted = false;
                                break;
                            }
                        }
                    }
                    // The false third argument means the WebView does not retain the decision, so
                    // the same origin is asked again on its next request.
                    pendingLocationCallback.invoke(pendingLocationOrigin, permissionsGranted, false);
                    // Clearing both fields keeps a later result from invoking the same callback a
                    // second time.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirrors onPause: resumes the WebView by name and restarts cookie syncing.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This saved WebView state is what onCreate restores when no navigation extra is given.
        webView.saveState(savedInstanceState);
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
     * Routes each navigation through handleUrl. Returning true from shouldOverrideUrlLoading stops
     * the WebView from loading that URL itself.
     */
    private final class PageClient extends WebViewClient {
        /**
         * The last URL seen or handed to another app, used to replay or re-route when about:blank
         * is loaded. It starts empty.
         */
        String lastUrl = "";

        /**
         * Starts an activity for the given action and URI. Any exception shows the given string
         * resource as a toast, unless it is 0, and returns false.
         */
        private boolean startIntentActivity(String action, Uri intentUri, int errorMessageString) {
            // Recorded before launching, so it reflects the attempt even when no app takes the
            // intent.
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageString != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageString, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like startIntentActivity, but IntentHelper.createIntent builds the intent from the
         * URI and scheme, and a failure always shows the no-app toast.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns false to let the WebView load uri itself, or true once the URL has been dealt
         * with here. Schemes are tested in a fixed order: app URIs, then tel, sms/smsto, mailto,
         * geo, market and vnd.youtube. The custom-scheme branch only sees what none of those
         * matched.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String targetUrl = uri.toString();
            boolean urlHandled = false;
            Uri customSchemeUri;
            // Even when opening the app URI fails, the failure is only reported by toast and the
            // URL still counts as handled.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53531.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                urlHandled = true;
            } else if ("tel".equals(scheme)) {
                // Each external-scheme branch ends by marking the URL handled, whether or not an
                // app was found, so the WebView does not try to load these schemes.
                urlHandled = startIntentActivity(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                urlHandled = true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                urlHandled = openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                urlHandled = true;
            } else if ("mailto".equals(scheme)) {
                urlHandled = startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                urlHandled = true;
            } else if ("geo".equals(scheme)) {
                urlHandled = startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                urlHandled = true;
            } else if ("market".equals(scheme)) {
                urlHandled = startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                urlHandled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                urlHandled = startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                urlHandled = true;
            } else if (customSchemeHandling) {
                String externalUrl = null;
                customSchemeUri = null;
                boolean converted = false;
                try {
                    // A web URI returns false here, so the WebView loads it normally and it
                    // becomes lastUrl.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = targetUrl;
                        return false;
                    }
                    customSchemeUri = IntentFactory.toExternalUri(uri);
                    externalUrl = customSchemeUri.toString();
                    // converted becomes true only if the conversion finished without throwing; a
                    // failed conversion falls through to the error toasts.
                    converted = true;
                } catch (Exception ex) {
                    // Reported by the error messages below
                }
                if (converted) {
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // Once openUrl has been attempted, the URL counts as handled, even when no
                        // app was found, because that exception is caught just above.
                        lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // Reported by the error messages below
                    }
                }
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (customSchemeUri != null) {
                    Toast.makeText(getApplicationContext(), getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(customSchemeUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    // Conversion failed, so the original URI is reported, remembered and marked
                    // handled to keep the WebView from loading it.
                    Toast.makeText(getApplicationContext(), getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = targetUrl;
                urlHandled = true;
            } else {
                // With custom handling off, this asset URL is left to the WebView and lastUrl
                // stays unchanged.
                if ("file:///android_asset/webkit/".equals(targetUrl)) {
                    return false;
                }
                // An about:blank load replays the previous URL. If that URL had one of the listed
                // schemes, it is re-routed through handleUrl; otherwise lastUrl is loaded in the
                // WebView. For example, about:blank after a tel: link opens the dialer again.
                if ("about:blank".equalsIgnoreCase(targetUrl)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handleUri = false;

                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();

                        handleUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (handleUri) {
                        // lastUri always has one of the listed schemes, never about, so this
                        // nested call cannot reach the about:blank branch again.
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    urlHandled = true;
                } else {
                    // Ordinary URLs are remembered and false is returned, so the WebView loads
                    // them.
                    lastUrl = targetUrl;
                }
            }
            return urlHandled;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag and collapses the refresh action view, then flushes cookies to
            // storage through sync().
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap fav) {
            // The flag is set first so that a menu created during this load can also start the
            // animation.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUri) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String uri) {
            return super.shouldInterceptRequest(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
            // Older overload; the WebResourceRequest variant below covers API 24 and up
            if (targetUrl == null || targetUrl.equals("")) {
                // A null or empty URL is blocked from loading, and that value is stored in lastUrl
                // unchanged.
                lastUrl = targetUrl;
                return true;
            }
            return handleUrl(view, Uri.parse(targetUrl));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // The request's parsed Uri goes straight to handleUrl, without the null or empty check
            // made in the string overload.
            return handleUrl(view, request.getUrl());
        }
    }

    /**
     * Handles storage quota growth and geolocation prompts raised by pages.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size. For example, an estimate of 5,000,000 bytes
            // gets a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants at once only when both location permissions are already held. Otherwise the
            // callback and origin are parked in fields until the user answers.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html53531.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html53531.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // A rationale dialog is shown first if the system reports that either
                    // permission needs one. Its Yes button makes the same request as the else
                    // branch below.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Html53531.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            (ActivityCompat.shouldShowRequestPermissionRationale(Html53531.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int buttonType) {
                                switch (buttonType) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining denies the pending origin without retaining
                                        // the decision.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Html53531.this,
                                                locationPermissions,
                                                REQUEST_CODE_LOCATION_PERMISSIONS);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog counts as a denial, the same as pressing
                                // No.
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html53531.this)
                                .setMessage(getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.yes, onClickListener)
                                .setNegativeButton(android.R.string.no, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(
                                Html53531.this,
                                locationPermissions,
                                REQUEST_CODE_LOCATION_PERMISSIONS);
                    }
                }
            } else {
                // With geolocation disabled, every prompt is denied and the decision is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
