/*
 * Hosts a WebView that shows HTML pages and hands links it should not load to other apps. onCreate
 * configures the WebView, then loads a page from the launch intent's NAVIGATION_PAGE extra, the
 * saved state or a string resource. LinkClient decides for each navigation whether the WebView
 * loads it or an intent opens it, and records the last target in lastUrl so an about:blank page
 * can be replaced by it. ChromeClient answers storage quota and geolocation prompts; a geolocation
 * prompt that needs runtime permissions is parked in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Page start and finish toggle the refresh menu item's
 * action view through the loading flag.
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

/**
 * WebView activity
 */
public class Html53537 extends MivorioActivity {
    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * treats the request as granted only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The webview
     */
    WebView webView;

    /**
     * The refresh options item
     */
    MenuItem refreshItem;

    int menuMode = -1;
    /**
     * Shared by all instances of the activity; shouldShowAds asks it whether ads are enabled for
     * the key "none".
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    private int savedIndex = -1;
    /**
     * When true, handleUrl sends every URI that is not a web URI to another app through
     * toExternalUri, and sms and smsto links skip the openIntent path and take that route instead.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created in the middle of a load still shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and again on each page prompt to choose
     * between asking for permission and refusing.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation request held while a permission dialog is open; the prompt sets both
     * fields together and onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null){
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }catch (NoSuchMethodException nome){

            }catch (IllegalAccessException iae){

            }catch (InvocationTargetException ite){

            }
        }
    }

    /**
     * Loads the class names
     * @return An array of qualified activity names.
     */
    @Override
    public final String[] getActivityClasses(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType(){
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle(){
        return getString(R.string.Html53537_activity_title);
    }

    @Override
    protected final boolean shouldShowAds(){
        // Ads show only when the shared helper reports the key "none" as enabled.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout(){
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds(){
        super.loadAds();
        // Fills the content ad layout from setContentLayout after the base implementation has run.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The standard Android menu callback.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(
                R.menu.webview_options_menu, menu);
		// Kept so page-load callbacks can expand and collapse its action view; it stays null until
		// the menu is created, which is why those callbacks check for null first.
		this.refreshItem = menu
                .findItem(R.id.refresh);
        // If a page started loading before the menu existed, onPageStarted found no item to
        // expand, so the expanded state is applied here.
        if (this.loading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The standard Android onOptionsItemSelected callback method
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

        if (id == R.id.refresh) {
            // The refresh item is consumed even without a WebView, so the base class never handles
            // it.
            if(this.webView != null){
                this.webView.reload();
            }
            return true;
        } else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The standard Android onCreate callback method
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53537_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        this.webView =
                (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if(this.geolocationEnabled){
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new LinkClient());
        // JavaScript, DOM storage and databases are enabled for the pages; database files go under
        // the app's own databases directory.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies are set only from Lollipop on; older devices
        // keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        int version = Build.VERSION.SDK_INT;
        // Plugins are switched on only for API levels above ECLAIR_MR1.
        if (version > Build.VERSION_CODES.ECLAIR_MR1){
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All four zoom settings follow zoomEnabled, which starts true; the on-screen zoom buttons
        // stay hidden while pinch zoom still works.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // The WebView saves no downloads: the URL goes to an app that views the given MIME type,
        // and if none is found IntentHelper.openUrl receives it instead.
        this.webView.setDownloadListener(
                new DownloadListener() {
                    @Override
                    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            Html53537.this.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            IntentHelper.openUrl(Html53537.this.webView.getContext(), url);
                        }
                    }
                });

        // A non-empty NAVIGATION_PAGE extra wins; without one a saved state bundle is restored,
        // and on a fresh start the URL in the Html53537_webview_content string is loaded.
        String navigationPage = "";
        Intent  launchIntent= this.getIntent();
        if(launchIntent != null){
            navigationPage =  launchIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }

        // getStringExtra gives null when the extra is absent, so both null and empty mean no
        // navigation page.
        if(navigationPage == null || navigationPage.equals("")){
            if(savedInstanceState != null){
                this.webView.restoreState(savedInstanceState);
            }else{
                this.webView.loadUrl(getString(R.string.Html53537_webview_content));
            }
        }else{
            String url = "file:///android_asset/" + "Html53537" + navigationPage;
            this.webView.loadUrl(url);
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves the WebView state, which onCreate restores when no navigation page is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        this.webView.saveState(outState);
    }

    /**
     * Goes back in the WebView history when the back key is pressed
     * @param keyCode The key code
     * @param event The key event
     * @return the standard onKeyDown return value
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity's default key handling runs only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * The standard onDestroy callback method
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume reverses both in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume(){
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; any other
        // result goes to the base class.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = true;
            // An empty result array counts as a denial; otherwise one denied permission denies the
            // whole request.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The final false means the answer is not retained, so the origin is asked again on a
            // later prompt; clearing both fields keeps a later result from answering the same
            // callback twice.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An expanded refresh item marks a load in progress; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem(){
        if(this.refreshItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private final class ChromeClient extends WebChromeClient{
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // When geolocation is off, every origin is refused without asking the user.
            if(Html53537.this.geolocationEnabled) {
                //if the location permissions are already granted, allow geolocation
                if(ContextCompat.checkSelfPermission(Html53537.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html53537.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once without
                    // being retained.
                    callback.invoke(origin, true, false);
                }else{
                    //otherwise, remember the request and ask the user for the permissions
                    Html53537.this.geoCallback = callback;
                    Html53537.this.geoOrigin = origin;

                    // The system permission dialog is shown directly unless Android reports that a
                    // rationale is due for either permission, in which case an explanation dialog
                    // comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53537.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html53537.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html53537.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Yes starts the same runtime request as the direct path; No
                                // refuses the page at once; any other button value does nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53537.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html53537.this.geoCallback.invoke(Html53537.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button counts as a
                                // refusal.
                                Html53537.this.geoCallback.invoke(Html53537.this.geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53537.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, acceptListener)
                                .setNegativeButton(android.R.string.no, acceptListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                }
            }else{
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class LinkClient extends WebViewClient{
        /**
         * The most recent URL loaded or handed off; an about:blank navigation replays it instead
         * of showing the blank page.
         */
        String lastUrl = "";

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are cancelled, so the WebView loads nothing for them.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Called for each navigation on Android N and later; unlike the string overload it does no
         * empty-URL check before handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean handleUrl(WebView view, Uri uri){
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs go to IntentHelper.openUri, and a toast shows their readable form when it
            // reports failure; the WebView never loads them.
            if(UriUtils.isAppUri(uri)){
                if(!IntentHelper.openUri(Html53537.this, uri)) {
                    Toast.makeText(Html53537.this.getApplicationContext(), Html53537.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            }else if("tel".equals(scheme)){
                // ACTION_DIAL opens the dialer with the converted number filled in and does not
                // place the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }else if (!Html53537.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }else if ("mailto".equals(scheme)) {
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
            }

            // When openExternally is set, only web and file URIs stay in the WebView. Every other URI
            // is converted with toExternalUri and passed to another app, and lastUrl records the
            // converted form.
            if (Html53537.this.openExternally) {
                String newUrl = null;
                Uri newUri = null;
                try {
                    if(UriUtils.isWebUri(uri)){
                        this.lastUrl = url;
                        return false;
                    }else{
                        newUri = IntentFactory.toExternalUri(uri);
                        newUrl = newUri.toString();

                        try {
                            // A missing app only shows a toast here; the load is still cancelled
                            // and the converted URL recorded.
                            IntentHelper.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html53537.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = newUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // A failure while checking, converting or opening always cancels the load: a
                    // toast names the converted URI and records it when one was made, and
                    // otherwise names the original and records that.
                    if(UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html53537.this.getApplicationContext(), Html53537.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if(newUri != null) {
                        Toast.makeText(Html53537.this.getApplicationContext(), Html53537.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUrl;
                        return true;
                    } else{
                        Toast.makeText(Html53537.this.getApplicationContext(), Html53537.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            }else if("file:///android_asset/webkit/".equals(url)){
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page is replaced by re-handling lastUrl: a URI with one of the listed
                // schemes goes back through handleUrl to reopen its app, and anything else is
                // loaded in the WebView.
                boolean isProtocolHandler = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        isProtocolHandler = true;
                    }
                }
                if (isProtocolHandler) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            } else {
                // Ordinary links stay in the WebView and become the new lastUrl.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Like launchIntent, records the target as lastUrl before starting, so it is set even when
         * no app takes it; the boolean reports whether an activity started.
         */
        private boolean openIntent(Uri newUri, String scheme){
            this.lastUrl = newUri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(newUri, scheme);
                Html53537.this.startActivity(intent);
                return true;
            }catch(Exception e){
                Toast.makeText(Html53537.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean launchIntent(final String action, final Uri newUri, int errorMesssage){
            this.lastUrl = newUri.toString();
            try {
                final Intent intent = new Intent(action, newUri);
                Html53537.this.startActivity(intent);
                return true;
            }catch(Exception e){
                // A zero message id suppresses the toast.
                if(errorMesssage != 0){
                    Toast.makeText(Html53537.this.getApplicationContext(), errorMesssage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Passes each request through unchanged; no content is substituted.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource (WebView view, String url){

        }

        /**
         * Load errors are not reported to the user here and do not change lastUrl.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

        }

        /**
         * Each page start marks a load in progress and expands the refresh item when the menu
         * exists.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon){
            Html53537.this.loading = true;
            Html53537.this.updateRefreshItem();
        }

        /**
         * Collapses the refresh item directly rather than through updateRefreshItem, then asks the
         * sync manager to store cookies once the page has loaded.
         */
        public final void onPageFinished(WebView view, String url){
            Html53537 activity = Html53537.this;
            activity.loading = false;
            if(activity.refreshItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(activity.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }
    }
}
