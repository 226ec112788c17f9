/*
 * Shows bundled HTML pages in a WebView, loading either an asset page named by an intent extra or
 * a default URL from resources, and places an ad in the content layout. onCreate configures the
 * WebView and installs two clients: ChromeClient answers storage-quota and geolocation prompts,
 * and UrlLoadingClient sends non-web schemes to other apps through intents while recording
 * lastUrl. Geolocation follows a handshake: ChromeClient stores the pending callback and origin
 * and requests runtime permissions, then onRequestPermissionsResult answers the page and clears
 * them. The lifecycle methods pause and resume the WebView and cookie syncing, and the loading
 * flag ties page progress to the refresh item's expanded action view.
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

public class Html53580 extends MivorioActivity {


    /**
     * Chrome client that grows the storage quota on demand and grants or denies the page's
     * geolocation access, asking the user when runtime permission is missing.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimate rather than the estimate itself, so a database
            // estimated at 5 MB receives 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is denied at once and no dialog or permission
            // request appears; the final false means the answer is not retained for later prompts.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions already granted
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53580.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html53580.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // When both permissions are already held, access is granted for this request only,
                // without remembering it for the origin.
                callback.invoke(origin, true, false);
                return;
            }

            // Grant pending, save off callback and origin
            locationCallback = callback;
            // These fields are read later by the dialog listeners and by
            // onRequestPermissionsResult; a second prompt arriving before the first resolves
            // overwrites them, so only the latest request is answered.
            locationOrigin = origin;

            // Permission required, but not previously granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    Html53580.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                    Html53580.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // When no rationale is called for, the system dialog is requested directly;
                // request code 1 is the value onRequestPermissionsResult checks before answering
                // the stored callback.
                ActivityCompat.requestPermissions(Html53580.this, locationPermissions, 1);
                return;
            }

            String prompt = getString(R.string.location_permission_request);
            // Rationale dialog: the positive button moves on to the system permission request, and
            // the negative button denies the page immediately.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){

                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            locationCallback.invoke(locationOrigin, false, false);
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html53580.this, locationPermissions, 1);
                            return;
                        // The builder sets no neutral button, so this branch and default simply
                        // return and leave the callback pending.
                        case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            return;
                    }
                }
            };

            // Dismissing the dialog without pressing a button counts as a denial, so the page is
            // not left waiting for an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53580.this);
            builder.setMessage(prompt)
                    .setPositiveButton(android.R.string.yes, dialogClickListener)
                    .setNegativeButton(android.R.string.no, dialogClickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }


    /**
     * Both location permissions are requested together; onRequestPermissionsResult grants access
     * only if every entry in the result comes back granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


    int statusCode = -1;

    /**
     * Static helper shared by every instance of this activity; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    private int lastError = -1;
    /**
     * When true, handleUrl keeps only web URIs inside this WebView and also routes sms links
     * through the external-app path instead of an SMS intent.
     */
    private boolean externalLinkMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so the
     * loading indicator still appears when the menu is built during a load.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Non-null only between a geolocation prompt that needs permission and the matching permission
     * result.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;



    WebView webView;
    MenuItem refreshItem;

    /**
     * Calls a public no-argument WebView method chosen by name through reflection, ignoring the
     * call when webView is null or the method cannot be found, accessed or completes by throwing.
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
        // Returns the activity class names stored in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }


    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53580_activity_title);
    }



    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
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
     * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53580_activity_title);
        // The sync manager instance has to exist before onResume and onPause call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false, and ChromeClient checks the same flag before answering
        // any location prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlLoadingClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example a package a.b yields
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings are applied only on Lollipop and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all five zoom and viewport settings together; on-screen zoom buttons
        // are hidden either way, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Each download is handed to a VIEW intent carrying the reported MIME type; when no
        // activity handles it, IntentHelper.openUrl receives the plain URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html53580.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html53580.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                // The intent extra survives recreation, so an activity started with a navigation
                // page reloads that page after rotation instead of restoring its saved history.
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html53580_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html53580" + navigationPage;
            this.webView.loadUrl(url);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page clients can expand and collapse it; if a load is already
        // running when the menu is built, the indicator is shown right away.
        this.refreshItem = menu.findItem(R.id.refresh);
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
        // Back steps through the WebView history first, and only when there is nothing to go back
        // to does the key reach the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page and reports the event
        // as consumed even when webView is null.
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
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume reverses both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 1 with a pending callback and origin is treated as a geolocation
        // answer; every other result goes to the superclass.
        if (requestCode != 1 || this.locationCallback == null || this.locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is cancelled, the result arrays are empty
        boolean enabled = false;
        // Access is granted only if the result is non-empty and every entry is granted, so fine
        // granted with coarse denied gives false.
        if (grantResults.length > 0) {
            enabled = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    enabled = false;
                    break;
                }
            }
        }
        // The callback is answered once and then both fields are cleared, so a later result cannot
        // reuse a stale request.
        this.locationCallback.invoke(this.locationOrigin, enabled, false);
        this.locationCallback = null;
        this.locationOrigin = null;

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing that onPause stopped.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is written, and onCreate restores it when no navigation page is
        // given.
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


    /**
     * Decides for each navigation whether the WebView loads the URL or another app receives it,
     * and remembers in lastUrl what was last handled so a later about:blank can repeat it.
     */
    private final class UrlLoadingClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state and collapses the indicator, then flushes cookies to
            // storage through the sync manager.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On Android N and later the request variant is used; both variants end in handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // same value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, or false to
         * let the WebView load it itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String protocol = uri.getScheme();
            String fullUrl = uri.toString();

            // App URIs go to IntentHelper.openUri; a short toast showing the display form of the
            // URI appears when it reports failure.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53580.this, uri)) {
                    // Something unexpected went wrong.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }


            // Tel links open the dialer with the number filled in and do not place a call; the URI
            // passes through toDialUri and then buildUri before launch.
            if ("tel".equals(protocol)) {
                startIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // SMS links launch an intent only outside external link mode; in that mode they fall
            // through to the external branch below.
            if (!externalLinkMode && ("sms".equals(protocol) || "smsto".equals(protocol))) {
                startUriIntent(IntentFactory.buildUri(uri, 5432), protocol);
                return true;
            }

            if ("mailto".equals(protocol)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(protocol)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(protocol)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(protocol)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In external link mode only web URIs stay in this WebView. Every other URI is
            // normalized and handed to another app, and lastUrl records the normalized form.
            if (externalLinkMode) {
                // These are declared outside the try so the catch block can tell whether
                // conversion to an external URI had already happened when the failure occurred.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = fullUrl;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException ae) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    // Failure handling: a web URI, a converted external URI, and an unconverted
                    // URI each produce a toast with a different display form, and every path
                    // consumes the navigation.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fullUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(fullUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(fullUrl)) {
                // The last URL is loaded again, unless it was handled by an intent,
                // in which case it is handled again.

                uri = Uri.parse(this.lastUrl);
                // On about:blank, a lastUrl with an intent scheme is dispatched again through
                // handleUrl, so the external app opens again; any other lastUrl is reloaded in
                // place, replacing the blank page.
                boolean intentUrl = false;
                if (uri != null) {
                    protocol = uri.getScheme();
                    if ("mivorio".equals(protocol)) {
                        intentUrl = true;
                    } else if ("tel".equals(protocol)) {
                        intentUrl = true;
                    } else if ("mailto".equals(protocol)) {
                        intentUrl = true;
                    } else if ("geo".equals(protocol)) {
                        intentUrl = true;
                    } else if ("market".equals(protocol)) {
                        intentUrl = true;
                    } else if ("vnd.youtube".equals(protocol)) {
                        intentUrl = true;
                    } else if ("sms".equals(protocol) || "smsto".equals(protocol)) {
                        intentUrl = true;
                    }
                }
                if (intentUrl) {
                    handleUrl(view, uri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
            // Any other URL is recorded as lastUrl and left for the WebView to load.
            this.lastUrl = fullUrl;
            return false;
        }


        /**
         * Records the URI before launching, so a later about:blank can repeat it even when
         * launching fails; a failure shows a toast and returns false.
         */
        private boolean startUriIntent(Uri uri, String protocol) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, protocol);
                startActivity(intent);
                return true;
            } catch (Exception ae) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Records the URI first for the same reason, then starts the given action; an errorMessage
         * of 0 suppresses the toast when no activity is available.
         */
        private boolean startIntentAction(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
