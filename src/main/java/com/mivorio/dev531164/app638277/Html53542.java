/*
 * Hosts a WebView that shows bundled HTML asset pages or a start page, and hands links with
 * non-web schemes, downloads and location requests to the rest of the device. onCreate sets up the
 * WebView, its storage, cookies and zoom, then picks the first page from an intent extra, saved
 * state or a string resource. WebClient sends every navigation through handleUrl, which either
 * lets the WebView load the URL or starts another app with an intent. handleUrl records what it
 * last handled in lastUrl, so a later about:blank navigation can replay it. ChromeClient stores a
 * pending geolocation callback and origin that onRequestPermissionsResult or a rationale dialog
 * later answers.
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

public class Html53542 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult treats as a geolocation answer.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance of this activity because it is static; shouldShowAds queries it
     * each time it is called.
     */
    private static MivorioActivity.ActivityHelper adChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    int lastState = -1;
    private int initialCode = -1;
    /**
     * When false, sms and smsto links go through openIntentForUri. When true, that branch is
     * skipped and every URI that no earlier branch matched and that is not a web URI is converted
     * and opened externally.
     */
    private boolean externalSmsHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. It lets onCreateOptionsMenu show the
     * loading indicator when the menu is built after a load has already started.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate at once, so turning it off also turns
     * off overview mode and the wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback and origin while a runtime permission request or
     * rationale dialog is open. Both must be non-null for onRequestPermissionsResult to consume a
     * result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it by reflection. If the
     * method is missing, inaccessible or throws, the exception is swallowed and the call does
     * nothing. It is also skipped while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return "HTML Archive"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Html53542_activity_title); }

    @Override
    protected final boolean shouldShowAds() { return adChecker.isEnabled(this, "none"); }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Calls the base class loader first, then fills the in-page content ad slot.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so a page that starts loading earlier
     * shows no indicator here; onCreateOptionsMenu replays the call through pageLoading.
     */
    protected final void showLoadingIndicator() {

	/* Show a busy indicator on the refresh item */
        if (refreshItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(refreshItem); }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53542_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance, so it must exist before any of them runs.
        CookieSyncManager.createInstance(this);

        // webView1 has to be in the content view by this point, or the calls below fail on a null
        // reference.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
            // Every navigation the WebView would make now passes through
            // WebClient.shouldOverrideUrlLoading and so through handleUrl.
            webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only from Lollipop on, so older
        // versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are switched on only from API 8 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when built-in zoom is on, which leaves pinch
        // zoom only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download opens a viewer intent built from both the URL and its MIME type. If no app
        // handles that pair, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                // hand the download to an external application that can view it
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        String page = "";
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which the check below treats the
        // same as an empty string.
        if (intent != null) page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");


        if (page != null && !page.equals("")) {

            page = "file:///android_asset/Html53542" + page;

		    webView.loadUrl(page);
        } else {
            // Without a page extra, a recreated activity restores its WebView history; a fresh
            // start loads the URL held in the string resource. A non-empty extra wins even over
            // saved state.
            if (savedInstanceState != null) webView.restoreState(savedInstanceState);
            else webView.loadUrl(getString(R.string.Html53542_webview_content));
        }
	/* Load the ad into the content ad space */
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);
		// refreshItem is kept so the page callbacks can expand or collapse its action view as a
		// loading indicator.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) { showLoadingIndicator(); }
		

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through the WebView history first and reaches the activity only when there is
		// nothing left to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
		    webView.goBack();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh reloads the current page, which fires onPageStarted again and so shows the
        // indicator.
        if ( item.getItemId() == R.id.refresh ) {
            if (webView != null) webView.reload();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume restarts
        // both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        // Results for other request codes, or results that arrive with no geolocation prompt
        // waiting, go to the base class unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
            return;
        }

        // Access is granted only if there is at least one result and every result is granted. An
        // empty array counts as a denial, and {GRANTED, DENIED} gives false.
        boolean accessAllowed = false;
        if (grantResults.length > 0) {
            accessAllowed = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    accessAllowed = false;
                    break;
                }
            }
        }

        // The third argument false means the WebView will not remember the answer, so the origin
        // is asked again next time. Clearing both fields makes a later code-1 result fall through
        // to the base class.
        pendingGeoCallback.invoke(pendingGeoOrigin, accessAllowed, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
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
        // Pairs with restoreState in onCreate, so the back history survives recreation when no
        // page extra is given.
        webView.saveState(outState);
    }

    @Override
	protected void onStart() { super.onStart(); }

    @Override
	protected void onStop() { super.onStop(); }




    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota, the new quota is twice the estimated size;
            // an estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off, every origin is denied at once by the else branch.
            if (geolocationEnabled) {
                // If both permissions are already held, the origin is allowed right away and
                // nothing is stored as pending.
                if (ContextCompat.checkSelfPermission(Html53542.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html53542.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any request is made, because the answer comes back asynchronously
                // through onRequestPermissionsResult or the dialog listeners.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When the system asks for an explanation of either permission, a dialog comes
                // first. Yes starts the request, while No or cancelling denies the origin.
                // Otherwise the request starts directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53542.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html53542.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53542.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html53542.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, buttonListener)
                            .setNegativeButton(android.R.string.no, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Html53542.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

	private final class WebClient extends WebViewClient {
        /**
         * The last URL that handleUrl let load or passed to another app. An about:blank navigation
         * uses it to resend that URL.
         */
        String lastUrl = "";

                    @Override
                    public void onLoadResource(WebView view, String url) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
			    	/* Page finished loading, so clear the loading flag and reset the refresh item */
			    	pageLoading = false;

                        if (refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }

                        // Writes cookies to storage after each finished page instead of waiting
                        // for the next periodic sync.
                        CookieSyncManager.getInstance().sync();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Set before the indicator call so a menu created during this load still
                        // shows it.
                        pageLoading = true;

                        /* Show the user the page is loading. */
                        showLoadingIndicator();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        return super.shouldInterceptRequest(view, url);
                    }

                    /**
                     * lastUrl is set before the attempt, so it changes even when the launch fails.
                     * Any exception shows the given message unless its id is 0, then returns
                     * false; the callers in handleUrl ignore that result.
                     */
                    private boolean startIntentWithAction(String action, Uri uri, int noFoundToastId) {
                        lastUrl = uri.toString();
                        try {
                            Intent openAppIntent = new Intent(action, uri);
                            startActivity(openAppIntent);
                            return true;
                        } catch (Exception e) {
                            if (noFoundToastId != 0) {
                                Toast.makeText(getApplicationContext(), noFoundToastId, Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    }

                    /**
                     * Same pattern as startIntentWithAction, but IntentHelper.createIntent builds
                     * the intent from the URI and scheme, and the failure message is fixed.
                     */
                    private boolean openIntentForUri(Uri uri, String scheme) {
                        lastUrl = uri.toString();
                        try {
                            Intent openAppIntent = IntentHelper.createIntent(uri, scheme);
					startActivity(openAppIntent);
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }

                    /**
                     * Returns true when the WebView must not load the URI itself and false when it
                     * should. Branch order matters: app URIs first, then the single-purpose
                     * schemes, then the externalSmsHandling catch-all, then the asset and
                     * about:blank cases, and finally an ordinary load.
                     */
                    private boolean handleUrl(WebView view, Uri uri) {
                        String scheme = uri.getScheme();
                        String url = uri.toString();

                        // App URIs are always consumed; if IntentHelper.openUri reports failure,
                        // only a message naming the URI is shown.
                        if (UriUtils.isAppUri(uri)) {
                            if (!IntentHelper.openUri(Html53542.this, uri)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = uri.toString();
                            return true;
                        } else if ("tel".equals(scheme)) {
                            startIntentWithAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                            return true;
                        } else if (!externalSmsHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                            openIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                            return true;
                        } else if ("mailto".equals(scheme)) {
                            startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                            return true;
                        } else if ("geo".equals(scheme)) {
                            startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                            return true;
                        } else if ("market".equals(scheme)) {
                            startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                            return true;
                        } else if ("vnd.youtube".equals(scheme)) {
                            startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                            return true;
                        } else if (externalSmsHandling) {
                            Uri targetUri = null;
                            try {
                                if (UriUtils.isWebUri(uri)) {
                                    lastUrl = url;
                                    return false;
                                }

                                targetUri = IntentFactory.toExternalUri(uri);
                                String newUri = targetUri.toString();
                                try {
                                    IntentHelper.openUrl(view.getContext(), newUri);
                                } catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                }

                                lastUrl = newUri;
                                return true;
                            } catch (Exception e) {
                                // Fall through to the failure display at the end
                            }

                            // Reaching this point means the block above threw. targetUri is
                            // non-null only if the conversion returned before the failure, and
                            // that case records the converted URI instead of the original.
                            if (UriUtils.isWebUri(uri)) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                        Toast.LENGTH_SHORT).show();
                            } else if (targetUri != null) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)),
                                        Toast.LENGTH_SHORT).show();
                                lastUrl = targetUri.toString();
                                return true;
                            } else {
                                Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = url;
                            return true;
                        } else if ("file:///android_asset/webkit/".equals(url)) {
                            return false;
                        } else if ("about:blank".equalsIgnoreCase(url)) {
                            Uri blockedUri = Uri.parse(lastUrl);

                            if (blockedUri != null) {
                                String blockedScheme = blockedUri.getScheme();
                                if ("mivorio".equals(blockedScheme) ||
                                        "tel".equals(blockedScheme) ||
                                        "mailto".equals(blockedScheme) ||
                                        "geo".equals(blockedScheme) ||
                                        "market".equals(blockedScheme) ||
                                        "vnd.youtube".equals(blockedScheme) ||
                                        "sms".equals(blockedScheme) ||
                                        "smsto".equals(blockedScheme)) {
                                    handleUrl(view, blockedUri);
                                    return true;
                                }
                            }

                            view.loadUrl(lastUrl);
                            return true;
                        } else {
                            // Any other URL is recorded and loaded by the WebView as normal.
                            lastUrl = url;
                            return false;
                        }
                    }

                    @Override
                    @TargetApi(Build.VERSION_CODES.N)
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                        return handleUrl(view, req.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // Older versions call the string overload. A null or empty URL is consumed
                        // without loading anything, and that value is still stored in lastUrl.
                        if (url != null && !url.equals("")) {
                            return handleUrl(view, Uri.parse(url));
                        } else {
                            // Not a real url, just accept the change and load nothing
                            lastUrl = url;
                            return true;
                        }
                    }

    }

}
