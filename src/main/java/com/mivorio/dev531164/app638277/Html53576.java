/*
 * Hosts a WebView that shows pages from the app's assets or from a string resource, and sends
 * links with non-web schemes out to other apps through intents. onCreate configures the WebView,
 * installs the two inner clients and a download listener, then picks the first page from an intent
 * extra, saved state or a default resource. UrlOverrideClient decides for each navigation whether
 * the WebView loads it or the activity consumes it, and keeps lastUrl so an about:blank navigation
 * can replay the previous link. ChromeClient answers geolocation prompts, holding a pending
 * callback in fields that onRequestPermissionsResult later answers and clears. Lifecycle methods
 * pause and resume the WebView and cookie syncing in step with the activity.
 */
package com.mivorio.dev531164.app638277;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html53576 extends MivorioActivity
{
    /**
     * Both permissions are requested together with request code 1, the same code
     * onRequestPermissionsResult checks before answering a pending geolocation prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by all instances; in this class it is only asked whether ads are enabled.
     */
    private static ActivityHelper helper = new ActivityHelper();
    int defaultIndex = - 1;
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it is guarded.
     */
    MenuItem refreshItem;
    private int defaultCode = - 1;
    private boolean intentHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt that is waiting for a permission result; it is set together with
     * pendingGeoOrigin and both are cleared after onRequestPermissionsResult answers it.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView, so the same
     * call works across API levels; a missing, inaccessible or failing method is swallowed and the
     * call becomes a no-op, as it is when webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (this.webView != null)
        {
            try
            {
                Class<?> webViewClass = WebView.class;
                Method method = webViewClass.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e)
            {
                // WebView method not found on this device API: skipping invocation
            } catch (IllegalAccessException e)
            {
                // WebView method not accessible on this API: skipping invocation
            } catch (InvocationTargetException e)
            {
                // WebView method invocation failed on this device API: skipping
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(com.mivorio.dev531164.app638277.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(com.mivorio.dev531164.app638277.R.string.Html53576_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ad display is decided by the shared helper, queried with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(com.mivorio.dev531164.app638277.R.layout.webview_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // The parent's ad loading runs first, then the content placement is loaded into
        // contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected final void startRefreshIndicator()
    {
        // Expanding the refresh item's action view shows the loading indicator; before the menu
        // exists this does nothing, and onCreateOptionsMenu catches up through pageLoading.
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Setup order: title, cookie sync manager, WebView settings and clients, download listener,
     * then the initial page, then the content ad.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(com.mivorio.dev531164.app638277.R.string.Html53576_activity_title);

        // initialize cookies
        CookieSyncManager.createInstance(this);

        // Initialize WebView settings
        this.webView = (WebView)findViewById(com.mivorio.dev531164.app638277.R.id.webView1);
        // The chrome client handles database quota requests and geolocation prompts; the
        // geolocation setting below is only switched on when geolocationEnabled is true.
        this.webView.setWebChromeClient(new ChromeClient());

        // Initialize geolocation if enabled
        if (this.geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);

        // Every navigation inside the WebView passes through UrlOverrideClient's handleUrl.
        this.webView.setWebViewClient(new UrlOverrideClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        // Enable database storage
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package named com.example stores databases
        // under /data/data/com.example/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        // Enable Session and local storage
        this.webView.getSettings().setDomStorageEnabled(true);

        // enable mixed content
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
        {
            // Only run on Lollipop and later, where these APIs exist; compatibility mode lets some
            // insecure content load on secure pages, and third-party cookies are accepted for this
            // WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Enable plugins
        if (VERSION.SDK_INT > VERSION_CODES.ECLAIR_MR1)
        {
            // Plugin state is only set above ECLAIR_MR1.
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        // With zoomEnabled true, pages use their viewport width and open zoomed out to fit the
        // screen.
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are not saved by the WebView; the URL is handed to an app that can view its
        // MIME type, falling back to IntentHelper.openUrl when no such app exists.
        this.webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Passing the MIME type lets the system choose an app by content type, for example
                // one that views application/pdf.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below treats both
        // null and empty as no page requested.
        String webUrl = "";
        Intent callingIntent = this.getIntent();
        if (callingIntent != null)
            webUrl = callingIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

        // A page extra wins over saved state, and saved state wins over the default page resource.
        if (webUrl != null && !webUrl.equals(""))
        {
            webUrl = "file:///android_asset/Html53576" + webUrl;
            this.webView.loadUrl(webUrl);
        } else if (savedInstanceState != null)
            this.webView.restoreState(savedInstanceState);
        else
            this.webView.loadUrl(getString(com.mivorio.dev531164.app638277.R.string.Html53576_webview_content));

        // The content ad is loaded last, after the WebView and its first page are set up.
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev531164.app638277.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater mi = getMenuInflater();
        mi.inflate(com.mivorio.dev531164.app638277.R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse the indicator later.
        this.refreshItem = menu.findItem(com.mivorio.dev531164.app638277.R.id.refresh);

        // Start the loading refresh indicator if the page is loading.
        if (this.pageLoading)
            startRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        // Back first walks the WebView's history and consumes the key; only with no history left
        // does the default handling run.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            if (this.webView.canGoBack())
            {
                this.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(android.view.MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        // The refresh item is consumed even when webView is null; other items go to the parent.
        if (id == com.mivorio.dev531164.app638277.R.id.refresh)
        {
            if (this.webView != null)
                this.webView.reload();
            return true;
        } else
            return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause()
    {
        super.onPause();

        // The WebView is paused through reflection after the activity, then cookie syncing stops;
        // onResume reverses these steps.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Only request code 1 with a stored prompt is handled here. The origin is allowed only if
     * every result is granted, so [GRANTED, DENIED] gives false, and an empty result array also
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Check if this is a callback for a pending geolocation request
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null)
        {
            boolean granted = true;

            if (grantResults.length > 0)
            {
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            } else
                granted = false;

            // The last argument false means the answer is not retained, so the page is asked again
            // on its next request.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields means a later result with code 1 and nothing pending goes to
            // the parent.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause: activity first, then the WebView through reflection, then cookie
        // syncing restarts.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The parent state is saved first and the WebView's history is written into the same
        // bundle.
        super.onSaveInstanceState(outState);
        // onCreate restores from this bundle only when no page extra is present.
        this.webView.saveState(outState);
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Answers storage quota and geolocation requests raised by pages in the WebView.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Doubles the page's estimate, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Flow: geolocation off denies at once; both permissions already held allow at once;
         * otherwise the prompt is stored and the permissions are requested, directly or after a
         * rationale dialog.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Check if we have the required permissions for geolocation.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53576.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html53576.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                {
                    // Permissions have already been granted
                    callback.invoke(origin, true, false);
                } else
                {
                    // Permissions need to be requested, store the callback and origin for later.
                    pendingGeoCallback = callback;
                    // Stored before any request so onRequestPermissionsResult or the dialog
                    // listeners can answer it later.
                    pendingGeoOrigin = origin;

                    // Without a rationale to show, request the permissions directly
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53576.this, "android.permission.ACCESS_FINE_LOCATION") &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html53576.this, "android.permission.ACCESS_COARSE_LOCATION"))
                    {
                        // Returning here skips the rationale dialog; the answer arrives through
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html53576.this, locationPermissions, 1);
                        return;
                    }

                    String reason = getString(com.mivorio.dev531164.app638277.R.string.location_permission_request);
                    // Yes requests the permissions with code 1 so the result reaches
                    // onRequestPermissionsResult; No denies the stored prompt at once.
                    android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    // User agreed, request permissions
                                    ActivityCompat.requestPermissions(Html53576.this, locationPermissions, 1);
                                    break;
                                case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    // User declined, deny the pending request
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without a button, for example with back, is treated as
                    // a denial.
                    android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(android.content.DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // Let the user accept geolocation for this app
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html53576.this);
                    alertBuilder.setMessage(reason);
                    alertBuilder.setPositiveButton(android.R.string.yes, clickListener);
                    alertBuilder.setNegativeButton(android.R.string.no, clickListener);
                    alertBuilder.setOnCancelListener(cancelListener);
                    // show returns at once; the outcome arrives later through the listeners above.
                    alertBuilder.create().show();
                }
            } else
            {
                // Processing for location has not been turned on.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation: returns true when the URL is consumed here and false when the
     * WebView should load it, remembering the last handled URL in lastUrl.
     */
    private final class UrlOverrideClient extends WebViewClient
    {
        /**
         * Starts empty and is updated on nearly every routing decision; an about:blank navigation
         * replays or reloads it.
         */
        String lastUrl = "";

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is recorded in lastUrl and the load is cancelled by returning
            // true.
            if (url != null && !url.equals(""))
            {
                Uri parsedUri = Uri.parse(url);
                return handleUrl(view, parsedUri);
            } else
                this.lastUrl = url;

            return true;
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest)
        {
            // On API 24 and later the request's URI goes straight to handleUrl with no empty
            // check.
            return handleUrl(view, resourceRequest.getUrl());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Set before starting the indicator so a menu created during the load still shows it.
            pageLoading = true;

            startRefreshIndicator();
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Loading ends: the indicator collapses, and cookies are synced so those set by the
            // page are persisted.
            pageLoading = false;

            // Stop the loading refresh indicator
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // sync cookies between session and persistent
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Checked in order: app URIs, the tel, sms, mailto, geo, market and vnd.youtube schemes,
         * then the intentHandling branch, and last the default loading rules with the about:blank
         * replay.
         */
        private boolean handleUrl(WebView view, Uri parsedUri)
        {
            String scheme = parsedUri.getScheme();
            String url = parsedUri.toString();

            // App links are always consumed here. If they can't be opened, a toast names the
            // URI.
            if (UriUtils.isAppUri(parsedUri))
            {
                // IntentHelper.openUri returning false means the URI could not be opened, which is
                // reported with a toast.
                if (!IntentHelper.openUri(Html53576.this, parsedUri))
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();

                this.lastUrl = parsedUri.toString();
                return true;
            }
            // tel is checked before sms and does not depend on intentHandling.
            if ("tel".equals(scheme))
            {
                // tel is turned into a dial intent, with IntentFactory.buildUri applied to the
                // URI.
                this.startActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(parsedUri), 5432), com.mivorio.dev531164.app638277.R.string.dialer_not_available);
                return true;
            }
            else if (!intentHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // sms and smsto are only opened here when intentHandling is false; when it is true
                // they fall through to the intentHandling branch.
                this.openIntentUri(IntentFactory.buildUri(parsedUri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto, geo, market and vnd.youtube return true even if no app starts, so the
                // WebView never loads them itself.
                this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5418), com.mivorio.dev531164.app638277.R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5418), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5432), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(parsedUri, 5383), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url);
                return true;
            }
            else if (intentHandling)
            {
                // Declared outside the try so the catch block can report the converted URI if the
                // failure came after conversion.
                Uri intentUri = null;
                try
                {
                    if (UriUtils.isWebUri(parsedUri))
                    {
                        // Just load the URI normally.
                        this.lastUrl = url;
                        return false;
                    } else
                    {
                        // Non-web URIs are converted and opened externally; a missing app gives a
                        // toast, and any other failure reaches the outer catch.
                        intentUri = IntentFactory.toExternalUri(parsedUri);
                        url = intentUri.toString();

                        try
                        {
                            IntentHelper.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e)
                        {
                            // No app to handle this URI
                            Toast.makeText(getApplicationContext(), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        } finally
                        {
                            // Remember the intent URL whether it was launched or not.
                            this.lastUrl = url;
                        }
                    }
                } catch (Exception ex)
                {
                    // The message names the web URI in display form, else the converted URI if
                    // conversion succeeded (which is also recorded in lastUrl), else the original
                    // URI.
                    String failMessage;
                    if (UriUtils.isWebUri(parsedUri))
                        failMessage = getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(parsedUri)));
                    else if (intentUri != null)
                    {
                        failMessage = getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                        url = intentUri.toString();
                    } else
                        failMessage = getString(com.mivorio.dev531164.app638277.R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri));

                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                }

                // Every path here except a web URI consumes the navigation.
                return true;
            } else
            {
                // The webkit asset directory URL is left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url))
                    return false;
                else if ("about:blank".equalsIgnoreCase(url))
                {
                    // Re-handle the last URL if it had a handled scheme, otherwise load it
                    Uri lastUri = Uri.parse(this.lastUrl);
                    String lastScheme;
                    if (lastUri != null)
                        lastScheme = lastUri.getScheme();
                    else
                        lastScheme = null;

                    // These are the schemes handleUrl consumes, plus "mivorio". After lastUrl
                    // "tel:123", about:blank re-dials; after an https URL, that page is reloaded
                    // instead.
                    boolean isExternal = "mivorio".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme);

                    if (isExternal)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(this.lastUrl);

                    // about:blank itself is never loaded.
                    return true;
                } else
                {
                    // Any other URL is recorded and loaded by the WebView.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * lastUrl is set before launching so an about:blank replay sees this URI even if the
         * launch fails; any exception is caught, a message ID of 0 suppresses the toast, and the
         * result tells whether an activity started.
         */
        private boolean startActivityForUri(String action, Uri urlUri, int errorMessage)
        {
            this.lastUrl = urlUri.toString();
            try
            {
                Intent intent = new Intent(action, urlUri);
                startActivity(intent);
                return true;
            } catch (Exception e)
            {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * The intent is built by IntentHelper.createIntent from the URI and its scheme; any
         * failure while building or starting it shows the generic no-app toast and returns false.
         */
        private boolean openIntentUri(Uri intentUri, String parsedScheme)
        {
            this.lastUrl = intentUri.toString();
            try
            {
                Intent retVal = IntentHelper.createIntent(intentUri, parsedScheme);
                startActivity(retVal);
                return true;
            } catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), com.mivorio.dev531164.app638277.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
