/*
 * An Android activity that shows bundled or remote HTML in a WebView, keeps web links inside the
 * view and hands links with other schemes to outside apps through intents. onCreate sets up the
 * WebView and attaches two clients: ChromeClient grants storage quota and answers location
 * prompts, and UrlHandlingWebViewClient decides for each navigation whether the view loads it. The
 * first page comes from an intent extra, from saved state or from a string resource. A page's
 * location request waits in pendingCallback and pendingOrigin until a dialog or
 * onRequestPermissionsResult answers it. The loading flag and refreshItem link page progress to
 * the menu's refresh action view, whichever of page start and menu creation happens first.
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
import android.support.annotation.NonNull;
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

public class Html53575 extends MivorioActivity
{
    /**
     * A static helper shared by every instance of this activity; shouldShowAds asks it about the
     * key "none".
     */
    private static MivorioActivity.ActivityHelper appChecker = new MivorioActivity.ActivityHelper();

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
        return getString(R.string.Html53575_activity_title); }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the helper reports the "none" key as enabled for this activity.
        return appChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the ids webView1 and contentAdLayout, because onCreate and
        // loadAds look both up.
        setContentView(R.layout.webview_main); }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }



    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    int lastState = -1;
    private int savedIndex = -1;

    /**
     * When true, handleUrl keeps only web URIs in the view and sends all other unmatched schemes
     * outside; when false, sms and smsto get their own intent path.
     */
    private boolean handleAllSchemes = false;

    /**
     * Handles page requests for database quota and geolocation.
     */
    private final class ChromeClient extends WebChromeClient
    {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long current, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate and ignores current and total usage; for example,
            // an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Default is not to allow access to location data
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions are already granted.
            if (ContextCompat.checkSelfPermission(Html53575.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html53575.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false); // Location is allowed

            } else {
                // Kept so the dialog handlers or onRequestPermissionsResult can answer later; a
                // newer prompt replaces an older one that has not yet been answered.
                pendingCallback = callback;
                pendingOrigin = origin;

                // If neither permission calls for a rationale, the system request goes out at
                // once; otherwise the user must confirm a dialog first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53575.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html53575.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Send the permission request
                    ActivityCompat.requestPermissions(Html53575.this, locationPermissions, REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    // Display a generic message explaining the reason to request this permission, then send the request
                    final String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Positive starts the system request, negative denies the page
                            // directly, and any other button does nothing.
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53575.this, locationPermissions, REQUEST_ACCESS_FINE_LOCATION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                                default://ignore
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside tap counts as a denial, so the
                    // page is not left waiting for an answer.
                    DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };

                    // Display the continue/cancel dialog
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html53575.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, buttonHandler)
                            .setNegativeButton(android.R.string.no, buttonHandler)
                            .setOnCancelListener(cancelHandler);

                    dialog.create().show();

                }
            }

        }
    }

    /**
     * Set together in ChromeClient and cleared together in onRequestPermissionsResult once the
     * answer has been delivered.
     */
    private GeolocationPermissions.Callback pendingCallback=null;
    private String pendingOrigin=null;
    private boolean geolocationEnabled=false; // Whether pages may request the location
    private boolean zoomEnabled=true; // Whether zooming is allowed

    /**
     * The same code both sends the request and matches its result in onRequestPermissionsResult,
     * and it covers both location permissions.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION =1;

    /**
     * Fine and coarse are requested in one call, so grantResults normally holds two entries.
     */
    private static String[] locationPermissions=
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};



    /**
     * Written by onPageStarted and onPageFinished and read by onCreateOptionsMenu, so a menu built
     * during a load still shows the spinner.
     */
    private boolean loading=false;

    /**
     * Returning true from the overrides stops the WebView loading a URL. currentUrl records the
     * last URL handled, so a later about:blank navigation can replay it.
     */
    private final class UrlHandlingWebViewClient extends WebViewClient
    {
        String currentUrl = "";

        /**
         * Branch order matters: app URIs, tel, sms (only while handleAllSchemes is false), mailto,
         * geo, market and vnd.youtube are matched before the handleAllSchemes branch. Those
         * schemes therefore still get their own intents when the flag is on, but sms falls through
         * to the catch-all.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String stringValue = uri.toString();

            // Whether or not the open succeeds, the URI is recorded and the view does not load it;
            // a failure only shows a toast.
            if (UriUtils.isAppUri(uri)) {
                // this is an Mivorio URI
                if (!IntentHelper.openUri(Html53575.this, uri)) {
                    Toast.makeText(Html53575.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startActivityForAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleAllSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // The scheme is passed along so IntentHelper can build an intent for sms or smsto.
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleAllSchemes)
            {
                // Web URIs stay in the WebView; anything else is opened externally.
                Uri failedUri = null;
                String failedUrl = null;
                try {
                    // Returning false lets the WebView load http and https pages itself.
                    if (UriUtils.isWebUri(uri))
                    {
                        currentUrl = stringValue;
                        return false;
                    }
                    // A non-web URI is converted and opened outside; a missing handler only shows
                    // a toast, and the link still counts as handled.
                    failedUri = IntentFactory.toExternalUri(uri);
                    failedUrl = failedUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), failedUrl);
                    }
                    catch (ActivityNotFoundException ignored)
                    {
                        Toast.makeText(Html53575.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                            .show();
                    }

                    currentUrl = failedUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Any other failure shows a toast. A web URI falls through and records the
                    // original string, a converted URI records its converted form, and anything
                    // else records the original. Each case returns true.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(Html53575.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (failedUri != null)
                    {
                        Toast.makeText(Html53575.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failedUri)), Toast.LENGTH_SHORT)
                                .show();
                        currentUrl = failedUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(Html53575.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                    }

                    currentUrl = stringValue;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(stringValue))
            {
                // Let the WebView load this page itself
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(stringValue))
            {
                // A navigation to about:blank is replaced by a replay of the last recorded URL, so
                // the view never shows a blank page after a link was handed off.
                Uri currentUri = Uri.parse(currentUrl);
                boolean intentUri = false;
                if (currentUri != null)
                {
                    String currentScheme = currentUri.getScheme();
                    intentUri = "mivorio".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme);
                }

                // If the recorded URL has one of the intent schemes, handleUrl runs again and
                // fires the intent again; otherwise the view reloads that URL. The branch returns
                // true in either case.
                if (intentUri)
                {
                    handleUrl(view, currentUri);
                }
                else
                {
                    view.loadUrl(currentUrl);
                }
                return true;
            }
            else
            {
                // Any other URL, such as a relative page in the archive, is recorded and loaded by
                // the view.
                currentUrl = stringValue;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringValue) {

            // A null or empty URL is swallowed, so the view does not navigate.
            if (stringValue == null || stringValue.equals(""))
            {
                currentUrl = stringValue;
                return true;
            }

            // This string overload serves older platforms; the WebResourceRequest overload below
            // serves API 24 and later, and both go through handleUrl.
            return handleUrl(view, Uri.parse(stringValue));
        }



        /**
         * The URL is recorded before the launch, so currentUrl changes even when no app accepts
         * the intent.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            currentUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                Html53575.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Html53575.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * A resource id of 0 suppresses the failure toast, but every caller passes a real message.
         */
        private boolean startActivityForAction(String action, Uri uri, int failureMessageResource)
        {
            currentUrl = uri.toString();
            try {
                Intent smsIntent = new Intent(action, uri);
                Html53575.this.startActivity(smsIntent);
                return true;
            }
            catch (Exception e)
            {
                if (failureMessageResource != 0)
                {
                    Toast.makeText(Html53575.this.getApplicationContext(), failureMessageResource, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Sets loading before expanding the spinner, so a menu created during this load also
            // starts it.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null)
            {
                // Stops the refresh spinner that onPageStarted or onCreateOptionsMenu expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes cookies to persistent storage; this needs the CookieSyncManager instance
            // created in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // do nothing
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // do nothing
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. Lookup
     * or invocation failures are ignored, so on a platform without that method nothing happens.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Does nothing until the options menu exists; onCreateOptionsMenu calls it again if a load is
     * already running.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setActivityTitle(R.string.Html53575_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true); // Assume touch screen for web page navigation

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for package com.example it becomes
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie control exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)  {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All four zoom settings follow zoomEnabled, and the on-screen buttons stay hidden while
        // pinch zoom still works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // Hide the on-screen zoom controls
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to an outside app that matches the URL and MIME type; if none is found,
        // IntentHelper opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url),  mimetype);

                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html53575.this.webView.getContext(), url);
                }
            }
        });

        //select initial page from local html data folder
        String appHtmlSelect = "";
        Intent intent = this.getIntent();
        if (intent != null)
            appHtmlSelect = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        // A missing or empty extra falls back to saved state or the default page.
        if ((appHtmlSelect != null) && (!appHtmlSelect.equals(""))) {
            String assetDest = "file:///android_asset/Html53575";
            String appHtmlSelection = assetDest + appHtmlSelect;
            this.webView.loadUrl(appHtmlSelection);
        } else { //use default start page
            // if this activity is being recreated, restore the previous state
            // otherwise load the default web page
            if (savedInstanceState != null)
            {
                // The saved state holds the WebView state written in onSaveInstanceState. It
                // is used only when no navigation page was requested.
                this.webView.restoreState(savedInstanceState);
            }
            else
            {
                // On a fresh launch without a navigation extra, the start URL comes from a string
                // resource.
                this.webView.loadUrl(this.getString(R.string.Html53575_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page began loading before the menu existed, onPageStarted found no item, so the
        // spinner starts here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first and reaches the activity's default handling only at
        // the start of that history.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The item is consumed even when there is no WebView to reload.
                if (webView != null)
                {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both in
        // the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a location request with a pending page callback is handled here; every other result
        // goes to the base class.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION && pendingCallback != null && pendingOrigin != null) {
            // Request for location permission.
            boolean permissionsGiven = false;
            // Empty results, as after an interrupted request, count as a denial, and one denied
            // entry denies all; for example, fine granted and coarse denied gives false.
            if (grantResults.length > 0) {
                permissionsGiven = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGiven = false;
                        break;
                    }
                }
            }

            // The answer is not retained, and the pending pair is cleared so no later result
            // reuses it.
            pendingCallback.invoke(pendingOrigin, permissionsGiven, false);
            pendingCallback = null;
            pendingOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle that onCreate restores when no navigation
        // extra is given.
        webView.saveState(outState);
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
