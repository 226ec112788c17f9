/*
 * Hosts a WebView that shows bundled HTML pages and sends links with other schemes to other apps.
 * onCreate configures the view with a UrlClient that decides navigation and a ChromeClient that
 * handles geolocation prompts and storage quota. It then loads a page taken from the launching
 * intent's extra, the saved state or a string resource. UrlClient.handleUrl checks each URI's
 * scheme and either lets the WebView load it or hands it to an intent, recording lastUrl so an
 * about:blank navigation can replay the previous target. A geolocation request keeps its callback
 * and origin in fields until the permission result or the rationale dialog answers it.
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

public class Html53581 extends MivorioActivity
{
	/**
	 * Static, so every instance shares it; here it is only consulted by shouldShowAds.
	 */
	private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int refreshState = -1;
	private int pendingCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl, and any non-web URI not
	 * matched earlier is converted and opened externally instead of being loaded in the view.
	 */
	private boolean useExternalHandler = false;
	private boolean isLoading = false;
	/**
	 * Read in onCreate to turn on WebView geolocation, and in onGeolocationPermissionsShowPrompt,
	 * which denies every request at once while this is false.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The pending WebView geolocation request, held together with geoOrigin between the prompt and
	 * the permission answer; onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested with request code 1, which onRequestPermissionsResult matches to answer the
	 * pending geolocation callback.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failure inside it is swallowed so the lifecycle callback carries on, and a null webView, as
	 * before onCreate has run, makes this a no-op.
	 */
	private void invokeWebViewMethod(String i_methodName)
	{
		if (webView == null)
			return;

		try
		{
			Method method = WebView.class.getMethod(i_methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e)
		{
			// Ignore
		}
		catch (IllegalAccessException e)
		{
			// Ignore
		}
		catch (InvocationTargetException e)
		{
			// Ignore
		}
	}


	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Html53581_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected void updateRefreshItem()
	{
		if (refreshItem != null)
			 android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	private final class UrlClient extends WebViewClient
	{
		/**
		 * Last URL that handleUrl routed; it starts empty and is what an about:blank navigation
		 * replays.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView i_view, String i_url)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView i_view, String i_url)
		{
			return super.shouldInterceptRequest(i_view, i_url);
		}

		/**
		 * i_promptUser is a string resource id shown as a toast when no activity accepts the
		 * intent; 0 means fail silently. Callers in handleUrl ignore the result and still return
		 * true, so the WebView never loads these schemes itself.
		 */
		private boolean startIntent(String i_action, Uri i_uri, int i_promptUser)
		{
			lastUrl = i_uri.toString();

			try
			{
				Intent intent = new Intent(i_action, i_uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
			}

			if (i_promptUser != 0)
				Toast.makeText(getApplicationContext(), i_promptUser, Toast.LENGTH_SHORT).show();

			return false;
		}

		/**
		 * Unlike startIntent, this always shows the same toast on failure, and IntentHelper builds
		 * the intent from the scheme.
		 */
		private boolean openIntent(Uri i_uri, String i_scheme)
		{
			lastUrl = i_uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(i_uri, i_scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
			}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}
		/**
		 * Returns true when the URI was consumed here and false when the WebView should load it.
		 * The checks run in order: app URIs, then fixed schemes, then the external-handler mode,
		 * then special URLs. For example, "tel:123" becomes an ACTION_DIAL intent and returns true
		 * even when no dialer exists, after a dialer_not_available toast.
		 */
		private boolean handleUrl(WebView i_view, Uri i_uri)
		{
			String scheme = i_uri.getScheme();
			String url = i_uri.toString();

			// URIs handled by the app itself are passed to the intent helper
			if (UriUtils.isAppUri(i_uri))
			{
				if (!IntentHelper.openUri(Html53581.this, i_uri))
				{
					Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString(i_uri)),Toast.LENGTH_SHORT).show();
				}

				lastUrl = i_uri.toString();

				return true;
			}

			if ("tel".equals(scheme))
			{
				startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(i_uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Only reached while useExternalHandler is false; otherwise sms links fall through to
			// the external branch below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openIntent(IntentFactory.buildUri(i_uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(i_uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(i_uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(i_uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(i_uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs return false so they load in the view; any other URI is converted by
			// IntentFactory.toExternalUri and opened. An exception anywhere in the try skips to
			// the toast logic after it.
			if (useExternalHandler)
			{
				Uri attemptUri = null;
				String redirectUrl = null;

				try
				{
					if (UriUtils.isWebUri(i_uri))
					{
						lastUrl = url;
						return false;
					}
					else
					{
						attemptUri = IntentFactory.toExternalUri(i_uri);
						redirectUrl = attemptUri.toString();

						try
						{
							IntentHelper.openUrl(i_view.getContext(), redirectUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = redirectUrl;
						return true;
					}
				}
				catch (Exception e)
				{
				}

				// Reached only after an exception. If the converted URI was built before the
				// failure, lastUrl points at that redirect and the link still counts as handled.
				if (UriUtils.isWebUri(i_uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(i_uri))), Toast.LENGTH_SHORT).show();
				else
				{
					if (attemptUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(attemptUri)),Toast.LENGTH_SHORT).show();
						lastUrl = redirectUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(i_uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// If the last seen URL is a valid URL, try to open it
				Uri lastUri = Uri.parse(lastUrl);

				// Returning true in every path below stops the blank page itself from loading.
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					// This local shadows the field of the same name, so the field is unchanged; it
					// lists the schemes that handleUrl routes out explicitly.
					boolean useExternalHandler = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);

					if (useExternalHandler)
					{
						// Recursing sends the previous target back through the scheme branches
						// above.
						handleUrl(i_view, lastUri);
						return true;
					}
					else
					{
						i_view.loadUrl(lastUrl);
						return true;
					}
				}
				else
				{
					i_view.loadUrl(lastUrl);
					return true;
				}
			}
			else
			{
				lastUrl = url;
				return false;
			}
		}

		/**
		 * API 24 and later deliver the request object; both overloads end in handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView i_view, WebResourceRequest i_request)
		{
			return handleUrl(i_view, i_request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView i_view, String i_url)
		{
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if (i_url == null || i_url.equals(""))
			{
				lastUrl = i_url;
				return true;
			}
			else
			{
				return handleUrl(i_view, Uri.parse(i_url));
			}
		}

		@Override
		public void onPageFinished(WebView i_view, String i_url)
		{
			// onCreateOptionsMenu reads isLoading, so a menu created in the middle of a load
			// starts expanded.
			isLoading = false;
			if (refreshItem != null)
				 android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Pushes cookies to storage after every finished page, in addition to the periodic
			// sync started in onResume.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView i_view, String i_url, Bitmap i_favicon)
		{
			isLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView i_view, int i_errorCode, String i_description, String i_failingUrl)
		{
		}
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String i_origin, final GeolocationPermissions.Callback i_callback)
		{
			// There are three outcomes: deny when geolocation is off, ask for the runtime
			// permission when either location permission is missing, or grant at once.
			if (!geolocationEnabled)
			{
				i_callback.invoke(i_origin, false, false);
			}
			else if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html53581.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html53581.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			{
				// Stored because the answer arrives later, either from onRequestPermissionsResult
				// or from the dialog buttons.
				geoCallback = i_callback;
				geoOrigin = i_origin;

				// When Android says no rationale is needed, the system permission request is shown
				// directly. Otherwise a dialog explains first: Yes requests the permissions, while
				// No or cancel denies the page.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53581.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Html53581.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					ActivityCompat.requestPermissions(Html53581.this, locationPermissions, 1);
				}
				else
				{
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface i_dialog, int i_which)
						{
							switch (i_which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html53581.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface i_dialog)
						{
							geoCallback.invoke(geoOrigin, false, false);

						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html53581.this).setMessage(message).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).setOnCancelListener(onCancelListener).create().show();
				}

			}
			else
			{
				// retain is false, so WebView asks again on the next request from this origin.
				i_callback.invoke(i_origin, true, false);
			}

		}

		@Override
		public void onExceededDatabaseQuota(String i_url, String i_databaseIdentifier, long i_quota, long i_estimatedDatabaseSize, long i_totalQuota, WebStorage.QuotaUpdater i_quotaUpdater)
		{
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			i_quotaUpdater.updateQuota(i_estimatedDatabaseSize * 2);
		}
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pauses WebView timers and media through reflection, then halts the cookie sync that
		// onResume restarts.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onCreate(Bundle i_savedInstanceState)
	{
		super.onCreate(i_savedInstanceState);
		setActivityTitle(R.string.Html53581_activity_title);

		// Must run before onPause, onResume or onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop, mixed HTTP content is allowed in compatibility mode and third-party
		// cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to an app that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl opens the plain URL.
		webView.setDownloadListener( new DownloadListener()
		{
			@Override
			public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				i.setDataAndType(uri, mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException anfe)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";
		Intent intent = getIntent();

		if (intent != null)
			startPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

		if (startPage != null && !startPage.equals(""))
		{
			String url = "file:///android_asset/Html53581" + startPage;
			webView.loadUrl(url);
		}
		else
		{
			if (i_savedInstanceState != null)
				webView.restoreState(i_savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html53581_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int i_requestCode, String permissions[], int[] grantResults)
	{
		// Code 1 is the request code used by ChromeClient's requestPermissions calls.
		switch (i_requestCode)
		{
			case 1:
				if (geoCallback != null && geoOrigin != null)
				{
					boolean granted = false;
					// An empty result array counts as denied, and a single denial in a non-empty
					// array denies the whole request.
					if (grantResults.length > 0)
					{
						granted = true;

						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								granted = false;
								break;
							}
						}
					}

					geoCallback.invoke(geoOrigin, granted, false);
					// Cleared so a later result for code 1 cannot answer the same callback twice.
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				break;
		}

		super.onRequestPermissionsResult(i_requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle i_outState)
	{
		super.onSaveInstanceState(i_outState);
		// This Bundle is the one restoreState receives in onCreate.
		webView.saveState(i_outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu i_menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, i_menu);

		// Kept so page callbacks can expand and collapse it; if a load is already running, it is
		// expanded now.
		refreshItem = i_menu.findItem(R.id.refresh);

		if (isLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(i_menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i_item)
	{
		switch (i_item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				return true;
		}

		return super.onOptionsItemSelected(i_item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int i_keyCode, KeyEvent i_event)
	{
		// Back walks the WebView's history first and leaves the activity only when there is
		// nowhere to go back to.
		if ((i_keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(i_keyCode, i_event);
	}
}
