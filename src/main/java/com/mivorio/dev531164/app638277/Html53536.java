/*
 * Hosts a single WebView that shows bundled HTML content, loading either an asset page named by an
 * intent extra, a restored session, or a default URL from resources. onCreate configures the
 * WebView's settings, cookies and downloads, and installs two inner clients. UrlLoadingClient
 * decides for each navigation whether the WebView loads it or another app gets it, chosen by URI
 * scheme, and records the last URL in lastUrl so an about:blank load can be replayed. ChromeClient
 * grows storage quotas and answers location prompts. Page start and finish callbacks flip
 * pageLoading and the refresh item's action view, and a location prompt that needs a runtime
 * permission parks its callback in pendingCallback and pendingOrigin until request code 1 is
 * answered.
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

public class Html53536 extends MivorioActivity {
    /**
     * Requested together under request code 1; a location prompt is granted at once only when both
     * of these are already held.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    WebView webView;
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    MenuItem refreshItem;
    int pageIndex = -1;
    private int pageCount = -1;
    /**
     * When false, sms and smsto links go through openUri; when true, handleUrl tries to hand any
     * non-web URI that no earlier branch matched to another app.
     */
    private boolean externalIntentsEnabled = false;
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site's location request is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set only while a location permission request or rationale dialog is outstanding;
     * onRequestPermissionsResult invokes and clears it together with pendingOrigin.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a null webView is
     * skipped, and a missing, inaccessible or throwing method is swallowed, so the call simply
     * does nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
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
        return this.getString(R.string.Html53536_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Before the menu is inflated refreshItem is null and nothing happens, which is why
     * onCreateOptionsMenu checks pageLoading again once the item exists.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53536_activity_title);

        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished throws
        // IllegalStateException unless createInstance ran first, so this must come before any of
        // them.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeClient());

        // Geolocation is switched on only under the same flag that
        // onGeolocationPermissionsShowPrompt checks, so the two stay consistent.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new UrlLoadingClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Points web databases into the package's private data directory, e.g.
        // /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie setting exist only from API 21 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, zoom support, overview mode and wide viewport together,
        // while the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a VIEW intent carrying the server's MIME type; if
        // no app matches that type, IntentHelper.openUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start-up order: a non-empty page extra wins, then saved state, then the default URL from
        // resources.
        String navigationPage = "";
        Intent intent = getIntent();
        // getStringExtra yields null when the extra is absent; the null check below covers that
        // case.
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")){
            String pageUrl = "file:///android_asset/Html53536" + navigationPage;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            // Reached only when no page extra was given, so an explicit page overrides any
            // restored history.
            this.webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Html53536_webview_content);
            this.webView.loadUrl(url);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Stored so the page start and finish callbacks can expand and collapse its action view.
        this.refreshItem = menu.findItem(R.id.refresh);

        if (this.pageLoading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first and reaches the activity's default
        // handling only when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                if (this.webView != null) {
                    // Reloading triggers onPageStarted, which brings the loading indicator back.
                    this.webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing while in the background; onResume reverses
        // both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            // An empty result array, as with an interrupted request, counts as denial; otherwise
            // every entry must be granted.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int perm : grantResults) {
                    if (perm != PackageManager.PERMISSION_GRANTED) allGranted = false;
                }
            }
            // The final false asks the WebView not to remember the decision, so the origin is
            // prompted again next time.
            pendingCallback.invoke(pendingOrigin, allGranted, false);
            // Clearing both fields makes a late duplicate result fall through to the superclass
            // instead of invoking a used callback.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back/forward list in the same bundle that onCreate later passes to
        // restoreState.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    private final class UrlLoadingClient extends WebViewClient {
        /**
         * The last URL this client let through or handed off; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl;

        UrlLoadingClient() {
            lastUrl = "";
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag and collapses the indicator; sync then flushes cookies set by
         * the page to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator so a menu built later during the load still
            // shows progress.
            pageLoading = true;
            Html53536.this.showLoadingIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ request variant; both overloads funnel into handleUrl so the scheme
            // rules are identical.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation") // Required for API level < 24
        public final boolean shouldOverrideUrlLoading(WebView view, final String urlStr) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (urlStr != null && !urlStr.equals("")) {
                return handleUrl(view, Uri.parse(urlStr));
            } else {
                this.lastUrl = urlStr;
                return true;
            }
        }

        /**
         * Returns true when the navigation was consumed, either handed to another app or replayed,
         * and false to let the WebView load it itself. The branches are tried in order, so app
         * URIs and the fixed schemes win before the externalIntentsEnabled branch; a tel link, for
         * example, always goes to the dialer.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            final String scheme = uri.getScheme();
            final String uriStr = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53536.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalIntentsEnabled) {
                // Web URIs return false so the WebView loads them; other URIs are converted and
                // opened externally. On failure the toast names the original URI for web links,
                // the converted URI if conversion succeeded, and the original otherwise.
                Uri intentUri = null;
                String urlToOpen = null;
                try {

                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriStr;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    urlToOpen = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlToOpen);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlToOpen;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriStr;
                        return true;
                    }

                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlToOpen;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriStr;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriStr)) {

                // If the remembered URL has one of the schemes routed to other apps, it is
                // dispatched again; otherwise the WebView loads the remembered URL in place of the
                // blank page.
                boolean handled = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    final String lastUrlScheme = lastUri.getScheme();
                    handled = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
                }

                if (handled) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }

            } else {
                this.lastUrl = uriStr;
                return false;
            }
        }

        /**
         * lastUrl is recorded before starting, so an about:blank replay sees it even if no app
         * handles the intent; any exception shows the toast when failString is non-zero and
         * returns false, which handleUrl's callers ignore.
         */
        private boolean launchActivity(String action, Uri uri, int failString) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failString != 0) {
                    Toast.makeText(getApplicationContext(), failString, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchActivity, but failure always shows the generic no-app toast.
         */
        private boolean openUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow doubles the page's estimate, so an estimated 5 MB database is granted
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With the flag off, the request is denied; with both permissions held, it is granted;
         * otherwise the callback is parked and either a rationale dialog is shown or the system
         * request starts directly, and the answer arrives in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53536.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html53536.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingCallback = callback;
                pendingOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53536.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html53536.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = Html53536.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes starts the system permission request, answered later through
                            // onRequestPermissionsResult; No denies the origin at once.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53536.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap counts as a denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html53536.this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNegativeButton(android.R.string.no, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Html53536.this, LOCATION_PERMISSIONS, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

}
