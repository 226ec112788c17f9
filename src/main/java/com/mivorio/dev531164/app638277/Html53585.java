/*
 * Hosts a WebView screen that opens a bundled asset page, a saved state or a default address, and
 * sends each link either to the WebView or to another app by its scheme. CustomWebViewClient makes
 * that per-link choice and stores the latest handled address in lastUrl, so a later about:blank
 * page can re-send or reload it. CustomWebChromeClient answers geolocation prompts, holding the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult settles it. Page start and finish toggle pageLoading and the refresh
 * item's action view, and the lifecycle methods pause and resume both the WebView and cookie
 * syncing.
 */
package com.mivorio.dev531164.app638277;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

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

public class Html53585 extends MivorioActivity
{
	private final class CustomWebChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater updater)
		{
			// Grants twice the estimated size, whatever the current quota is; for example, an
			// estimate of 5 MB yields a quota of 10 MB.
			updater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The origin is allowed at once only if both location permissions are already granted.
			// Otherwise the callback is held in fields and a request is made with code 1, which is
			// the code onRequestPermissionsResult checks for.
			if(geolocationEnabled)
			{
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html53585.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html53585.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Passing false as the last argument means WebView does not keep the decision,
					// so the same origin prompts again next time.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Only one pending request is held, so a second prompt that arrives before the
					// first is settled replaces the earlier callback and origin.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// The explanation dialog appears only when the system asks for a rationale.
					// The positive button repeats the request, and the negative button or
					// cancelling refuses the origin.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html53585.this, ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html53585.this, ACCESS_COARSE_LOCATION))
					{
						final String message = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53585.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialogInterface)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53585.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, dialogListener)
								.setNegativeButton(android.R.string.no, dialogListener)
								.setOnCancelListener(cancelListener);

						builder.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html53585.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class CustomWebViewClient extends WebViewClient
	{
		/**
		 * Holds the most recent address handled or launched. The about:blank branch of handleUrl
		 * reads it back to decide whether to re-send or reload.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is updated before the launch, so it changes even if the launch fails. The method
		 * returns true only when startActivity does not throw; any exception shows a toast and
		 * returns false.
		 */
		private boolean openExternalUri(final Uri intentUri, final String schemeName)
		{
			lastUrl = intentUri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(intentUri, schemeName);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returning true stops the WebView from loading the URI; returning false lets it load. The
		 * checks run in order, so an sms link reaches the handleAllUrls branch only when that flag
		 * is true, because the earlier sms branch requires it to be false.
		 */
		private boolean handleUrl(WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Returns true even when opening fails, so the WebView never loads an app URI itself.
			if(UriUtils.isAppUri(uri))
			{
				if(!IntentHelper.openUri(Html53585.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}
			else if("tel".equals(scheme))
			{
				// ACTION_DIAL puts the number in the dialer rather than placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(!handleAllUrls && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(handleAllUrls)
			{
				// If conversion or opening throws anything other than ActivityNotFoundException,
				// control leaves the try block and reaches the toast selection below. A missing
				// activity is caught inside, so it still returns true.
				String externalUrl = null;
				Uri externalUri = null;

				try
				{
					// Web URIs return false so the WebView loads them itself.
					if(UriUtils.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;
				}
				catch(Exception e)
				{
					// Falls through to the failure message below
				}

				// Picks which address the failure toast shows: a formatted form for web URIs, or
				// the converted URI if conversion succeeded (which also becomes lastUrl), or else
				// the original URI.
				if(UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if(externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}
			else if("file:///android_asset/webkit/".equals(url))
			{
				// The WebView loads this asset directory address itself, and lastUrl is not
				// changed.
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url))
			{
				// Re-handle a custom scheme link that led to a blank page
				final Uri lastUri = Uri.parse(lastUrl);
				// If the previous address used one of these schemes, the blank page came from that
				// link, so it is dispatched again. Its scheme is not about, so the recursive call
				// cannot return to this branch.
				final boolean isCustomScheme = lastUri != null ? ("mivorio".equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme()) || "mailto".equals(lastUri.getScheme()) || "geo".equals(lastUri.getScheme()) || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme()) || "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme())) : false;

				if(isCustomScheme)
				{
					handleUrl(view, lastUri);
					return true;
				}

				// Otherwise load the previous page again
				view.loadUrl(lastUrl);
				return true;
			}

			// Any other address is recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Builds a plain intent with the given action instead of using IntentHelper. Like
		 * openExternalUri, it records the address first, and a toastText of 0 suppresses the
		 * failure toast.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int toastText)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				if(toastText != 0)
				{
					Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag, collapses the action view that onPageStarted expanded, and
			// writes the cookies to storage.
			pageLoading = false;

			if(refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;

			// refreshItem is still null if the menu has not been built; onCreateOptionsMenu then
			// applies the same step from pageLoading.
			syncRefreshItem();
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

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// This overload is used from API 24. Older platforms call the String overload below,
			// which reaches the same handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if((url == null) || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}

	/**
	 * Requested together; onRequestPermissionsResult treats the request as granted only if every
	 * entry is granted.
	 */
	private static String[] locationPermissions =
			{
					ACCESS_FINE_LOCATION,
					ACCESS_COARSE_LOCATION
			};

	/**
	 * A static helper shared by every instance of this activity; shouldShowAds queries it with the
	 * key "none".
	 */
	private static MivorioActivity.ActivityHelper adManager = new MivorioActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshItem;
	int savedIndex = -1;

	private int defaultIndex = -1;

	private boolean handleAllUrls = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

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
		return getString(R.string.Html53585_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adManager.isEnabled(this, "none");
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

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Reflection failures
	 * are ignored, so the call does nothing when the method is absent or webView is null.
	 */
	private void invokeWebViewMethod(final String methodName)
	{
		if(webView == null)
		{
			return;
		}

		try
		{
			WebView.class.getMethod(methodName).invoke(webView);
		}
		catch(NoSuchMethodException e)
		{
		}
		catch(IllegalAccessException e)
		{
		}
		catch(InvocationTargetException e)
		{
		}
	}

	protected final void syncRefreshItem()
	{
		if(refreshItem != null)
		{
			// Expanded while a page loads; onPageFinished collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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

		setActivityTitle(R.string.Html53585_activity_title);

		// The sync manager must exist before getInstance is called in onPageFinished, onPause and
		// onResume, so it is created before any page loads.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());

		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Databases are stored under the app's own data directory, a path built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// The mixed content mode and third-party cookie settings exist only from Lollipop.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled controls zoom support, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent,
										final String contentDisposition, final String mimeType,
										final long contentLength)
			{
				// The download goes to an app registered for that URL and MIME type. If none
				// exists, the URL is opened through IntentHelper instead.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String uri = "";

		final Intent intent = getIntent();

		if(intent != null)
		{
			uri = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}

		if(uri != null && !uri.equals(""))
		{
			final String assetUrl = "file:///android_asset/Html53585" + uri;
			webView.loadUrl(assetUrl);
		}
		else if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html53585_webview_content));
		}

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Places the banner in contentAdLayout, the same step that loadAds performs.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the action view is expanded here to
		// match, because onPageStarted could not reach the item earlier.
		refreshItem = menu.findItem(R.id.refresh);
		
		if(pageLoading)
		{
			syncRefreshItem();  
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
		// Back first steps through the WebView history; the activity handles the key only when
		// there is no history left.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() != R.id.refresh)
		{
			return super.onOptionsItemSelected(item);
		}

		if(webView != null)
		{
			// Returns true even when webView is null, so the refresh item is always treated as
			// handled.
			webView.reload();
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses the WebView and then stops cookie syncing; onResume undoes both steps.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Only code 1 with a pending geolocation request is handled here; every other result goes
		// to the superclass.
		if((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null))
		{
			boolean granted = false;

			// An empty result array counts as a denial. Otherwise every entry must be granted; for
			// example, fine granted but coarse denied gives false.
			if(grantResults.length > 0)
			{
				granted = true;

				for(final int grantResult : grantResults)
				{
					if(grantResult != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so that a later result with code 1 cannot reuse a callback that has already
			// been answered.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
		// WebView state is written here, which onCreate restores when no navigation extra is
		// given.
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
}
