/*
 * An activity that shows bundled HTML pages in a WebView, sets up JavaScript, storage, zoom and
 * cookies, and decides where each tapped link goes. onCreate attaches GeoChromeClient and
 * PageClient to the WebView. It then loads one of three things: a page named by an intent extra
 * under the asset folder, the saved history, or a default URL from resources. PageClient either
 * lets the WebView load a link or hands it to an external intent, and records each target in
 * lastUrl. Its page start and finish callbacks set pageLoading and expand or collapse the refresh
 * menu item. A geolocation prompt is answered at once, or parked in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev531164.app638277;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import java.lang.reflect.InvocationTargetException;

public class Html53522 extends MivorioActivity
{
  /**
   * Both location permissions are requested together with request code 1, and the prompt handler
   * treats them as granted only when both are.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Static, so every instance of this activity asks the same helper whether ads are enabled.
   */
  private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
  MenuItem refreshItem;
  int menuIndex = -1;
  private int savedState = -1;
  /**
   * When true, links that no scheme branch in handleUrl claims are opened outside the WebView, and
   * sms or smsto links skip their own branch and take that external path.
   */
  private boolean openExternally = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handler; when false,
   * every page prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together; the
   * on-screen zoom buttons are hidden either way.
   */
  private boolean zoomEnabled = true;
  /**
   * Non-null only while a permission request or rationale dialog is pending;
   * onRequestPermissionsResult answers it and then clears it together with pendingGeoOrigin.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  WebView webView;

  // Calls a no-argument WebView method by name; failures are ignored.
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView == null)
      return;
    try
    {
      // getMethod only finds public methods, so a name the WebView does not expose falls into the
      // ignored NoSuchMethodException.
      WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
    {
    }

    return;
  }

  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected final String getActivityType()
  {
    return "HTML Archive";
  }

  protected final String getActivityTitle()
  {
    return getString(R.string.Html53522_activity_title);
  }

  protected final boolean shouldShowAds()
  {
    return adHelper.isEnabled(this, "none");
  }

  protected final void setContentLayout()
  {
    setContentView(R.layout.webview_main);
  }

  public final void loadAds()
  {
    super.loadAds();
    // Runs the superclass ad loading first, then also fills the in-content ad slot of this layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * An expanded action view on the refresh item marks a load in progress, and onPageFinished
   * collapses it again. The item is null until the options menu has been created.
   */
  protected final void updateRefreshItem()
  {
    if (this.refreshItem == null)
      return;
    android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html53522_activity_title);

    // The sync manager must exist before onPause, onResume and onPageFinished call getInstance on
    // it.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new GeoChromeClient());
    // Geolocation is switched on in the WebView only when the flag is already true at creation
    // time.
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new PageClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // The database path is the app's private databases directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // On Lollipop and later, mixed HTTP and HTTPS content is loaded in compatibility mode, and
      // third-party cookies are accepted for this WebView.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is handed to any app that can view the URL with its MIME type. If no such app
    // exists, IntentHelper.openUrl gets the bare URL instead.
    this.webView.setDownloadListener(new DownloadListener() {
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
        {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setDataAndType(Uri.parse(url), mimeType);
          try
          {
        	Html53522.this.startActivity(intent);
          }
          catch (ActivityNotFoundException e)
          {
	        IntentHelper.openUrl(Html53522.this.webView.getContext(), url);
          }
        }
      });
    String page = "";
    Intent intent = getIntent();
    if (intent != null)
      page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
    if ((page == null) || (page.equals("")))
      if (savedInstanceState != null)
        this.webView.restoreState(savedInstanceState);
      else
        this.webView.loadUrl(getString(R.string.Html53522_webview_content));
    else
      this.webView.loadUrl("file:///android_asset/Html53522" + page);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is kept so the page callbacks can toggle it. If a load is already running when the
    // menu is built, the item is expanded at once.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading)
      updateRefreshItem();
    return super.onCreateOptionsMenu(menu);
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the WebView history first and leaves the activity only when there is no history
    // left.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here; it reloads the current page and consumes the event.
    if (item.getItemId() != R.id.refresh)
      return super.onOptionsItemSelected(item);
    if (this.webView != null)
      this.webView.reload();
    return true;
  }

  protected void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // This branch only answers the geolocation request (code 1) when a callback is parked; any
    // other result goes to the superclass.
    if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null))
    {
      // granted starts true only if at least one result came back, and any denial clears it. An
      // empty array therefore denies, and {GRANTED, DENIED} gives false.
      boolean granted = grantResults.length > 0;
      for (int grantResult : grantResults)
        if (grantResult != PackageManager.PERMISSION_GRANTED)
          granted = false;

      // The false retain flag means the WebView will ask again on the next prompt instead of
      // remembering this answer.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
    }
    else
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The WebView history goes into the same bundle that onCreate later passes to restoreState.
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
   * Set by PageClient.onPageStarted, cleared by onPageFinished, and read when the options menu is
   * built.
   */
  private boolean pageLoading = false;

  private final class GeoChromeClient extends WebChromeClient
  {
    private GeoChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Each time a page exceeds its database quota, the new quota is twice the estimate, so a 5
      // MB estimate yields 10 MB.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if (Html53522.this.geolocationEnabled)
      {
        // If both permissions are already granted, the origin is allowed immediately without being
        // remembered.
        if ((ContextCompat.checkSelfPermission(Html53522.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html53522.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
          callback.invoke(origin, true, false);
        else
        {
          // The callback is parked before either the dialog or the request runs, so
          // onRequestPermissionsResult can find it later.
          Html53522.this.pendingGeoCallback = callback;
          Html53522.this.pendingGeoOrigin = origin;
          // The rationale dialog appears if the system asks for one on either permission. Yes
          // starts the request, while No or dismissing the dialog denies the origin.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html53522.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html53522.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String message = Html53522.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:   // -1
                    ActivityCompat.requestPermissions(Html53522.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:  // -2
                    Html53522.this.pendingGeoCallback.invoke(Html53522.this.pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                Html53522.this.pendingGeoCallback.invoke(Html53522.this.pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html53522.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(onCancelListener).create().show();
          }
          else
            ActivityCompat.requestPermissions(Html53522.this, locationPermissions, 1);
        }
      }
      else
      {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Decides for each navigation whether the WebView loads it (false) or it is handled here (true).
   * lastUrl holds the latest target so that an about:blank navigation can replay it.
   */
  private final class PageClient extends WebViewClient
  {
    String lastUrl = "";

    private PageClient()
    {
    }

    /**
     * The intent comes from IntentHelper.createIntent. Any exception shows a toast and returns
     * false, but the sms caller ignores the result and still reports the link as handled.
     */
    private boolean launchUriIntent(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Html53522.this.startActivity(intent);
      }
      catch (Exception e)
      {
        Toast.makeText(Html53522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * The checks run in order: app URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube, then
     * the external-mode path, then the asset and about:blank special cases. Any link left over is
     * recorded and loaded by the WebView.
     */
    private boolean handleUrl(WebView webView, Uri uri)
    {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UriUtils.isAppUri(uri))
      {
        if (!IntentHelper.openUri(Html53522.this, uri))
          Toast.makeText(Html53522.this.getApplicationContext(), Html53522.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // tel links are converted to a dial URI and opened with the DIAL action, so the number
        // appears in the dialer rather than being called.
        Uri dialUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
        startIntentWithFallback("android.intent.action.DIAL", dialUri, R.string.dialer_not_available);
        return true;
      }
      if ((!Html53522.this.openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
          Uri smsUri = IntentFactory.buildUri(uri, 5432);
          launchUriIntent(smsUri, scheme);
          return true;
      }
      if ("mailto".equals(scheme))
      {
        Uri mailtoUri = IntentFactory.buildUri(uri, 5418);
        startIntentWithFallback("android.intent.action.VIEW", mailtoUri, R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        Uri geoUri = IntentFactory.buildUri(uri, 5418);
        startIntentWithFallback("android.intent.action.VIEW", geoUri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        Uri marketUri = IntentFactory.buildUri(uri, 5432);
        startIntentWithFallback("android.intent.action.VIEW", marketUri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
        startIntentWithFallback("android.intent.action.VIEW", youtubeUri, R.string.no_app_found_to_open_url);
        return true;
      }
      // In external mode, web URIs stay in the WebView and all others are converted and opened
      // outside it. A missing handler only shows a toast, while any other exception falls through
      // to the toast below.
      if (Html53522.this.openExternally)
      {
        Uri extUri = null;
        String extUriString = null;
        try
        {
          if (UriUtils.isWebUri(uri))
          {
            this.lastUrl = uriString;
            return false;
          }
          extUri = IntentFactory.toExternalUri(uri);
          extUriString = extUri.toString();
          try
          {
            IntentHelper.openUrl(webView.getContext(), extUriString);
          }
          catch (ActivityNotFoundException anfe)
          {
            Toast.makeText(Html53522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = extUriString;
          return true;
        }
        catch (Exception e) { }
        Html53522 activity;
        Object[] args;
        // After a failure, a web URI is shown in its formatted display form. A non-web URI shows
        // its converted form if conversion succeeded, otherwise its own display form.
        if (UriUtils.isWebUri(uri))
        {
          activity = Html53522.this;
          args = new Object[1];
          args[0] = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
        }
        else
        {
          if (extUri != null)
          {
            Toast.makeText(Html53522.this.getApplicationContext(), Html53522.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(extUri) }), Toast.LENGTH_SHORT).show();
            this.lastUrl = extUriString;
            return true;
          }
          activity = Html53522.this;
          args = new Object[1];
          args[0] = UriUtils.toDisplayString(uri);
        }
        Context context = Html53522.this.getApplicationContext();
        Toast.makeText(context, activity.getString(R.string.failed_to_open_url, args), Toast.LENGTH_SHORT).show();
        this.lastUrl = uriString;
        return true;
      }
      // The webkit asset folder loads in the WebView without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(uriString))
        return false;
      // about:blank replays lastUrl. If its scheme is one this client hands to other apps, it is
      // run through handleUrl again; otherwise the WebView loads it. For example, a lastUrl of
      // "mailto:a@b" re-enters the mailto branch.
      if ("about:blank".equalsIgnoreCase(uriString))
      {
        Uri lastUri = Uri.parse(this.lastUrl);
        if ((lastUri != null) && (("mivorio".equals(lastUri.getScheme())) || ("tel".equals(lastUri.getScheme())) || ("mailto".equals(lastUri.getScheme())) || ("geo".equals(lastUri.getScheme())) || ("market".equals(lastUri.getScheme())) || ("vnd.youtube".equals(lastUri.getScheme())) || ("sms".equals(lastUri.getScheme())) || ("smsto".equals(lastUri.getScheme()))))
        {
          handleUrl(webView, lastUri);
          return true;
        }
        webView.loadUrl(this.lastUrl);
        return true;
      }
      this.lastUrl = uriString;
      return false;
    }

    /**
     * The URI is recorded as lastUrl before the attempt, so an about:blank replay targets it even
     * when starting the activity fails. A messageResId of 0 suppresses the toast, and false is
     * returned on any exception.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int messageResId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Html53522.this.startActivity(intent);
      }
      catch(Exception e)
      {
        if(messageResId != 0)
        {
          Toast.makeText(Html53522.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }

      return true;
    }

    @Override
    public void onLoadResource(WebView webView, String url)
    {
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
      // Clears the loading flag, collapses the refresh item and flushes cookies to storage so they
      // outlive the process.
      Html53522.this.pageLoading = false;
      if(Html53522.this.refreshItem != null)
      {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html53522.this.refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
      Html53522.this.pageLoading = true;
      Html53522.this.updateRefreshItem();
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
    {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
    {
      return super.shouldInterceptRequest(webView, url);
    }

    /**
     * The API 24 overload forwards the request's URL to the same handler as the string overload.
     */
    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
    {
      return handleUrl(webView, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
      // A null or empty URL is consumed so the WebView loads nothing, and it is recorded as
      // lastUrl.
      if(url == null || url.equals(""))
      {
        this.lastUrl = url;
        return true;
      }
      
      return handleUrl(webView, Uri.parse(url));
    }
  }
}
