/*
 * Shows HTML content in a WebView, loading either a page under the app's asset folder named by an
 * intent extra, the saved WebView state, or a default URL from string resources. WebClient decides
 * for each navigation whether the WebView loads it or an outside app gets an intent. It records
 * the last handled URL in lastUrl so that an about:blank navigation can replay or reload it.
 * ChromeClient grows database quotas and answers geolocation prompts, parking the callback in
 * pendingGeoCallback until onRequestPermissionsResult answers request code 1. The lifecycle
 * methods pause and resume the WebView and start and stop cookie syncing.
 */
package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html53530 extends MivorioActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why startRefreshAnimation and
	 * onPageFinished both check it before touching the action view.
	 */
	MenuItem refreshItem;

    int savedIndex = -1;
    private int unusedIndex = -1;
    /**
     * When false, sms and smsto links go through openUriWithApp; when true they skip that branch
     * and reach the external branch of handleUrl, which sends every non-web URI outside the
     * WebView.
     */
    private boolean externalSmsLinks = false;

    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can start the
     * spinner if the menu is built after a load has already begun.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView setting in onCreate and the prompt handler; while false every site's
     * location request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with pendingGeoOrigin only when runtime permission must be asked;
     * onRequestPermissionsResult handles code 1 only while both are non-null, then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

    /**
     * Looks up a public no-argument WebView method by name at runtime and calls it; a missing
     * method or one that throws is swallowed, so the call simply does nothing.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method.
            } catch (IllegalAccessException e) {
                // Illegal Access.
            } catch (InvocationTargetException e) {
                // Invocation Target Exception.
            }
        }
    }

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
		return getString(R.string.Html53530_activity_title);
	}
	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isEnabled(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(Html53530.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53530_activity_title);

        // Created here because onPause, onResume and onPageFinished all call
        // CookieSyncManager.getInstance, which needs this instance to exist.
        CookieSyncManager.createInstance(Html53530.this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // platforms skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Display zoom controls stay off, so when zoomEnabled is true pinch zoom works without the
        // on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download to an app that can view the URL with its MIME type; if no app
		// matches, IntentHelper.openUrl opens the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // No app handles the download, open the URL instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
			}
		});

        // The navigation extra wins over saved state, and saved state wins over the default URL
        // resource.
        String pageNav = "";

        final Intent intent = getIntent();
        if (intent != null)
            pageNav = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");

        if ((pageNav != null) && (!pageNav.equals(""))) {
            final String url = "file:///android_asset/Html53530" + pageNav;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }else
            webView.loadUrl(getString(R.string.Html53530_webview_content));

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If onPageStarted ran before the menu existed, its startRefreshAnimation call found no
		// item, so the spinner is started here instead.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key steps back through WebView history first and only reaches the activity's
        // default handling when there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				// Consumes the refresh action even when there is no WebView to reload.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and code 1 with nothing pending, go to the default handling.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else {
            // Permission counts as granted only if there is at least one result and every result
            // is granted. An empty array counts as denied, and [GRANTED, DENIED] gives false.
            boolean permissionGranted = (grantResults.length > 0);

            if (permissionGranted)
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }

            // Answers the page with retain false, then clears both fields so the next prompt
            // starts fresh.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the WebView state back through restoreState.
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
    
    /**
     * Extends WebChromeClient to grow database quotas and to answer geolocation prompts from
     * pages.
     */
    private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater){
	        // Sets the quota to twice the estimated size, e.g. 5 MB estimated gives 10 MB, without
	        // looking at the current quota or the total used.
	        final long newQuota = estimatedSize * 2;
	        quotaUpdater.updateQuota(newQuota);
		}

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled)
                callback.invoke(origin, false, false);
            else {
                boolean permissionFine = android.support.v4.content.ContextCompat.checkSelfPermission(Html53530.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean permissionCoarse = android.support.v4.content.ContextCompat.checkSelfPermission(Html53530.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Both fine and coarse location must already be granted to allow without asking;
                // if either is missing, both are requested.
                if (permissionFine && permissionCoarse)
                    callback.invoke(origin, true, false);
                else {
                    // Stored before asking, so the dialog listeners or onRequestPermissionsResult
                    // can answer this prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    boolean showRationaleFine = ActivityCompat.shouldShowRequestPermissionRationale(Html53530.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean showRationaleCoarse = ActivityCompat.shouldShowRequestPermissionRationale(Html53530.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // When the system suggests a rationale, a dialog explains first: yes requests
                    // the permissions, while no or cancelling the dialog denies the page.
                    if (showRationaleFine || showRationaleCoarse) {
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53530.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53530.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, clickListener)
                                .setNegativeButton(android.R.string.no, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else
                        ActivityCompat.requestPermissions(Html53530.this, locationPermissions, 1);
                }
            }
        }

	}

	/**
	 * Routes each navigation in handleUrl, and drives the refresh spinner and cookie sync from
	 * page start and finish.
	 */
	private final class WebClient extends WebViewClient {
        /**
         * Last URL the client handled, starting empty; the about:blank branch of handleUrl replays
         * or reloads it.
         */
        String lastUrl = "";
		
		@Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

        /**
         * Records the data URI as lastUrl before trying, so even a failed launch updates it. Any
         * exception shows the given toast unless errorResId is 0, and the result tells whether an
         * activity started.
         */
        private boolean launchIntentWithFallback(final String action, final Uri data, final int errorResId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorResId != 0)
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Uses the intent from IntentHelper.createIntent for the URI and scheme; on any failure it
         * shows the generic no-app toast and returns false.
         */
        private boolean openUriWithApp(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

	    /**
	     * Returns true when it has consumed the navigation so the WebView does not load it, and
	     * false to let the WebView load it. The checks run in order, so app URIs and known schemes
	     * are matched before the external-links branch.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
			String uriScheme = uri.getScheme();

			String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53530.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(uriScheme)) {
				// Phone links open the dialer after UriUtils.toDialUri converts the URI, so
				// nothing is called without the user.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalSmsLinks && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                openUriWithApp(IntentFactory.buildUri(uri, 5432), uriScheme);
                return true;
			} else if ("mailto".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link );
				return true;
			} else if ("vnd.youtube".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSmsLinks) {
				Uri newUri = null;
				try {
					// With external links on, web and file URIs still load in the WebView and
					// everything else is opened outside it.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(uri);
                    url = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUri.toString());
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
					return true;
				} catch (Exception e) {
					// The toast names the formatted web URI, or the converted URI if conversion
					// succeeded before the failure, or else the original URI.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (newUri != null)
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url))
				return false;
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUrlScheme = lastUri.getScheme();
                    boolean hasUri = ("mivorio".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme));
                    if (hasUri) {
                        // Every listed scheme is matched in handleUrl before the about:blank test,
                        // so this call cannot land back in this branch.
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }

			// Anything else is recorded and left for the WebView to load.
			lastUrl = url;
			return false;
	    }

		/**
		 * From API 24 the request overload supplies the URI directly; older platforms call the
		 * string overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
	    }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            // A null or empty URL is recorded and the load is blocked by returning true; any other
            // URL is parsed and sent through handleUrl.
            if ((urlString == null) || urlString.equals(""))
                lastUrl = urlString;
            else
                return handleUrl(view, Uri.parse(urlString));
            return true;
        }

		@Override
		public void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies gathered during the load now rather than waiting for the next
            // periodic sync.
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

	}
}
