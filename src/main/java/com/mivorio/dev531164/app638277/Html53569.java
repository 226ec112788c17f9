/*
 * An activity that shows HTML content in a WebView, with ads, a refresh menu item that animates
 * while a page loads, and a Back key that walks the page history. onCreate configures the WebView
 * and picks the start page: an asset page named by an intent extra, else saved state, else a URL
 * from a string resource. AppWebViewClient routes each link by scheme. App URIs and tel, sms,
 * mailto, geo, market and vnd.youtube links go to other activities, and the rest load in place.
 * Its currentUrl remembers the last target so a later about:blank load can be re-dispatched or
 * replaced. AppChromeClient raises the database quota and handles geolocation prompts, parking the
 * callback and origin in fields until a permission result or the rationale dialog settles them.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

import com.mivorio.dev531164.app638277.AdConfig.AdPlacement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html53569 extends MivorioActivity
{
    /**
     * Assigned in onCreate and then used by the lifecycle, key, menu and save-state handlers.
     * invokeWebViewMethod and the refresh case still check it for null.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;

    int pendingRequestCode = -1;
    private int unusedCode = -1;
    /**
     * When false, sms and smsto links go through launchExternalIntent and the fallback block in
     * handleUrlOverride is skipped. When true, sms links fall into that block instead.
     */
    private boolean externalHandlerFallback = false;
    /**
     * True from onPageStarted to onPageFinished. It lets onCreateOptionsMenu start the spinner
     * when the menu is built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * Starts false and gates two things: the WebView geolocation setting in onCreate and the
     * prompt handler, which denies every origin while it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate together: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /* Geolocation permissions request compatibility */
    private final static int REQUEST_LOCATION = 1;
    /**
     * Fine and coarse location are requested together under REQUEST_LOCATION, and
     * onRequestPermissionsResult allows access only if every result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Together with locationOrigin, holds a pending geolocation request between the prompt and the
     * permission result. Both are cleared once the callback is invoked.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /* helper to invoke a no-argument WebView method (such as onPause/onResume) by reflection */
    private void invokeWebViewMethod(final String methodName) {
        // Does nothing if webView is not assigned. getMethod finds only public methods with no
        // parameters, and a failed lookup or call is dropped by the empty catch blocks.
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * A static helper shared by all instances of this activity, consulted by shouldShowAds.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    /**
     * Returns activity class names
     */
    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html53569_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show is decided by activityHelper for the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the superclass has loaded its ads, this also fills the content placement in
        // contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /* helper to fire the animation to start the progress spinner */
    protected final void startRefreshAnimation()
    {
        // Expanding the refresh item's action view serves as the spinner.
        if (null != this.refreshItem)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53569_activity_title);

        // getInstance is called later in onPause, onResume and onPageFinished, so the sync manager
        // has to be created here first.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        // The chrome client handles the database quota and geolocation prompts.
        this.webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);

        this.webView.setWebViewClient(new AppWebViewClient());
        // JavaScript is enabled and may open windows without a user gesture. Database and DOM
        // storage are enabled so pages can keep data.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For a package com.example.app it is
        // /data/data/com.example.app/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, compatibility mode allows some mixed content, and this
            // WebView accepts third-party cookies. Older versions skip both calls.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin state is set only above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // When zoomEnabled is true, pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is handed to an activity that can view the URL with its MIME type. If no
        // activity matches, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Try again using external browser
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page priority: the navigation extra first, then the saved WebView state, then the
        // content string resource.
        String navigationPage = "";

        Intent callingIntent = getIntent();
        if (null != callingIntent)
            navigationPage = callingIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

        // An empty extra counts as absent.
        if (null != navigationPage && !navigationPage.equals("")) {
            navigationPage = "file:///android_asset/Html" + "53569" + navigationPage;
            webView.loadUrl(navigationPage);
        } else if (null != savedInstanceState)
            webView.restoreState(savedInstanceState);
        else {
            // The resource is passed to loadUrl, so it holds a URL rather than markup.
            String content = getString(R.string.Html53569_webview_content);
            webView.loadUrl(content);
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /* Create options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it. If a page is already
        // loading, the spinner starts right away.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /* Capture back presses in browser history if possible */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
        {
            // Back is consumed here only while the WebView has history, so the first Back press
            // after the earliest page falls through to the activity.
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /* Menu is invoked */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The reload triggers onPageStarted, which starts the spinner.
                if (this.webView != null)
                    this.webView.reload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Pauses the WebView and stops cookie syncing.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume starts
        // it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /** Capture the permission result for a geolocation permission request and invoke the location
     * callback with the decision result. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == REQUEST_LOCATION && locationCallback != null && locationOrigin != null) {
            // allowed starts true and the first result that is not granted sets it to false. For
            // example, {GRANTED, DENIED} gives false, and an empty array from a cancelled request
            // also gives false.
            boolean allowed = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else
                allowed = false;

            // Passing false for retain means WebView does not remember the decision for this
            // origin. Clearing both fields afterwards sends any later REQUEST_LOCATION result to
            // the superclass.
            locationCallback.invoke(locationOrigin, allowed, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* Resumes the WebView and starts cookie syncing. */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the same bundle, so onCreate can restore it when no
        // navigation extra is present.
        webView.saveState(outState);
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

    /*
     * This class is needed to allow activity to handle loading URLs from within the webview
     * and if an external application is needed for a URL, will handle its launch.
     */
    private final class AppWebViewClient extends WebViewClient
    {
        /**
         * Holds the last URL this client let load or handed off, starting empty. The about:blank
         * case reads it to reload the page or re-dispatch the link.
         */
        String currentUrl = "";

        /**
         * Used by the string-based callback. A null or empty URL is consumed and stored in
         * currentUrl, and any other URL is parsed and passed to handleUrlOverride.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Override to manipulate a request.  Return true if override behavior is needed.
            // If you return false or do not override this method and the URL is prefixed with a supported
            // protocol (http, ftp, etc.), the WebView will load the URL with its default behavior.  If you prefix
            // the URL with a different protocol, then the protocol will be forwarded directly to an Activity supported
            // by the OS.
            if (null == url || url.equals("")) {
                currentUrl = url;
                return true;
            } else
                return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The newer callback passes the request's URL straight to the shared handler.
            final Uri url = request.getUrl();
            return handleUrlOverride(view, url);
        }

        /**
         * Returns true when the load is consumed, because it was handed off or replaced, and false
         * when the WebView should load the URL itself. Checks run in order: app URIs, the known
         * schemes, the fallback block, the asset directory, about:blank, then the default.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
            final String uriScheme = uri.getScheme();
            final String url = uri.toString();

            // Mivorio URIs are checked before any scheme test, so they are never treated as
            // ordinary web links.
            if (UriUtils.isAppUri(uri)) {
                // The link is consumed whether or not IntentHelper succeeds. On failure the user
                // gets a toast naming the link.
                if (!IntentHelper.openUri(Html53569.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(uriScheme)) {
                // The link becomes a dial URI and opens with ACTION_DIAL, which shows the number
                // in a dialer.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandlerFallback && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                // launchExternalIntent builds the intent from the URI and its scheme, so sms and
                // smsto can each be handled as their own scheme.
                launchExternalIntent(IntentFactory.buildUri(uri, 5432), uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                // mailto, geo, market and vnd.youtube all return true even when no activity is
                // found. In that case launchIntent shows the scheme's own error toast.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs load in place. Other URIs are converted for an external browser and opened
            // there, and any exception skips to the message chain below.
            if (externalHandlerFallback) {
                Uri browserURI = null;
                String browserUrl = null;
                try {
                    // Let the WebView load URLs that need no external handling
                    if (UriUtils.isWebUri(uri)) {
                        currentUrl = url;
                        return false;
                    }

                    // Open URL in external browser
                    browserURI = IntentFactory.toExternalUri(uri);
                    browserUrl = browserURI.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = browserUrl;
                    return true;
                } catch (Exception e) {}

                // Reached only after an exception in the try block. A web URI gets a formatted
                // message. A converted browser URI is named in the message and consumed with
                // currentUrl set to it. Otherwise the original URI is named.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (null != browserURI) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserURI)), Toast.LENGTH_SHORT).show();
                    currentUrl = browserUrl;
                    return true;
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                // Consumed so the WebView does not try the link itself.
                currentUrl = url;
                return true;
            }

            // This exact asset directory URL loads in place and leaves currentUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url))
                return false;

            if ("about:blank".equalsIgnoreCase(url)) {
                Uri browserURI = Uri.parse(currentUrl);
                boolean success = false;
                if (browserURI != null) {
                    // Let's only override if link will be unsupported
                    String scheme = browserURI.getScheme();
                    if ("mivorio".equals(scheme) ||
                        "tel".equals(scheme) ||
                        "mailto".equals(scheme) ||
                        "geo".equals(scheme) ||
                        "market".equals(scheme) ||
                        "vnd.youtube".equals(scheme) ||
                        "sms".equals(scheme) ||
                        "smsto".equals(scheme))
                        success = true;
                }

                if (success) {
                    // Android has dropped the load (for "mivorio" and/or "tel" links)
                    // Let's not completely drop the action
                    handleUrlOverride(view, browserURI);
                    return true;
                }
                else {
                    // Re-load the last valid url
                    view.loadUrl(currentUrl);
                    return true;
                }
            }
            // Any other URL is recorded and left for the WebView to load.
            currentUrl = url;
            return false;
        }

        /**
            Starts an external intent (to handle tel, mailto, geo, market or vnd.youtube links), and shows a toast on failure.
            @param action Intent action
            @param data Intent data
            @param errorRes String resource shown on failure, or 0 for none
            @return True if intent was launched successfully, false otherwise.
         */
        private boolean launchIntent(final String action, final Uri data, final int errorRes)
        {
            // currentUrl is set before the launch attempt, so an about:blank that follows still
            // sees this target even if the launch fails.
            currentUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception ef) {
                // An errorRes of 0 suppresses the toast. Every caller here passes a real resource.
                if (errorRes != 0)
                    Toast.makeText(getApplicationContext(), errorRes, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         Starts an external intent (to handle sms/smsto links), and shows a toast on failure.
         @param data Intent data
         @param scheme Link scheme
         @return True if intent was launched successfully, false otherwise.
         */
        private boolean launchExternalIntent(final Uri data, final String scheme) {
            currentUrl = data.toString();
            try {
                // IntentHelper builds the intent from the data URI and the scheme.
                final Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView view, final String url)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest (final WebView view, final String url)
        {
            // Requests are not intercepted; the default response is returned.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageFinished(final WebView view, final String url)
        {
            // Clears the loading flag, collapses the spinner if the menu exists, and flushes
            // cookies to storage.
            pageLoading = false;
            if (null != Html53569.this.refreshItem)
                android.support.v4.view.MenuItemCompat.collapseActionView(Html53569.this.refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            // Marks loading first, so a menu built during this load also starts its spinner.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl)
        {

        }
    }

    /*
     * Grows the web database quota on demand and handles geolocation permission prompts.
     */
    private final class AppChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the estimated size. For example, an estimate of 1,048,576
            // bytes gives 2,097,152.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                             GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every origin is denied without a prompt.
            if (geolocationEnabled) {
                // If both permissions are already held, the origin is allowed at once with retain
                // set to false.
                if (ContextCompat.checkSelfPermission(Html53569.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html53569.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else {
                    // The callback and origin are stored before any request so the result handler
                    // or the dialog can complete them. If neither permission needs a rationale,
                    // the request goes out directly; otherwise a dialog explains it first.
                    Html53569.this.locationCallback = callback;
                    Html53569.this.locationOrigin = origin;

                    // Permissions not granted, request it
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53569.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html53569.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                        ActivityCompat.requestPermissions(Html53569.this, locationPermissions, REQUEST_LOCATION);
                    else {
                        // Show rationale and request permission
                        String message = getString(R.string.location_permission_request);
                        // Yes goes on to the system permission request. No denies the origin
                        // straight away.
                        final DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53569.this, locationPermissions, REQUEST_LOCATION);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        Html53569.this.locationCallback.invoke(Html53569.this.locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html53569.this).setMessage(message);
                        dialogBuilder.setPositiveButton(android.R.string.yes, dialogOnClick);
                        dialogBuilder.setNegativeButton(android.R.string.no, dialogOnClick);
                        // Dismissing the dialog also denies the origin, so the page's request
                        // still gets an answer.
                        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html53569.this.locationCallback.invoke(Html53569.this.locationOrigin, false, false);
                            }
                        });
                        dialogBuilder.create().show();
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }
    }
}
