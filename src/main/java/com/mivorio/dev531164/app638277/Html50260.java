/*
 * Activity that shows HTML pages from the app's assets or a configured URL in a WebView, with
 * JavaScript, DOM storage and databases enabled. onCreate configures the view and chooses the
 * first page; lifecycle callbacks forward pause and resume to the WebView and cookie syncing.
 * AppWebViewClient decides for each navigation whether the WebView loads it or another app gets an
 * intent, and remembers the last URL in lastUrl so a later about:blank can be replayed.
 * AppWebChromeClient answers storage quota and geolocation prompts; geolocation may go through a
 * runtime permission request, whose answer onRequestPermissionsResult passes to the callback
 * stored by the prompt.
 */
package com.mivorio.dev531164.app638277;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html50260 extends MivorioActivity {
    /**
     * -1 means no theme has been chosen yet; onCreate then looks it up through TrackLabels.
     */
    int themeResId = -1;
    private int pendingFlag = -1;
    /**
     * Chooses between the two link-handling branches in handleUrl: SMS links go through
     * launchUriIntent only while this is false, and the external-open branch runs only while it is
     * true.
     */
    private boolean openExternally = false;
    WebView webView;

    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    private boolean pageLoading = false;
    MenuItem refreshItem;
    /**
     * While false, every geolocation prompt is denied and the WebView's geolocation setting is
     * left unchanged.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held between a geolocation prompt and the permission result that answers it; cleared after
     * use.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    private static ActivityHelper helper = new ActivityHelper();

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
        return getString(R.string.Html50260_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is left to ActivityHelper with the "none" key.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        // The superclass loads its own ads first; the content placement is then filled in this
        // layout's ad container.
        super.loadAds();
        AdLoader.loadAd(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    // ********************* Activity Lifecycle *********************

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            // The theme is looked up only when no value was set before onCreate.
            themeResId = com.mivorio.dev531164.app638277.TrackLabels.getThemeResId(this);
        }

        setActivityTitle(R.string.Html50260_activity_title);

        CookieSyncManager.createInstance(this); // must do this before CookieManager.getInstance()

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        // The setting is applied only while the field is true, so the flag and the prompt handling
        // below must agree.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data folder, for example
        // "/data/data/com.example.app/databases/" for package com.example.app.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are APIs from Lollipop on, so older devices
        // keep the defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set above Eclair MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        //noinspection deprecation
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays on when enabled, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        // Zoom support, overview mode and the wide viewport all follow zoomEnabled, so pages start
        // fitted to the screen and can be zoomed.
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to any app that can view the URL with its MIME type; if
                // none exists, IntentHelper opens the URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html50260.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra can return null, so the check below covers both null and the empty start
        // value.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html50260" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved WebView state is used only when no page was requested in the intent.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html50260_webview_content));
        }

        AdLoader.loadAd(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView method is looked up by name at run time, so a missing method is skipped
        // without error.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // ********************* Options Menu *******************************

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // If a page is already loading when the menu is built, the refresh item is expanded here
        // so the loading state still shows.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) refreshMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            // onPageStarted expands this item and onPageFinished collapses it, marking the loading
            // state.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Handle options menu items
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page and consumes the event; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed(); // default handling (finish activity)
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history and only when there is none falls through
        // to the default, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is stored in the same bundle that onCreate restores from.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 matches the location request made from the geolocation prompt; a result
        // without a stored callback and origin goes to the superclass.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allowed = false;

            // Access is granted only when there is at least one result and every result is
            // granted; an empty result array counts as denied.
            if (grantResults.length > 0) {
                allowed = true;
                for (int grantResult : grantResults) {
                    if (grantResult != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The final false asks WebView not to remember the decision, so the page will be asked
            // again next time.
            geolocationCallback.invoke(geolocationOrigin, allowed, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ********************* Private Stuff *******************************

    private final class AppWebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated need: an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when geolocation is off or both location permissions are held; otherwise
         * it stores the callback and origin and asks the user, and the answer arrives through the
         * dialog or onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html50260.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html50260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // When the system says an explanation is due, a dialog comes first: yes starts
                    // the permission request, while no or dismissing it denies the page at once.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html50260.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html50260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Html50260.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final android.content.DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html50260.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, buttonListener)
                                .setNegativeButton(android.R.string.no, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation is needed, so the system permission dialog is shown
                        // directly.
                        android.support.v4.app.ActivityCompat.requestPermissions(Html50260.this, locationPermissions, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Records the last URL handled or loaded; an about:blank navigation later replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, and
         * false to let the WebView load it.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // URIs that UriUtils.isAppUri accepts are opened through IntentHelper and never loaded
            // in the WebView; a toast reports an open that fails.
            final boolean useWebView = UriUtils.isAppUri(uri);
            if (useWebView) {
                if (!IntentHelper.openUri(Html50260.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with a URI rebuilt from UriUtils.toDialUri.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                String openUrl = null;
                Uri openUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    openUri = IntentFactory.toExternalUri(uri);
                    openUrl = openUri.toString();
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), openUrl);
                        } catch (ActivityNotFoundException e) {
                            // A missing target app only shows a toast; the link still counts as
                            // handled.
                            Toast.makeText(Html50260.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = openUrl;
                        return true;
                    } catch (Exception e) {
                        // let the code below report the error
                    }
                } catch (Exception e) {
                    // let the code below report the error
                }

                // Any exception in converting or opening falls through to here, and the toast
                // names whichever URI got furthest.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (openUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(openUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = openUrl; // prevent firing more than once
                    return true;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // This asset URL is always loaded by the WebView itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank replays the previous target: a URL with one of the listed special
                // schemes is handled again, and any other URL is reloaded.
                final Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    final boolean lastUrlNeedsPrivateHandling = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                    if (lastUrlNeedsPrivateHandling) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);
                // don't save - keep the last URL
            } else {
                // Ordinary URLs are recorded and left to the WebView.
                lastUrl = url;
                return false;
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlStr) {
            // A null or empty URL is swallowed so nothing loads, and it replaces lastUrl.
            if (urlStr == null || urlStr.equals("")) {
                lastUrl = urlStr;
                return true;
            }
            return handleUrl(view, Uri.parse(urlStr));
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Newer platforms pass a request object; it goes through the same handleUrl path as
            // the string form.
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        // returns true if handled
        private boolean launchIntent(String action, Uri uri, int onErrMsgId) {
            // The URI is recorded before launching, so even a failed launch becomes the target for
            // a later about:blank.
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Html50260.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // An error message id of 0 suppresses the toast; any exception, including a
                // missing activity, makes the method return false.
                if (onErrMsgId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            onErrMsgId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchUriIntent(Uri uri, String prefix) {
            lastUrl = uri.toString();
            try {
                // The URI's scheme is passed as the prefix to IntentHelper.createIntent.
                final Intent intent = IntentHelper.createIntent(uri, prefix);
                Html50260.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // Marks the page as loading so onCreateOptionsMenu can show the loading state if the
            // menu is built later.
            pageLoading = true;
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the refresh item ends the loading state shown by
            // onPageStarted.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync(); // sync cookies
        }
    }

    private void invokeWebViewMethod(String methodName) {
        // Does nothing before the WebView exists; lookup, access and invocation failures are each
        // ignored.
        if (webView != null) {
            try {
                final Class<?> webViewClass = WebView.class;
                final Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
