/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URI loads in place or
 * goes to another app. onCreate configures the WebView, then attaches ChromeClient for storage
 * quota and geolocation prompts and UrlWebViewClient for URL routing. It then loads an asset page
 * named by an intent extra, or else saved WebView state, or else a default URL from resources.
 * Geolocation prompts park their callback and origin in fields, request permissions with code 1,
 * and onRequestPermissionsResult answers and clears them. The pageLoading flag and refreshItem are
 * shared between the page callbacks and the options menu, and onPause/onResume pause and restart
 * cookie syncing.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html53574 extends MivorioActivity
{
    /**
     * Static helper shared by every instance of this activity; here it is only consulted by
     * shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();

    int lastRequestCode = -1;

    private int lastResultCode = -1;

    WebView webView;

    /**
     * When true, handleUrl lets only web URIs load in place and sends every other URI out through
     * IntentFactory.toExternalUri. While false, sms and smsto links go to openExternalUri instead.
     */
    private boolean externalLinks = false;

    MenuItem refreshItem;

    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it because
     * the menu can be built after a page has already started loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every origin that asks is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate, so they always change
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation request, held between the prompt and the asynchronous permission result;
     * onRequestPermissionsResult answers only when both this and locationOrigin are non-null.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html53574_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return activityChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or any
     * reflection failure is swallowed, so the call becomes a no-op; so does a null webView before
     * onCreate has assigned it.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.BANNER);
    }

    /**
     * Expanding the refresh item's action view marks a page load in progress, and onPageFinished
     * collapses it. The item is null until onCreateOptionsMenu runs.
     */
    protected final void refreshMenuItem()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(com.mivorio.dev531164.app638277.R.string.Html53574_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Html53574.ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new Html53574.UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed content mode and third-party cookie APIs exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through the built-in controls while the on-screen zoom
        // buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type. If none is found,
        // IntentHelper.openUrl retries with the URL alone.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        if ((navigationPage != null) && !navigationPage.equals("")) {
            final String url = "file:///android_asset/Html53574" + navigationPage;
            webView.loadUrl(url);
        } else {
            // A saved state is restored only when no navigation page was requested, so an explicit
            // page always wins over restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html53574_webview_content));
            }
        }

        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found no item to
        // expand, so the loading state is applied here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // If the key was the back button and we can go back, do it,
        // otherwise let the system handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Reloading fires onPageStarted again, which expands the refresh item until the page
            // finishes.
            case R.id.refresh: {
                if (webView != null) {
                    webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    // Called when the activity goes to the background.
    @Override
    protected void onPause()
    {
        super.onPause();
        // The WebView is paused by name through reflection; if that lookup fails, only cookie
        // syncing is stopped.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a code 1 result with a stored callback and origin is answered here; any other
        // request code falls through to super.
        if (requestCode == 1 && this.locationCallback != null && this.locationOrigin != null) {
            // an empty result counts as denied
            boolean allowed = grantResults.length > 0;
            // Every entry must be granted. For example, fine granted but coarse denied yields
            // false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The last argument false asks the WebView not to retain the decision. The fields are
            // cleared afterwards so a later code 1 result cannot answer the same callback again.
            this.locationCallback.invoke(this.locationOrigin, allowed, false);
            this.locationCallback = null;
            this.locationOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Called when returning to the foreground.
    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads the WebView state back when no navigation page is given.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(
            String url,
            String databaseIdentifier,
            long currentQuota,
            long estimatedSize,
            long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // If both permissions are already held, the origin is allowed at once and nothing
                // is stored.
                if (ContextCompat.checkSelfPermission(Html53574.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html53574.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request, because the answer arrives later in
                // onRequestPermissionsResult, outside this callback.
                locationCallback = callback;
                locationOrigin = origin;

                boolean requestPermission = true;
                // If the system advises a rationale for either permission, a dialog comes first.
                // Yes makes the permission request, while No or cancel denies the stored origin.
                // requestPermission is then cleared so the request is not made twice.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(Html53574.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                    (ActivityCompat.shouldShowRequestPermissionRationale(Html53574.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    locationCallback.invoke(locationOrigin, false, false);
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Html53574.this, locationPermissions, 1);
                                    break;
                                }
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html53574.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                    .show();
                    requestPermission = false;
                }
                if (requestPermission) {
                    ActivityCompat.requestPermissions(Html53574.this, locationPermissions, 1);
                }
            }
            else
            {
                // With geolocation off, the origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private final class UrlWebViewClient extends WebViewClient
    {
        /**
         * Holds the last URI this client handled or handed off. When about:blank is loaded, this
         * value is used to re-handle or reload that target.
         */
        String lastUrl = "";

        /**
         * Builds an intent from the URI and its scheme and starts it. Any exception shows a toast
         * and returns false; handleUrl ignores the result and still consumes the load.
         */
        private boolean openExternalUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Starts the given action on the URI and shows the toast resource on failure; passing 0
         * suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageResId)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
            if (errorMessageResId != 0) {
                Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the load is consumed here, by handing it off or redirecting, and false
         * to let the WebView load it. The checks run in order: app URIs, then fixed schemes, then
         * the externalLinks branch, then the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            final String uriString = uri.toString();
            // App URIs are never loaded in the WebView. Even when opening fails and a toast is
            // shown, the load is consumed.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53574.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With externalLinks on, sms links skip this and reach the external branch below.
            if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With external links on, every URI that UriUtils does not call a web URI leaves the
            // WebView; web ones return false and load in place.
            if (externalLinks)
            {
                // force open link URI's as external
                Uri launchUri = null;
                String url = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    // A non-web URI is converted and opened by its string form. A missing handler
                    // only shows a toast, and the load is still consumed.
                    launchUri = IntentFactory.toExternalUri(uri);
                    url = launchUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ignored) {
                    // The toast depends on how far the try got. A non-null launchUri means the
                    // conversion succeeded and only opening failed, so that converted URI is shown
                    // and recorded.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT)
                            .show();
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            }
            // This exact asset URL is always left to load in the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            // A blank page is never shown. lastUrl is parsed again; a listed scheme is routed
            // through handleUrl once more, and anything else is reloaded. For example, a lastUrl
            // of "mailto:x" restarts the mail intent.
            if ("about:blank".equalsIgnoreCase(uriString))
            {
                boolean isSpecial = false;
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    isSpecial = ("mivorio".equals(scheme)) ||
                            ("tel".equals(scheme)) ||
                            ("mailto".equals(scheme)) ||
                            ("geo".equals(scheme)) ||
                            ("market".equals(scheme)) ||
                            ("vnd.youtube".equals(scheme)) ||
                            ("sms".equals(scheme)) ||
                            ("smsto".equals(scheme));
                }
                if (isSpecial)
                {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // An ordinary URL is recorded and left to the WebView.
            lastUrl = uriString;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Once the load is done, the refresh item's loading state is collapsed and cookies are
            // flushed to storage with sync().
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
    	}

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            // Expands the refresh item if the menu already exists; otherwise onCreateOptionsMenu
            // applies the state later from pageLoading.
            refreshMenuItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On API 24 and later the request already carries a parsed Uri, which is passed straight
         * to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The older string variant parses the URL itself. A null or empty URL is blocked by
            // returning true and is still stored in lastUrl.
            if ((url != null) && (!url.equals(""))) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
