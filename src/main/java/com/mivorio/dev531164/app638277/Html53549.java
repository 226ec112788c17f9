/*
 * An activity that shows web content in a WebView, either a bundled asset page named by an intent
 * extra, a restored saved state or a URL from a string resource. Its WebViewClient sends links
 * with special schemes to other apps through intents, lets other links load in place, and records
 * the last URL in lastUrl so an about:blank navigation can retry it. The loading flag and
 * refreshItem connect page start and finish callbacks to the options menu's refresh action view. A
 * geolocation prompt is kept in pendingGeoCallback and pendingGeoOrigin while a runtime permission
 * request with code 1 is pending. Lifecycle callbacks forward pause and resume to the WebView and
 * start or stop cookie syncing.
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

public class Html53549 extends MivorioActivity {
   /**
    * One helper is shared by all instances, and shouldShowAds asks it with the key "none".
    */
   private static MivorioActivity.ActivityHelper adManager = new MivorioActivity.ActivityHelper();
   /**
    * Both location permissions are requested together under request code 1, which
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = new String[] {
      "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
   };
   WebView webView;
   MenuItem refreshItem;
   int selectedIndex = -1;
   private int previousIndex = -1;
   /**
    * When true, sms links skip their own branch, and every non-web link is turned into an external
    * intent URL in handleUrl.
    */
   private boolean externalSchemeHandling = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load starts
    * with its refresh view expanded.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting and the prompt handling; while false, every
    * geolocation prompt is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
    * onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Holds the WebView's geolocation answer until the user responds to the system permission
    * request or the rationale dialog.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   /**
    * Looks up a public no-argument WebView method by name and calls it through reflection; a null
    * webView, a missing method or a failing call all end silently.
    */
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // the method is not available on this platform version
         }
      }
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "HTML Archive";
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Html53549_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return adManager.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.webview_main);
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      // onCreate also loads this same content placement directly.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   /**
    * The expanded action view marks a load in progress, and onPageFinished collapses it again;
    * before the menu exists this does nothing.
    */
   protected final void updateRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setActivityTitle(R.string.Html53549_activity_title);
      // This instance must exist before onPause, onResume and onPageFinished call
      // CookieSyncManager.getInstance(), so it is created first.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ArchiveChromeClient());
      // The flag starts false, so this setting is skipped unless the field is changed first.
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new ArchiveWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The database path is built from the package name under the app's private data directory.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // The mixed-content mode and third-party cookies need this API level.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      // Plugin state is set only on API levels above ECLAIR_MR1.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // This hides the on-screen zoom buttons while pinch zoom stays available whenever
      // zoomEnabled is true.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to an ACTION_VIEW intent with the URL and MIME type; if no activity
      // handles it, IntentHelper.openUrl gets the same URL.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html53549.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               IntentHelper.openUrl(Html53549.this.webView.getContext(), url);
            }
         }
      });
      // getStringExtra can return null, so the check below treats null and empty the same way.
      String page = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         page = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
      }

      if(page != null && !page.equals("")) {
         this.webView.loadUrl("file:///android_asset/Html53549" + page);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html53549_webview_content));
      }

      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The item is kept so that the page callbacks can expand and collapse it later.
      this.refreshItem = menu.findItem(R.id.refresh);
      // A page may start loading before the menu exists; this catches up on the missed expand.
      if(this.loading) {
         this.updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back walks the WebView's history before leaving the activity.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the refresh item is handled here, and every other item goes to the superclass.
      if(item.getItemId() != R.id.refresh) {
         return super.onOptionsItemSelected(item);
      }
      if(this.webView != null) {
         this.webView.reload();
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The WebView is paused through reflection before cookie syncing stops; onResume reverses
      // both steps.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results with another request code, or any result that arrives while no geolocation prompt
      // is waiting, go to the superclass.
      if(requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      // granted only if there are results and every one of them is granted
      boolean granted = grantResults.length > 0;
      for(int result : grantResults) {
         if(result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
         }
      }

      // An empty result array, which happens when the request is interrupted, counts as denied.
      // The last argument false means the answer is not remembered for this origin.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
      // Clearing both fields sends any later result with code 1 to the superclass.
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // This is paired with restoreState in onCreate, which only runs when no page extra is given.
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
    * Handles storage quota and geolocation prompts for pages in the WebView.
    */
   private final class ArchiveChromeClient extends WebChromeClient {
      private ArchiveChromeClient() {
      }

      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // The quota becomes twice the estimated size; an estimate of 5 MB, for example, gives a
         // 10 MB quota.
         quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Html53549.this.geolocationEnabled) {
            // If both permissions are already granted, the origin is allowed at once, without
            // remembering the answer.
            if(ContextCompat.checkSelfPermission(Html53549.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html53549.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
               return;
            }

            // The callback and origin are stored before any request, so onRequestPermissionsResult
            // can answer the WebView later.
            Html53549.this.pendingGeoCallback = callback;
            Html53549.this.pendingGeoOrigin = origin;
            // If no rationale is needed for either permission, the system request is made
            // directly; otherwise the rationale dialog below comes first.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(Html53549.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html53549.this, "android.permission.ACCESS_COARSE_LOCATION")) {
               ActivityCompat.requestPermissions(Html53549.this, Html53549.locationPermissions, 1);
               return;
            }

            String message = Html53549.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Any other button leaves the prompt pending.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     // negative button: deny the request
                     Html53549.this.pendingGeoCallback.invoke(Html53549.this.pendingGeoOrigin, false, false);
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // positive button: ask the system for the permissions
                     ActivityCompat.requestPermissions(Html53549.this, Html53549.locationPermissions, 1);
                     return;
                  default:
                     return;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Html53549.this.pendingGeoCallback.invoke(Html53549.this.pendingGeoOrigin, false, false);
               }
            };
            // Yes and No share one listener, and dismissing the dialog by cancelling denies the
            // origin through the cancel listener.
            new android.support.v7.app.AlertDialog.Builder(Html53549.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
            return;
         }

         // With geolocation disabled, every prompt is denied and the answer is not remembered.
         callback.invoke(origin, false, false);
      }
   }

   /**
    * Routes every navigation through handleUrl, and ties page start and finish to the loading flag
    * and refresh item.
    */
   private final class ArchiveWebViewClient extends WebViewClient {
      /**
       * Updated on nearly every path through handleUrl and its helpers; read only when about:blank
       * triggers a retry.
       */
      String lastUrl = "";

      private ArchiveWebViewClient() {
      }

      /**
       * The URI is recorded before the attempt, so even a failed launch becomes lastUrl; any
       * exception shows a toast and returns false.
       */
      private boolean openWithIntent(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            Html53549.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Html53549.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the WebView must not load the URL itself and false to let it load.
       * Checks run in a fixed order: app URIs first, then tel, sms, mailto, geo, market,
       * vnd.youtube, external handling, the webkit asset URL, about:blank, and finally a plain
       * load.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // An app URI is always reported as handled, whether or not IntentHelper could open it; a
         // failure only adds a toast.
         if(UriUtils.isAppUri(uri)) {
            if(!IntentHelper.openUri(Html53549.this, uri)) {
               Toast.makeText(Html53549.this.getApplicationContext(), Html53549.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         }
         if("tel".equals(scheme)) {
            // The extracted number is opened in the dialer with ACTION_DIAL, which lets the user
            // confirm the call instead of calling at once.
            this.startIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         // With external handling on, sms links skip this branch and fall to the generic external
         // branch below.
         if(!Html53549.this.externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.openWithIntent(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
         }
         if("mailto".equals(scheme)) {
            this.startIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         if("geo".equals(scheme)) {
            this.startIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         if("market".equals(scheme)) {
            this.startIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         if("vnd.youtube".equals(scheme)) {
            this.startIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         // With external handling on, web and file urls load in the WebView. Any other url is turned
         // into an intent url and opened outside. If that conversion throws, a failure toast is
         // shown, and the url is still treated as handled.
         if(Html53549.this.externalSchemeHandling) {
            String externalUrl = null;
            Uri externalUri = null;
            try {
               if(UriUtils.isWebUri(uri)) {
                  this.lastUrl = url;
                  return false;
               }

               // The converted URI is opened outside the WebView; a missing handler only shows a
               // toast, and the link still counts as handled.
               externalUri = IntentFactory.toExternalUri(uri);
               externalUrl = externalUri.toString();
               try {
                  IntentHelper.openUrl(view.getContext(), externalUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(Html53549.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = externalUrl;
               return true;
            } catch (Exception e) {
               // fall through and report the failure below
            }

            // Reached only after an exception. A non-null externalUri means the conversion
            // succeeded and a later step threw, so that converted URI is reported instead.
            String failedUrl;
            if(UriUtils.isWebUri(uri)) {
               failedUrl = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
            } else {
               if(externalUri != null) {
                  Toast.makeText(Html53549.this.getApplicationContext(), Html53549.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = externalUrl;
                  return true;
               }

               failedUrl = UriUtils.toDisplayString(uri);
            }

            Toast.makeText(Html53549.this.getApplicationContext(), Html53549.this.getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
            return true;
         }
         // This exact asset URL loads in the WebView without updating lastUrl.
         if("file:///android_asset/webkit/".equals(url)) {
            return false;
         }
         if("about:blank".equalsIgnoreCase(url)) {
            // retry the previous url: special schemes are handled again, anything else is reloaded
            Uri previousUri = Uri.parse(this.lastUrl);
            boolean special = false;
            if(previousUri != null) {
               String previousScheme = previousUri.getScheme();
               if("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                  special = true;
               }
            }

            if(special) {
               this.handleUrl(view, previousUri);
               return true;
            }

            view.loadUrl(this.lastUrl);
            return true;
         }

         // Any other URL is recorded and loaded by the WebView itself.
         this.lastUrl = url;
         return false;
      }

      /**
       * The URI is recorded before the attempt, so a failed launch still becomes lastUrl. An
       * errorMessageId of 0 suppresses the toast on failure.
       */
      private boolean startIntent(String action, Uri uri, int errorMessageId) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Html53549.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               Toast.makeText(Html53549.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Clears the loading state, collapses the refresh view and flushes cookies to storage
         // once the page is done.
         Html53549.this.loading = false;
         if(Html53549.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Html53549.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Marks the load as started and expands the refresh view if the menu already exists.
         Html53549.this.loading = true;
         Html53549.this.updateRefreshItem();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * Used from API 24 on; both overloads route through handleUrl, so scheme rules stay the same
       * on every API level.
       */
      @Override
      @TargetApi(24)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is blocked by returning true, and it still becomes lastUrl.
         if(url != null && !url.equals("")) {
            return this.handleUrl(view, Uri.parse(url));
         }

         this.lastUrl = url;
         return true;
      }
   }
}
