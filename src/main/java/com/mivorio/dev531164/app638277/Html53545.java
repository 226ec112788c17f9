/*
 * An Android activity shows local HTML asset pages in a WebView, sends non-web links to other
 * apps, and turns page geolocation requests into runtime permission requests. onCreate sets up the
 * WebView and attaches AppChromeClient and AppWebViewClient. For each link,
 * AppWebViewClient.handleUrlLoading either lets the WebView load it or fires an intent, and it
 * stores the link in lastUrl so an about:blank navigation can replay it. Geolocation prompts park
 * their callback and origin in fields until onRequestPermissionsResult answers them under request
 * code 1. Page start and finish events set pageLoading and expand or collapse the refresh menu
 * item.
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
import android.view.MenuItem;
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

public class Html53545 extends MivorioActivity {
    /**
     * Both location permissions are always requested together under request code 1, whether
     * directly or after the rationale dialog.
     */
    private static String[] locationPermissions;
    /**
     * Shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.ActivityHelper adPolicy;
    int pendingIndex;
    WebView webView;
    private int lastIndex;
    /**
     * When true, sms/smsto links skip their own branch, and any link that is not a web URI is
     * converted and opened outside the WebView.
     */
    private boolean handleUnknownSchemes;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after loading has already begun.
     */
    private boolean pageLoading;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler; while
     * false, every page geolocation request is denied immediately.
     */
    private boolean geolocationEnabled;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled;

    /**
     * Holds the WebView geolocation request that is waiting for a permission result;
     * onRequestPermissionsResult handles code 1 only while this and the origin are both non-null.
     */
    private GeolocationPermissions.Callback pendingLocationCallback;
    private String pendingLocationOrigin;

    static {
        adPolicy = new MivorioActivity.ActivityHelper();
        locationPermissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    public Html53545() {
        super();
        this.pendingIndex = -1;
        this.webView = null;
        this.lastIndex = -1;
        this.handleUnknownSchemes = false;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; any
     * reflection failure is swallowed, so a missing method does nothing. It does nothing while the
     * WebView is null.
     */
    private void invokeWebViewMethod(String method) {
        if(this.webView != null) {
            try {
                WebView.class.getMethod(method).invoke(this.webView);
            } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {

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
        return this.getString(R.string.Html53545_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Html53545.adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Expanding the refresh item's action view shows that a page is loading, and onPageFinished
     * collapses it. If the menu is not built yet this returns early, and onCreateOptionsMenu
     * repeats the call.
     */
    protected final void updateRefreshIcon() {
        if(this.refreshItem == null) {
            return;
        }
        android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html53545_activity_title);
        // The cookie sync instance must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // The byte argument is ignored; it only chains to the private constructor.
        this.webView.setWebChromeClient(new AppChromeClient((byte) 0));
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient((byte) 0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path comes from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so they
        // are applied only there.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available through built-in zoom while the on-screen zoom buttons are
        // hidden.
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are handed to a VIEW intent carrying the server's MIME type; when no activity
        // accepts it, the raw URL is opened through IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html53545.this.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    IntentHelper.openUrl(Html53545.this.webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = Html53545.this.getIntent();
        if(intent != null) {
            url = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        // Priority order: the navigation extra, then restored WebView state, then the start URL
        // from the string resource. Saved state is therefore ignored whenever an extra is present.
        if(url != null && !url.equals("")) {
            url = "file:///android_asset/" + "Html53545" + url;
            this.webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html53545_webview_content));
        }

        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // Catches up when onPageStarted ran before the menu existed, so the loading indicator
        // still appears.
        if(this.pageLoading) {
            this.updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; the activity handles back only when there is no
        // page to return to. Assumes onCreate has already set webView.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page, and every other item
        // goes to the superclass.
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if(this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or for code 1 with no parked geolocation request, go to
        // the superclass unchanged.
        if(requestCode != 1 || this.pendingLocationCallback == null || this.pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is allowed only when at least one result exists and every result is granted. E.g.
        // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also gives
        // false.
        boolean allow = false;
        if(grantResults.length > 0) {
            for(int grantResult: grantResults) {
                allow = true;
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }

        // The last argument false tells the WebView not to remember the decision, so the next
        // request from the origin prompts again.
        this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allow, false);
        // Clearing both fields ends the pending request, so a later result for code 1 falls
        // through to the superclass.
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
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
        // This state is restored in onCreate only when the launch intent carries no navigation
        // extra.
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

    private final class AppChromeClient extends WebChromeClient {
        private AppChromeClient() {
            super();
        }

        AppChromeClient(byte b) {
            this();
        }

        @Override
        public final void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long estimatedDatabaseSize, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The prompt is answered on one of three paths: deny when geolocation is off, allow
            // when both permissions are already held, otherwise ask the user.
            if(!Html53545.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if(ContextCompat.checkSelfPermission(Html53545.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html53545.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback and origin are stored before any dialog or request, so the dialog
            // buttons and onRequestPermissionsResult can reach them later.
            Html53545.this.pendingLocationCallback = callback;
            Html53545.this.pendingLocationOrigin = origin;

            // When the system advises a rationale for either permission, a yes/no dialog explains
            // it first. Yes requests the permissions, while No or cancelling denies the page
            // without a system request.
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html53545.this, Manifest.permission.ACCESS_FINE_LOCATION)
                || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html53545.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                final String rationale = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html53545.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                break;
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53545.this).setMessage(rationale)
                        .setPositiveButton(android.R.string.yes, onClickListener)
                        .setNegativeButton(android.R.string.no, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        });
                builder.create().show();
                return;
            }

            // Without a rationale the system request is made directly, and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Html53545.this, locationPermissions, 1);
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Records the last link handled; an about:blank navigation replays it.
         */
        String lastUrl;

        private AppWebViewClient() {
            super();
            this.lastUrl = "";
        }

        AppWebViewClient(byte b) {
            this();
        }

        /**
         * Records the URI as lastUrl before trying, so even a failed launch is what about:blank
         * replays. Any exception shows a toast and returns false.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html53545.this.startActivity(intent);
                return true;
            } catch(Exception ex) {
                Toast.makeText(Html53545.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true means the link was handled here and the WebView must not load it; false
         * lets the WebView load it. Checks run in order, so an earlier scheme branch always wins
         * over later ones.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App URIs are checked before any scheme test, so they win over the tel, mailto
            // and other branches below.
            if(UriUtils.isAppUri(uri)) {
                if(!IntentHelper.openUri(Html53545.this, uri)) {
                    Toast.makeText(Html53545.this.getApplicationContext(), Html53545.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                // lastUrl is updated even when opening fails, after the failure toast.
                this.lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in instead of placing a
                // call.
                launchIntentAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With handleUnknownSchemes on, SMS links skip this branch and go through the
            // unknown-scheme handling below.
            if(!Html53545.this.handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in the WebView. Any other URI is converted by
            // IntentFactory.toExternalUri and opened externally, and a missing handler only shows
            // a toast. Any other exception picks the toast text: the original URI for web URIs,
            // the converted one if conversion succeeded, otherwise the original.
            if(Html53545.this.handleUnknownSchemes) {
                Uri fallback = null;
                String fallbackText = null;
                try {
                    if(UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }

                    fallback = IntentFactory.toExternalUri(uri);
                    fallbackText = fallback.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackText);
                    } catch(ActivityNotFoundException ex) {
                        Toast.makeText(Html53545.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = fallbackText;
                    return true;
                } catch(Exception ex) {
                    if(UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html53545.this.getApplicationContext(), Html53545.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if(fallback != null) {
                        Toast.makeText(Html53545.this.getApplicationContext(), Html53545.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(fallback)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackText;
                        return true;
                    } else {
                        Toast.makeText(Html53545.this.getApplicationContext(), Html53545.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = urlString;
                    return true;
                }
            }

            // The WebView's own asset URL is always let through unchanged.
            if("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // about:blank replays the last link. If that link used one of the listed schemes, it
            // goes back through handleUrlLoading so the external app opens again, e.g. a last link
            // of "mailto:x@y" fires the mailto branch again. Any other last link is loaded in the
            // WebView.
            if("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(this.lastUrl);

                boolean isSpecialScheme = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isSpecialScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if(isSpecialScheme) {
                    this.handleUrlLoading(view, lastUri);
                    return true;
                }

                view.loadUrl(this.lastUrl);
                return true;
            }

            // Ordinary links are recorded and left to the WebView.
            this.lastUrl = urlString;
            return false;
        }

        /**
         * Like launchExternalUri, this records lastUrl before launching; an errorMessage of 0
         * suppresses the failure toast.
         */
        private boolean launchIntentAction(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html53545.this.startActivity(intent);
                return true;
            } catch(Exception ex) {
                if(errorMessage != 0) {
                    Toast.makeText(Html53545.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clearing the flag here stops onCreateOptionsMenu from re-expanding the refresh item
            // once the page has loaded.
            Html53545.this.pageLoading = false;
            if(Html53545.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html53545.this.refreshItem);
            }

            // Flushes cookies set during the page load to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading even if the menu does not exist yet, so onCreateOptionsMenu can show
            // the indicator later.
            Html53545.this.pageLoading = true;
            Html53545.this.updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload passes the request's URI straight to the shared handler.
            return this.handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The string overload parses non-empty URLs. A null or empty URL is consumed (returns
            // true) and stored in lastUrl as given.
            if(url != null && !url.equals("")) {
                return this.handleUrlLoading(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
