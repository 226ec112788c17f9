/*
 * Hosts a WebView that shows bundled HTML pages or a default URL, and hands taps on special links
 * to other apps. onCreate configures the view, picks what to load from the launching intent, saved
 * state or a string resource, and attaches PageClient and ChromeClient. PageClient decides for
 * each navigation whether the WebView loads a URL or an external app takes it, and keeps the last
 * handled URL in lastUrl so an about:blank navigation can replay it. ChromeClient answers
 * geolocation prompts and parks the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult settles it under request code 1. The lifecycle methods pause, resume
 * and save the WebView alongside cookie syncing.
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
import java.lang.reflect.Method;

public class Html53567
extends MivorioActivity
{
  /**
   * Both entries are checked and requested together, and onRequestPermissionsResult grants the
   * origin only if every returned entry is granted.
   */
  private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
  WebView webView;
  MenuItem refreshItem;
  int pendingIndex = -1;
  private int spareIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch in handleUrl and, like any non-web scheme
   * not matched earlier, go through the generic external-URI fallback.
   */
  private boolean intentFallbackEnabled = false;
  private boolean loading = false;
  /**
   * Read when the WebView is configured and on every geolocation prompt; while false, each origin
   * is refused without a dialog.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the four zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;
  /**
   * Set only while a prompt waits on a runtime permission request, and cleared in
   * onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  
  // Returns true if the page URL has no parent-directory segments in its path.
  private static boolean isAssetPage(String url)
  {
    // Works on the decoded path, so a page of "/a/../b.html" gives the path
    // /android_asset/Html53567/a/../b.html, which holds a ".." segment and is rejected.
    String path = Uri.parse(url).getPath();
    // A URL with no path is refused rather than treated as a page.
    if (path == null) {
      return false;
    }
    // Backslashes become slashes and each segment is trimmed first, so "..\x" and " .. " are
    // rejected as well.
    for (String segment : path.replace('\\', '/').split("/")) {
      if ("..".equals(segment.trim())) {
        return false;
      }
    }
    return true;
  }
  
  // Calls a no-argument WebView method by name, ignoring it if unavailable.
  private void invokeWebViewMethod(String methodName)
  {
    // With no WebView yet, nothing is called.
    if (this.webView != null) {
      try
      {
        // The lookup is by name at run time, so a platform without the method throws
        // NoSuchMethodException, which is swallowed along with access and invocation failures.
        Method method = WebView.class.getMethod(methodName, new Class[0]);
        method.invoke(this.webView, new Object[0]);
        return;
      }
      catch (IllegalAccessException ignored) {}catch (NoSuchMethodException ignored) {}catch (InvocationTargetException ignored) {}
    }
  }
  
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
    return getString(R.string.Html53567_activity_title);
  }
  
  @Override
  protected final boolean shouldShowAds()
  {
    return adHelper.isEnabled(this, "none");
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.webview_main);
  }
  
  @Override
  public final void loadAds()
  {
    super.loadAds();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  protected final void startRefreshing()
  {
    if (this.refreshItem != null) {
      // Expanding the action view is how loading is shown; onPageFinished collapses it again.
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html53567_activity_title);
    // The cookie sync manager must exist before onPause, onResume and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new ChromeClient());
    // The WebView setting is turned on only with the flag; ChromeClient still checks the flag on
    // each prompt.
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new PageClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database storage goes under the app's own data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // The mixed-content mode and third-party cookies are API 21 and later calls.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
    // hidden in every case.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        // A download goes to whatever app views this MIME type; if none exists, the raw URL is
        // passed to IntentHelper.openUrl instead.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Html53567.this.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          IntentHelper.openUrl(Html53567.this.webView.getContext(), url);
        }
      }
    });
    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
    }
    // An intent page wins over saved state, so a recreated activity whose intent carries a page
    // reloads that page instead of restoring its history. Saved state comes next, and only a fresh
    // start loads the default URL from resources.
    if ((page != null) && (!page.equals("")) && (isAssetPage("file:///android_asset/Html53567" + page))) {
      this.webView.loadUrl("file:///android_asset/Html53567" + page);
    } else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.Html53567_webview_content));
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // onPageStarted may run before the menu exists, while refreshItem is still null, so the
    // loading flag is replayed here.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      startRefreshing();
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
    // WebView history is consumed before the activity handles back.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      // The refresh item is consumed even when there is no WebView.
      if (this.webView != null) {
        this.webView.reload();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Pausing the WebView and stopping cookie sync pair with the calls in onResume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request code 1 is the one both requestPermissions calls in ChromeClient use; any other code,
    // or no pending prompt, goes to the superclass.
    if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean granted = true;
    // An empty results array means the request was interrupted, so it counts as denied. With
    // results, one entry that is not granted denies the origin. The decision is never retained
    // (third argument false).
    if (grantResults.length > 0)
    {
      // For example, results of granted then denied stop at the second entry and refuse the
      // origin.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED)
        {
          granted = false;
          break;
        }
      }
    }
    else
    {
      granted = false;
    }
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
    // Clearing both fields ends the pending prompt, so a later result with code 1 but no pending
    // callback falls to the superclass.
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // This saved state is what onCreate restores when no valid page extra is present.
    this.webView.saveState(outState);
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
  
  private final class PageClient
  extends WebViewClient
  {
    /**
     * Last URL this client handled or launched; it starts empty and is replayed when the page
     * navigates to about:blank.
     */
    String lastUrl = "";
    
    private PageClient() {}
    
    /**
     * Records the URI as lastUrl before launching, so a failed launch is remembered too. Any
     * exception from building or starting the intent is caught, and a messageResId of 0 suppresses
     * the toast. Returns whether the launch succeeded, though the callers in handleUrl ignore the
     * result.
     */
    private boolean launchAction(String action, Uri uri, int messageResId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Html53567.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (messageResId != 0) {
          Toast.makeText(Html53567.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    /**
     * Like launchAction, but the intent comes from IntentHelper.createIntent with the scheme, and
     * a failure always shows the generic no-app toast.
     */
    private boolean launchUri(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Html53567.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Html53567.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    /**
     * Returns true when this client has dealt with the URL and the WebView must not load it, and
     * false to let the WebView load it. Checks run in a fixed order: app URIs, tel, sms or smsto,
     * mailto, geo, market, vnd.youtube, the optional fallback, the webkit asset page, about:blank,
     * and finally loading in place.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriUtils.isAppUri(uri))
      {
        // App URIs are consumed even when no app opens them; only a toast reports the failure.
        if (!IntentHelper.openUri(Html53567.this, uri))
        {
          Toast.makeText(Html53567.this.getApplicationContext(), Html53567.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // The tel URI is converted for the dialer and opened with DIAL, which shows the number
        // without placing a call.
        launchAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Html53567.this.intentFallbackEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchUri(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      if (Html53567.this.intentFallbackEnabled)
      {
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          // Web URIs still load inside the WebView even with the fallback on.
          if (UriUtils.isWebUri(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try
          {
            // A missing handler only shows a toast, and the URL still counts as handled.
            IntentHelper.openUrl(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(Html53567.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception e)
        {
          // Reached when conversion or opening fails with anything other than
          // ActivityNotFoundException. The toast names the original URI when no converted one
          // exists and the converted URI otherwise; in every case the WebView does not load the
          // URL.
          if (UriUtils.isWebUri(uri))
          {
            Toast.makeText(Html53567.this.getApplicationContext(), Html53567.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          }
          else
          {
            if (externalUri == null)
            {
              Toast.makeText(Html53567.this.getApplicationContext(), Html53567.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            else
            {
              Toast.makeText(Html53567.this.getApplicationContext(), Html53567.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
              this.lastUrl = externalUrl;
              return true;
            }
          }
          this.lastUrl = url;
          return true;
        }
      }
      // The webkit asset page loads without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(url))
      {
        // For example, after a market link is recorded in lastUrl, an about:blank load sends that
        // market URI through handleUrl again to relaunch it externally; for any other last scheme,
        // the last URL is reloaded into the view instead.
        boolean handleUri = false;
        Uri lastUri = Uri.parse(this.lastUrl);
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            handleUri = true;
          }
        }
        if (handleUri)
        {
          handleUrl(view, lastUri);
          return true;
        }
        view.loadUrl(this.lastUrl);
        return true;
      }
      // Everything else loads in the WebView and becomes the new lastUrl.
      this.lastUrl = url;
      return false;
    }
    
    @Override
    public final void onLoadResource(WebView view, String url) {}
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      // Clearing the flag keeps onCreateOptionsMenu from expanding the refresh item for a finished
      // page.
      Html53567.this.loading = false;
      if (Html53567.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html53567.this.refreshItem);
      }
      // Cookies are flushed after each finished page.
      CookieSyncManager.getInstance().sync();
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Html53567.this.loading = true;
      if (Html53567.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(Html53567.this.refreshItem);
      }
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // Both overloads route into handleUrl; this one receives an already parsed URI on newer
      // platforms.
      return handleUrl(view, request.getUrl());
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Null or empty URLs are consumed without loading, and lastUrl takes that value.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }
  }
  
  private final class ChromeClient
  extends WebChromeClient
  {
    private ChromeClient() {}
    
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimate, so an estimated 5 MB request gets a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
    {
      // With the flag off, the origin is refused at once and the choice is not retained.
      if (Html53567.this.geolocationEnabled)
      {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html53567.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html53567.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
          // With both permissions already held, the origin is allowed but not retained, so the
          // WebView prompts again for later requests.
          callback.invoke(origin, true, false);
        }
        else
        {
          // The callback and origin wait here until the permission result, or the dialog's
          // negative or cancel path, answers them.
          Html53567.this.pendingGeoCallback = callback;
          Html53567.this.pendingGeoOrigin = origin;
          // If neither permission needs a rationale, the request goes straight to the system;
          // otherwise a dialog explains it first.
          if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html53567.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html53567.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            ActivityCompat.requestPermissions(Html53567.this, LOCATION_PERMISSIONS, 1);
          }
          else
          {
            String message = Html53567.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                // The positive button repeats the permission request. The negative button denies
                // the origin without retaining the choice.
                case DialogInterface.BUTTON_POSITIVE: 
                  ActivityCompat.requestPermissions(Html53567.this, Html53567.LOCATION_PERMISSIONS, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE: 
                  Html53567.this.pendingGeoCallback.invoke(Html53567.this.pendingGeoOrigin, false, false);
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                // Dismissing the dialog without pressing a button refuses the origin, the same as
                // the negative button.
                Html53567.this.pendingGeoCallback.invoke(Html53567.this.pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html53567.this).setMessage(message).setPositiveButton(android.R.string.yes, buttonListener).setNegativeButton(android.R.string.no, buttonListener).setOnCancelListener(cancelListener).create().show();
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
  }
}
